package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * A single cell in the table that contains data. Each data cell has a text and
 * a field name. The text is displayed in the cell, the field is used for
 * getting data from the results. The data cell can contain any HTML.
 * 
 */

public class DataCell extends Cell {
	/**
	 * Constructor for an unboud cell
	 * 
	 * @param text
	 *            The text displayed in the cell
	 */

	public DataCell(String text) {
		super(text);
	}

	/**
	 * Constructor for a bound cell
	 * 
	 * @param descriptor
	 *            The table descriptor
	 * @param field
	 *            The field name
	 */

	public DataCell(TableDescriptor descriptor, String field) {
		super(descriptor, field);
	}

	/**
	 * Get proper bgcolor class name from TableProperties instance or evaluate
	 * default colors
	 */

	private String getTDBGClassName() {
		String ret = null;

		// evaluate and set the class of the TD tag

		String sort[] = m_descriptor.getSort();
		if (sort != null) {
			int sortedIdx = 0;
			for (int i = 0; i < sort.length; i++) {
				if (m_field.equals(sort[i].substring(2))) { // if we found the column
					sortedIdx = i + 1; // index needs to be 1 based
				}
			}

			if (sortedIdx != 0) // we sort on this column
				ret = "BgSort" + sortedIdx;
		}

		// When the column is not sorted, the row style from the table properties is used, falling
		// back to "BgLight".
		if (ret == null) {
			ret = m_descriptor.getTableProperties().getRowBgColorStyle(m_descriptor);
			if (null == ret)
				ret = "BgLight";
		}

		return ret;
	}

	private String display(IMSession s, String[] fields, Result result) {
		return m_descriptor.getFieldManager().display(fields, m_field, result,
				m_descriptor.getTableProperties().getExtraProperties(), s);
	}

	////////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Print out the data cell. This is the draw the normal HTML table.
	 * 
	 * @param s
	 *            The servlet environment
	 * @param result
	 *            Current result of the query
	 * @param nextResult
	 *            Next result of the query, for row span checking
	 * @throws IOException
	 *             I/O Exception
	 */

	public void print(IMSession s, Result result, Result nextResult, int colSpan, int row, int col) throws IOException {
		String idPrefix = m_descriptor.getTableProperties().getExtraProperty("idPrefix");
		if (idPrefix == null)
			idPrefix = "";
		String colClass = getTDBGClassName();
		// add different colour (_2) on odd lines
		if ((result.getRowNum() & 1) == 1) {
			colClass = colClass + "_2";
		}
		// The id attribute is written only for refreshing fields. These are the only fields
		// printAJAX later updates.
		s.out.println("<TD" + this.getStylePart(colSpan, colClass) + (result.isRefreshing(m_field) ? getTDIDTag(idPrefix, row, col) : "") + ">");

		String cellText = display(s, result.getValues(m_field), result);
		// An empty cell gets a non-breaking space, and printAJAX does the same.
		if (cellText.equals("")) {
			s.out.println("&nbsp;");
		} else {
			s.out.print(cellText);
		}
		
		s.out.print("</TD>\n");
	}
	
	public void printAJAX(IMSession s, Result result, Result nextResult,
			int row, int col) throws IOException {
		// A null result or a field that is not refreshing produces no output.
		if (result == null || !result.isRefreshing(m_field))
			return;
		String cellText = display(s, result.getValues(m_field), result);
		if (cellText.equals("")) cellText = "&nbsp;";

		s.out.println(generateUpdateRow(colRow2ID(row, col), cellText));
	}

}

package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * A cell of an HTML table.
 */
public abstract class Cell {
	protected TableDescriptor m_descriptor;
	protected String m_field;
	protected String m_text;

	/**
	 * A text cell. Descriptor and field stay null.
	 */
	public Cell(String text) {
		m_text = text;
	}

	/**
	 * A field cell. The text stays null.
	 */
	public Cell(TableDescriptor descriptor, String field) {
		m_descriptor = descriptor;
		m_field = field;
	}

	/** The class and colspan attributes of the TD. */
	protected String getStylePart(int colSpan, String cssClass) {
		// (3, "x") gives ' class="x" colspan="3"'. A null class and a span of 1 or less are
		// omitted.
		return (cssClass == null ? "" : " class=\"" + cssClass + "\"") + (colSpan > 1 ? " colspan=\"" + colSpan + "\"" : "");
	}

	protected String colRow2ID(int row, int col) {
		// Row 2, column 5 gives "c2_5".
		return "c" + row + "_" + col;
	}

	protected String getTDIDTag(String idPrefix, int row, int col) {
		return " id=\"" + idPrefix + colRow2ID(row, col) + "\"";
	}

	/** One line telling the AJAX client to replace the cell id by html. */
	protected String generateUpdateRow(String id, String html) {
		// The id and html are tab-separated on one line. Line breaks in html become spaces so the
		// line is not split.
		return id + "\t" + html.replace('\n', ' ').replace('\r', ' ');
	}

	public abstract void print(IMSession s, Result result, Result nextResult, int colSpan, int row, int col) throws IOException;

	public abstract void printAJAX(IMSession s, Result result, Result nextResult, int row, int col) throws IOException;
}

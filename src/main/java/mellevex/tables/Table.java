package mellevex.tables;

import javax.servlet.jsp.JspWriter;
import java.io.IOException;

/**
 * Prints the result of a table descriptor as TAB-separated lines.
 */
public class Table {
	protected TableDescriptor m_descriptor;

	public Table(TableDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	private String[] fields() {
		TableParams tp = m_descriptor.getTableParams();
		String[] f = tp == null ? null : tp.getFields();
		// Missing parameters or fields give an empty array, so the header and every row print as
		// empty lines.
		return f == null ? new String[0] : f;
	}

	/** The field ids, TAB-separated, as one line. */
	public void printTabSepFieldsRow(JspWriter out) throws IOException {
		out.println(String.join("\t", fields()));
	}

	/** One TAB-separated line per row of the descriptor's result. */
	public void printTabSepPageContent(JspWriter out, boolean all) throws IOException {
		Result r = m_descriptor.getResult();
		if (r == null)
			return;
		String[] f = fields();
		while (r.next()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < f.length; i++) {
				if (i > 0)
					sb.append('\t');
				// TAB, LF and CR become blanks so each row stays one line with one column per
				// field; a missing value gives an empty column.
				sb.append(r.getValue(f[i], "").replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
			}
			out.println(sb.toString());
		}
	}
}

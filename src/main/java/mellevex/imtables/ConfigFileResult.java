/*
 * Serves a config file's non-blank, non-comment lines as rows of a Result. The whole file is read
 * in the constructor; generateResult and reset rewind the cursor, nextRow advances it, and a field
 * lookup returns the current line only for the configured colid.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a config file as rows (blank and "#" lines skipped); the line
 * is the value of the result's colid.
 */
public class ConfigFileResult extends Result {
	protected final String m_colid;
	protected final List<String> m_lines = new ArrayList<String>();
	protected int m_pos = -1;

	/** Rows of dir/fileName (dir "" = CONF); getValue(colid) = the line. */
	public ConfigFileResult(String colid, String fileName, String dir, boolean b1, boolean b2) {
		super((FieldManager) null, null, null);
		m_colid = colid;
		// A null or empty dir falls back to the CONF setting.
		read(new File(dir == null || dir.length() == 0 ? IMEnvBase.getEnv("CONF") : dir, fileName));
	}

	/** Rows of overrideDir/fileName, or else defaultDir/fileName; getValue("") = the line. */
	public ConfigFileResult(String fileName, String defaultDir, String overrideDir) {
		super((FieldManager) null, null, null);
		m_colid = "";
		File f = new File(overrideDir == null ? "" : overrideDir, fileName);
		// The override copy is used only when overrideDir is given and the file exists there as a
		// regular file.
		read(overrideDir != null && f.isFile() ? f : new File(defaultDir, fileName));
	}

	/**
	 * Lines are trimmed before the blank and "#" checks. A read failure leaves the list empty,
	 * giving zero rows.
	 */
	private void read(File f) {
		try {
			for (String l : Files.readAllLines(f.toPath(), Charset.defaultCharset())) {
				l = l.trim();
				if (l.length() > 0 && !l.startsWith("#"))
					m_lines.add(l);
			}
		} catch (IOException e) {
		}
	}

	public int countAll() {
		return m_lines.size();
	}

	protected boolean generateResult() {
		m_pos = -1;
		return true;
	}

	protected boolean nextRow() {
		// Pre-increment from -1, so with three lines the calls return true, true, true, then
		// false.
		return ++m_pos < m_lines.size();
	}

	public boolean reset() {
		m_pos = -1;
		// m_rowNum is inherited from Result and is rewound together with the cursor.
		m_rowNum = -1;
		return true;
	}

	protected String getFieldValue(String field, String deflt) {
		// Before the first nextRow, after the last row, or for any other field, deflt is returned.
		return m_colid.equals(field) && m_pos >= 0 && m_pos < m_lines.size() ? m_lines.get(m_pos) : deflt;
	}

	protected String[] getFieldValues(String field) {
		String v = getFieldValue(field, null);
		return v == null ? null : new String[] { v };
	}
}

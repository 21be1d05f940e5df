/*
 * Forwards every row operation to the wrapped WorklistResult, so counting, iteration and field
 * values all come from m_wr. generateResult makes m_wr build its rows and then rewinds it, so
 * iteration starts at its first row.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The prior studies of a study, read through a worklist result m_wr.
 */
public class RelevantResult extends Result {
	public WorklistResult m_wr;

	public RelevantResult(WorklistResult wr) {
		super(wr.getDescriptor());
		m_wr = wr;
	}

	/** Whether an archive device is configured (TARGETTBL TYPE 'A'). */
	public static boolean hasArchive() throws SQLException {
		// True once any TARGETTBL row has TYPE 'A'. Both resources close on every path, and SQL
		// errors go to the caller.
		try (Statement st = IMEnv.getDB().createStatement();
				ResultSet rs = st.executeQuery("select TYPE from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE='A'")) {
			return rs.next();
		}
	}

	public int countAll() {
		return m_wr.countAll();
	}

	protected boolean generateResult() {
		m_wr.countAll();
		return m_wr.reset();
	}

	protected boolean nextRow() {
		return m_wr.next();
	}

	protected String getFieldValue(String field, String deflt) {
		return m_wr.getFieldValue(field, deflt);
	}

	protected String[] getFieldValues(String field) {
		return m_wr.getFieldValues(field);
	}

	public String[] getIDFields() {
		return m_wr.getIDFields();
	}
}

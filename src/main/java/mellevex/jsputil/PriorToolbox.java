/*
 * Looks up a study's patient ID and date by its UID with one SQL query, then turns them into
 * worklist filters and wraps a WorklistResult in a RelevantResult. The given params object is
 * changed in place (filters, fields, sort, prefetch, paging), so each call overwrites what an
 * earlier call set on it.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.layout.datasource.DBLayoutFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Finds the prior studies of a study: the studies of the same patient (PAID)
 * up to its date and time, newest first.
 */
public class PriorToolbox {

	/**
	 * The prior table's params are tied to the session's profile user.
	 */
	public static WorklistTableParams createRelevantTableParams(IMSession ims) {
		return new WorklistTableParams(ims.getProfileUser());
	}

	/** The studies of uid's patient up to uid's date and time (uid itself included), at most desiredSize. */
	public static RelevantResult getPriorResult(IMSession ims, String uid, WorklistTableParams params, int desiredSize, String[] fields, boolean prefetch) {
		Properties f = new Properties();
		String patId = null, date = null;
		String q = "SELECT " + IMBaseFieldManager.staticGetDbName("PAID") + "," + IMBaseFieldManager.staticGetDbName("DATE") + " FROM " + DBLayoutFactory.studyTable + " WHERE "
				+ IMBaseFieldManager.staticGetDbName("SYUI") + "=?";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(q)) {
			ps.setString(1, uid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				patId = rs.getString(1);
				String time = rs.getString(3);
				date = rs.getString(2) + (time == null || time.length() == 0 ? "" : "_" + time);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// With no patient ID, which includes a uid that is not in the table, the filter falls back
		// to the study itself.
		if (patId == null || patId.length() == 0)
			f.setProperty("SYUI", uid);
		else {
			f.setProperty("PAID", patId);
			// E.g. date 20200101 with time 1200 gives the filter value (-20200101_1200)()().
			f.setProperty("DATE", "(-" + date + ")()()");
		}
		params.setFilters(f);
		params.setFieldsDirectly(fields);
		params.setSortsDirectly(new String[] { "d_DATE" });
		params.setPrefetch(prefetch);
		params.setDefaultPage(1);
		params.setDefaultPageSize(desiredSize);
		WorklistResult wr = new WorklistResult(ims, params, false, true);
		wr.setGlobal(true);
		return new RelevantResult(wr);
	}
}

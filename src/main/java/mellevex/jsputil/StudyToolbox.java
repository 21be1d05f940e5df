package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Study lookups in STUDYTBL.
 */
public class StudyToolbox {

    /** The DB column of a colid, or dflt when the field manager knows none. */
    static String dbName(String colid, String dflt) {
        // Any failure of the field manager, including an Error, is logged at debug level and
        // yields dflt.
        try {
            String n = IMBaseFieldManager.staticGetDbName(colid);
            if (n != null && !n.isEmpty()) return n;
        } catch (Throwable e) {
            Helper.DEBUG("StudyToolbox", Helper.throwable2String(e));
        }
        return dflt;
    }

    /** An order is a study row whose status (STAT) is negative. */
    public static boolean isOrder(String uid) {
        if (uid == null) return false;
        // A null UID, a missing row and a database error all give false, so callers cannot tell
        // them apart.
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select " + dbName("STAT", "MAINST")
                + " from " + IMEnvBase.getEnv("STUDYTBL") + " where " + dbName("SYUI", "STYIUID") + "=?")) {
            st.setString(1, uid);
            try (ResultSet rs = st.executeQuery()) {
                // Only a negative STAT marks an order; zero and positive values do not.
                return rs.next() && rs.getInt(1) < 0;
            }
        } catch (Throwable e) {
            Helper.ERRORLOG("StudyToolbox.isOrder", Helper.throwable2String(e));
        }
        return false;
    }

    /**
     * The study's values of the given colids (absent when NULL or not in the DB; a colid of two columns, as DATE, gives
     * them joined by "_"), or null when the study is not in the DB.
     */
    public static Properties getStudyProperties(String uid, String[] colids, IMSession is) {
        // Any failure, including a null colids array, is logged and gives null, the same as a
        // missing study.
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select * from "
                + IMEnvBase.getEnv("STUDYTBL") + " where " + dbName("SYUI", "STYIUID") + "=?")) {
            st.setString(1, uid);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) return null;
                Properties p = new Properties();
                for (String c : colids) {
                    // A colid with no database column is skipped and never appears in the result.
                    String db = dbName(c, null);
                    if (db == null) continue;
                    // A mapping may list several comma-separated columns. For two columns holding
                    // "X" and NULL the value is "X_"; when both are NULL the colid is left out.
                    String[] v = db.split(",");
                    boolean any = false;
                    for (int i = 0; i < v.length; i++) {
                        String part = rs.getString(v[i].trim());
                        any |= part != null;
                        v[i] = part == null ? "" : part;
                    }
                    if (any) p.setProperty(c, String.join("_", v));
                }
                return p;
            }
        } catch (Throwable e) {
            Helper.ERRORLOG("StudyToolbox.getStudyProperties", Helper.throwable2String(e));
        }
        return null;
    }

    /**
     * Lines describing the study's current state (status, number of objects, newest object time), to
     * tell later whether it changed; empty when the study cannot be read.
     */
    public static String[] getCurrentFingerprint(String uid) {
        List<String> ret = new ArrayList<String>();
        Properties p = getStudyProperties(uid, new String[] {"STAT"}, null);
        // No status line when the study row cannot be read; the object count and time lines are
        // still tried.
        if (p != null) ret.add("Status=" + p.getProperty("STAT", ""));
        // Counts rows by the literal STYIUID column, not through the field manager.
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select count(*) from "
                + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?")) {
            st.setString(1, uid);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) ret.add("Objects=" + rs.getInt(1));
            }
            ret.add("LastTime=" + GetpbsToolbox.getLastTime(uid));
        } catch (Throwable e) {
            Helper.ERRORLOG("StudyToolbox.getCurrentFingerprint", Helper.throwable2String(e));
        }
        return ret.toArray(new String[0]);
    }
}

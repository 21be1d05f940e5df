/*
 * Builds this device's part of a study survey and passes the question on. doAndCall starts at this
 * device with an empty from, so every neighbour is asked. Dotcom.traverse calls rmiTraverse by
 * name on each neighbour, and each one adds its own localData. A device without the study adds
 * nothing.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.GetpbsToolbox;
import mellevex.jsputil.StudyToolbox;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Collects what every device holds of a study: per device a DEVICE=/OWNERD= line followed by the
 * lines that StudyData.parse reads.
 */
public class GetStudyDataTraversal {

    final String m_uid;

    public GetStudyDataTraversal(String uid) {
        m_uid = uid;
    }

    public String doAndCall(IMSession is) throws IOException, SQLException, IMException {
        return rmiTraverse(null, "", m_uid);
    }

    /**
     * The name and the parameters (ctx, from, uid) must match what Dotcom.traverse invokes on the
     * neighbours.
     */
    public static String rmiTraverse(RMISubstitute.RMIContext ctx, String from, String uid) throws SQLException, IMException {
        return Dotcom.traverse(ctx, from, GetStudyDataTraversal.class, new Object[] {uid}, localData(uid), null);
    }

    /** This device's section, or null when it does not hold the study. */
    static String localData(String uid) throws SQLException, IMException {
        String head = Dotcom.holderLine(uid);
        // Without a STUDYTBL row, no other query runs.
        if (head == null) return null;
        StringBuilder sb = new StringBuilder(head);
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                "select * from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
            st.setString(1, uid);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String v = rs.getString(i);
                        // Line breaks become spaces so that each column stays on one FIELD line.
                        if (v != null) sb.append("\nFIELD ").append(md.getColumnLabel(i)).append('=').append(v.replaceAll("[\r\n\f]+", " "));
                    }
                }
            }
        }
        int reports = 0;
        String reportClass = IMEnvBase.getEnv("PBREPORT_SOPCLASS");
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                "select SOPIUID, FNAME, SOPCLUID from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?")) {
            st.setString(1, uid);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // One OBJECT line per object row, giving its SOP UID and its file name.
                    sb.append("\nOBJECT ").append(rs.getString(1)).append(' ').append(rs.getString(2));
                    // Counts the objects whose SOP class equals PBREPORT_SOPCLASS; if that
                    // variable is unset, the count stays 0.
                    if (reportClass != null && reportClass.equals(rs.getString(3))) reports++;
                }
            }
        }
        Properties p = StudyToolbox.getStudyProperties(uid, new String[] {"STAT"}, null);
        String stat = p == null ? null : p.getProperty("STAT");
        sb.append("\nLASTMODIFIED ").append(GetpbsToolbox.getLastTime(uid));
        // The STATUS line is left out when no STAT value is found.
        if (stat != null) sb.append("\nSTATUS ").append(stat);
        sb.append("\nINTERPRETATIONS ").append(reports);
        return sb.toString();
    }
}

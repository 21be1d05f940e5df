package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers of the study operation pages.
 */
public class OperToolbox {

    /** The patient names, modalities and dates of a set of studies. */
    public static class PatientNames {
        final StringBuilder m_rows = new StringBuilder();

        /** An HTML table with one row per study: patient name, modality, date. */
        public String getStudiesTable() {
            // Contains only the study rows, with no header row.
            return "<table>" + m_rows + "</table>";
        }
    }

    /** Reads the studies from STUDYTBL; unknown uids are listed by uid. The flags and the last argument are not used. */
    public static PatientNames getPatientNames(String[] uids, IMSession is, boolean b1, boolean b2, Object unused)
            throws IOException, SQLException, IMException {
        PatientNames ret = new PatientNames();
        // The PN type turns the stored patient name into display text.
        IMTypePN pn = (IMTypePN)IMType.getTypeFor("PN");
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select PNAME, MODALITY, THEDATE from "
                + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
            // Rows follow the order of uids, and a repeated uid gives a repeated row. A null uids
            // array throws NullPointerException.
            for (String uid : uids) {
                // One prepared statement is reused, with the uid rebound for each study.
                st.setString(1, uid);
                // An unknown uid is shown as its own uid, with an empty modality and date.
                String name = uid, moda = "", date = "";
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        name = pn.displayOrdinaryText(rs.getString(1));
                        moda = rs.getString(2);
                        date = rs.getString(3);
                    }
                }
                // Every cell is HTML-encoded, and null values become empty cells.
                ret.m_rows.append("<tr><td>").append(Helper.htmlEncode(name == null ? "" : name))
                    .append("</td><td>").append(Helper.htmlEncode(moda == null ? "" : moda))
                    .append("</td><td>").append(Helper.htmlEncode(date == null ? "" : date)).append("</td></tr>");
            }
        }
        return ret;
    }
}

package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * DICOM device helpers for the pages.
 */
public class DicomToolbox {

    /** "https" when the device's TARGETTBL row has PROTOCOL 'S', otherwise "http". */
    public static String getDefaultRedirProtocol(String devId) {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                "select PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
            st.setString(1, devId);
            try (ResultSet rs = st.executeQuery()) {
                // Only the exact value 'S' gives https. An unknown device, a NULL value or any
                // error (logged below) gives http.
                if (rs.next() && "S".equals(rs.getString("PROTOCOL"))) return "https";
            }
        } catch (Throwable e) {
            Helper.DEBUG("DicomToolbox", Helper.throwable2String(e));
        }
        return "http";
    }
}

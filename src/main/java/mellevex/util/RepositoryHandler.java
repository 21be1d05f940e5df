package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** Where the object files of a study lie: {@code $MAIN_DATA/repository/<DirHash of the study>}. */
public class RepositoryHandler {
    /** The data area (object files). */
    public static final int DATA = 0;

    /** The absolute directory of the study's object files, or null for an unknown study or area. */
    public static String getLocation(int area, String studyUid) throws SQLException {
        if (area != DATA || studyUid == null) return null;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
            ps.setString(1, studyUid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
            }
        }
        return IMEnvBase.getEnv("MAIN_DATA") + "/repository/" + DirHash.getHashed(studyUid);
    }
}

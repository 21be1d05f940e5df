package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The "changed" mark of a study (CHGD holds 'true' when the study changed since it was read). */
public class IMTypeCHGD extends IMTypeEnum
{
  private static final String[] VALUES = {"false", "true"};

  public IMTypeCHGD() {
  }

  public String[] enumValues() {
    // A copy, so callers cannot change the shared array.
    return VALUES.clone();
  }

  public String display(String value) {
    return "true".equals(value) ? "Changed" : "";
  }

  /** True when the study's CHGD column is 'true'; false for an unknown study or a DB error. */
  public static boolean isIndicatedAsChanged(String studyUID) {
    if (studyUID == null) return false;
    String col = IMBaseFieldManager.staticGetDbName("CHGD");
    // Falls back to the column name CHGD when the field table gives none.
    if (col == null || col.length() == 0) col = "CHGD";
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
          "SELECT " + col + " FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      try {
        ps.setString(1, studyUID);
        ResultSet rs = ps.executeQuery();
        // Only the first row counts; an unknown study has no row and gives false.
        return rs.next() && "true".equals(rs.getString(1));
      } finally {
        // Closing the statement also closes its ResultSet.
        ps.close();
      }
    } catch (SQLException e) {
      // A DB error is logged and treated as not changed.
      Helper.DEBUG("IMTypeCHGD", studyUID + ": " + e);
      return false;
    }
  }
}

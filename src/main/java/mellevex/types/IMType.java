package mellevex.types;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.string.IMTypeString;
import mellevex.util.Helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the field types. A type is named by its code; its class is IMType&lt;code&gt; in one of
 * the packages date, enumeration, number or string. Instances are stateless and shared.
 */
public class IMType
{
  private static final String[] PACKAGES = {"string", "enumeration", "date", "number"};
  /**
   * Caches of resolved types. Two threads may build the same type at once; the last put wins,
   * which is harmless because instances hold no state.
   */
  private static final Map<String, IMType> m_byCode = new ConcurrentHashMap<String, IMType>();
  private static final Map<String, IMType> m_byColid = new ConcurrentHashMap<String, IMType>();

  public IMType() {
  }

  /** The type of a code, e.g. "PN"; an unknown or empty code gives the plain string type. */
  public static IMType getTypeFor(String code) {
    // A null or blank code means the plain string type.
    if (code == null || code.trim().length() == 0) code = "String";
    code = code.trim();
    IMType t = m_byCode.get(code);
    if (t != null) return t;
    // Packages are tried in PACKAGES order and the first match wins, e.g. "PN" finds
    // mellevex.types.string.IMTypePN.
    for (String pkg : PACKAGES) {
      try {
        Class<?> c = Class.forName("mellevex.types." + pkg + ".IMType" + code);
        // A class with the right name that is no IMType is skipped, and the next package is tried.
        if (!IMType.class.isAssignableFrom(c)) continue;
        t = (IMType) c.getDeclaredConstructor().newInstance();
        break;
      } catch (ClassNotFoundException e) {
      } catch (ReflectiveOperationException e) {
        Helper.DEBUG("IMType", "cannot instantiate type " + code + ": " + e);
      }
    }
    // An unknown code shares the "String" type; "String" itself is built directly, so the
    // recursion stops there.
    if (t == null) t = "String".equals(code) ? new IMTypeString() : getTypeFor("String");
    // Unknown codes are cached too, so reflection runs once per code.
    m_byCode.put(code, t);
    return t;
  }

  /** The type of a field, by the TYPE column of the field table; never null. */
  public static IMType getTypeForColid(String colid) {
    if (colid == null) return getTypeFor(null);
    IMType t = m_byColid.get(colid);
    if (t != null) return t;
    String code = IMBaseFieldManager.staticGetType(colid);
    t = getTypeFor(code);
    // Only a field with a TYPE is cached; a field with no type is looked up again on each call.
    if (code != null) m_byColid.put(colid, t);
    return t;
  }

  /**
   * Directory of an owner's saved filters/lists of one kind (0 = worklist, 3 = scheduler).
   * The owner is a user ID, "#group" or "@system".
   */
  public static String getFilterDirectoryName(int type, String owner) {
    // e.g. type 0 and owner "#group" give USERS_DATA + "/#group/filters/0".
    return IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters/" + type;
  }

  /** The DB columns of colid with the values to store (a "DATE,TIME" pair gets the two parts of yyyyMMdd_HHmmss); empty without a column. */
  public static Map<String, String> sqlColumnValues(String colid, String value) {
    Map<String, String> m = new LinkedHashMap<String, String>();
    String db = IMBaseFieldManager.staticGetDbName(colid);
    // No DB column gives an empty map, so createSQLUpdateCommandFromColid gives "".
    if (db == null || db.trim().length() == 0) return m;
    String v = getTypeForColid(colid).convertSQL(value);
    String[] cols = db.split(",");
    String[] vals = {v};
    // The limit keeps any extra underscores in the last part; missing parts become "", e.g. "x" on
    // two columns gives "x" and "".
    if (cols.length > 1) vals = (v == null ? "" : v).split("_", cols.length);
    for (int i = 0; i < cols.length; i++) m.put(cols[i].trim(), i < vals.length ? vals[i] : "");
    return m;
  }

  /** ",DBCOL='value'" for each column of sqlColumnValues; "" without a column. */
  public static String createSQLUpdateCommandFromColid(String colid, String value) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : sqlColumnValues(colid, value).entrySet()) {
      sb.append(',').append(e.getKey()).append('=');
      // Null only with a single column whose convertSQL result is null; it is written as SQL NULL,
      // without quotes.
      if (e.getValue() == null) sb.append("NULL");
      else sb.append('\'').append(Helper.sqlEncode(e.getValue(), false)).append('\'');
    }
    return sb.toString();
  }

  /** Readable text of a stored value (null gives ""). */
  public String displayText(String value) {
    return value == null ? "" : value;
  }

  public String displayFieldText(String value, String format, Result result, Properties properties) {
    return displayText(value);
  }

  /** HTML of a value in a table cell; colid names the field. */
  public String displayField(String value, String colid, Result result, Properties properties, IMSession session) {
    // Encoded here, so subclasses that override displayFieldText return plain text.
    return Helper.htmlEncode(displayFieldText(value, null, result, properties));
  }

  /** The value stored in the DB for an input value. */
  public String convertSQL(String value) {
    return value;
  }

  /** The request parameter fieldName_part, "" when missing. */
  protected String getParameterValue(HttpServletRequest request, String fieldName, String part) {
    // e.g. field "DATE" and part "from" read the parameter "DATE_from".
    String v = request.getParameter(fieldName + "_" + part);
    return v == null ? "" : v;
  }
}

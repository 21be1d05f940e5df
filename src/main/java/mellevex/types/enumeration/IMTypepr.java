/*
 * Translates a priority between four forms: the display words High, Medium and Low, the SQL codes
 * 10, 20 and 30, the DICOM codes HIGH, MED and LOW, and procedure words such as STAT or ROUTINE.
 * displayText and convertSQL first turn a procedure word into a DICOM code and then look that code
 * up. Blank or unknown input ends up as medium. input offers only the SQL codes, in VALUE_ORDER.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypepr extends IMTypeEnum
{
  private static Properties DISPLAY_PROPERTIES;
  private static Properties SQL_PROPERTIES;
  private static Properties DCM_PROPETIES;
  private static Properties PROCEDURE_PROPERTIES;
  static {
    DISPLAY_PROPERTIES = new Properties();
    DISPLAY_PROPERTIES.setProperty("10", "High");
    DISPLAY_PROPERTIES.setProperty("20", "Medium");
    DISPLAY_PROPERTIES.setProperty("30", "Low");

    DISPLAY_PROPERTIES.setProperty("HIGH", "High");
    DISPLAY_PROPERTIES.setProperty("MED", "Medium");
    DISPLAY_PROPERTIES.setProperty("LOW", "Low");

    SQL_PROPERTIES = new Properties();
    SQL_PROPERTIES.setProperty("HIGH", "10");
    SQL_PROPERTIES.setProperty("MED", "20");
    SQL_PROPERTIES.setProperty("LOW", "30");

    SQL_PROPERTIES.setProperty("10", "10");
    SQL_PROPERTIES.setProperty("20", "20");
    SQL_PROPERTIES.setProperty("30", "30");

    DCM_PROPETIES = new Properties();
    DCM_PROPETIES.setProperty("HIGH", "HIGH");
    DCM_PROPETIES.setProperty("MED", "MED");
    DCM_PROPETIES.setProperty("LOW", "LOW");

    DCM_PROPETIES.setProperty("10", "HIGH");
    DCM_PROPETIES.setProperty("20", "MED");
    DCM_PROPETIES.setProperty("30", "LOW");

    PROCEDURE_PROPERTIES = new Properties();
    PROCEDURE_PROPERTIES.setProperty("STAT", "HIGH");
    PROCEDURE_PROPERTIES.setProperty("HIGH", "HIGH");
    PROCEDURE_PROPERTIES.setProperty("MEDIUM", "MED");
    PROCEDURE_PROPERTIES.setProperty("ROUTINE", "MED");
    PROCEDURE_PROPERTIES.setProperty("LOW", "LOW");
  }

  public IMTypepr() {
  }

  /**
   * Sets the option order of the select list and the values returned by enumValues.
   */
  private static String[] VALUE_ORDER = new String[]{"10","20","30"};

  public String displayText(String s) {
    String displayName;
    if (null == s || s.length() == 0) return DISPLAY_PROPERTIES.getProperty("MED");
    // For example, "ROUTINE" becomes "MED" and then "Medium". "20" is no procedure word, so it
    // stays "20" and gives "Medium". "X" gives "Medium" by default.
    displayName = PROCEDURE_PROPERTIES.getProperty(s, s);
    return DISPLAY_PROPERTIES.getProperty(displayName, DISPLAY_PROPERTIES.getProperty("MED"));
  }

  public String input(String tag, String currentValue, boolean isRequired, IMSession session,
                      Properties tableInfo) throws IOException
  {
    // The id drops the "qi_" prefix, but the name keeps the full tag plus "_pr". For example,
    // "qi_pr" gives id "pr" and name "qi_pr_pr".
    String itTag = (tag.startsWith("qi_") ? tag.substring(3) : tag);
    String pui = "<SELECT id=\"" + itTag + "\" name=\"" + tag + "_pr\">\n";

    if (currentValue == null || "".equals(currentValue)) {
      currentValue = SQL_PROPERTIES.getProperty("MED");
    }

    for (int i = 0; i < VALUE_ORDER.length; i++) {
      String fieldName = VALUE_ORDER[i];
      String display = Helper.htmlEncode(DISPLAY_PROPERTIES.getProperty(fieldName), true);
      // Only a code that equals "10", "20" or "30" is selected. A stored "MED" selects no option,
      // so the browser shows the first one.
      String sel = (currentValue.equals(fieldName) ? " SELECTED" : "");
      pui +=   "  <OPTION value=\"" + fieldName + "\"" + sel + ">" + display + "\n";
    }
    pui += "</SELECT><script language=javascript>registerInput(\"" + itTag + "\", \"select\");</script>";
    return pui;
  }

  public String convertInput(Properties prop) {
    StringBuffer result = new StringBuffer();
    // Appends every value in the enumeration order of propertyNames. With the single "pr" entry
    // from convertNewValue, the result is that value.
    Enumeration plist = prop.propertyNames();
    for (; plist.hasMoreElements() ;) {
      String key = (String)plist.nextElement();
      result.append(prop.getProperty(key));
    }
    return result.toString();
  }

  public String convertNewValue(HttpServletRequest req, String fieldName) {
    Properties prop = new Properties();
    prop.setProperty("pr", getParameterValue(req, fieldName, "pr"));
    return convertInput(prop);
  }

  protected String createModFileTag(String messageTag, String value, String fieldName) {
    if (messageTag == null || fieldName == null) {
      return "";
    }
    // The DICOM value is looked up by the field's value. Unknown or missing values give "MED".
    String priority = DCM_PROPETIES.getProperty(String.valueOf(value), DCM_PROPETIES.getProperty("MED"));
    // For example, value "10" gives -t "(tag)" -r CS -v "HIGH".
    return "-t \"(" + messageTag + ")\" -r CS -v \"" + priority + "\"\n";
  }

  public String selectField(String fn, String fd, String format, IMBaseFieldManager fM)
      throws IOException
  {
    return "&nbsp;";
  }

  public String convertSQL(String s) {
    String displayName;
    // Unlike displayText, whitespace-only input also counts as blank. For example, "STAT" maps to
    // "HIGH" and then "10", and blank input gives "20".
    if (null == s || s.trim().length()==0) return SQL_PROPERTIES.getProperty("MED");
    displayName = PROCEDURE_PROPERTIES.getProperty(s, s);
    return SQL_PROPERTIES.getProperty(displayName, SQL_PROPERTIES.getProperty("MED"));
  }

  public String[] enumValues() {
    return VALUE_ORDER;
  }
  public static String getMaxPriority (String inValue, String newValue) {
    if (newValue == null) return (inValue==null) ? "MED" : inValue;
    // Only newValue is normalized. An unknown word, and "MED" itself, become "MED", while inValue
    // is compared as given.
    newValue = PROCEDURE_PROPERTIES.getProperty(newValue, "MED");
    if (inValue == null || inValue.equals(newValue)) return newValue;
    // Different priorities combine to HIGH if either one is HIGH and to MED otherwise. For
    // example, "LOW" with "ROUTINE" gives "MED".
    return (inValue.equals("HIGH") || newValue.equals("HIGH") ) ? "HIGH" : "MED";
  }
}

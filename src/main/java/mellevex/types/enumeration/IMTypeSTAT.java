/*
 * Renders the numeric STAT field as text, as a report link or as an edit control. displayField
 * decides from the record's STAT value, the user's rights, the license and the record source
 * whether the text becomes a link to the report view. When the database-only redirect applies, the
 * link points to another host. inputField chooses between read-only text and the select list built
 * by inputSTATselect, and convertNewValue reads that list back from the request.
 */
package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeSTAT extends IMTypest
{

  /**
   * Ignores format, result and properties and passes only the value to displayText.
   */
  public String displayFieldText(String value, String format, Result r, Properties prop) {
    return displayText(value);
  }

  // Displays STAT field. For local records with a finished status or a present report,
  // the resulting string is a link to the report screen, redirected to the matching
  // cluster when running database-only.
  public String displayField(String value
      , String format
      , Result result
      , Properties properties
      , IMSession session) {

    // Without a record or properties, the value is shown as plain displayText, without the HTML
    // encoding used below.
    if (result == null || properties == null) {
      return displayText(value);
    }

    String text = Helper.htmlEncode(displayFieldText(value, format, result, properties));

    int stat = -1;
    // A non-numeric STAT gives an empty cell, not the text.
    try {
        stat = Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
        return "";
    }
    String rights = null;
    try {
      rights = properties.getProperty("Rights");
    } catch (Throwable t) {}

    String study = result.getValue("SYUI");
    String studyParam = study == null ? null : Helper.URLEncode(study);

    if (rights == null) rights = "";

    // A report link needs both a right "R" or "T" and license 512. For example, rights "RW"
    // without that license gives hasReport false.
    boolean hasSTATLicense = TabBean.hasLicense(512);
    boolean hasReport = (rights.indexOf("R") != -1 || rights.indexOf("T") != -1) && hasSTATLicense;

    // Only LOCAL records link. A value of zero or above always qualifies, while -5 to -1 qualify
    // only with hasReport. For example, -3 with hasReport links, and -6 never does.
    if (
        (stat >= 0
        || (hasReport && stat >= -5 && stat != 0) // Report present
        )
        && "LOCAL".equals(result.getRecordSource())
    ) {
      String redir = "";
      String redirParams = "";

      // redir stays empty unless database-only mode finds a target, so the link is then relative
      // to this host. redirParams is set before the lookup, so it is kept even when the lookup
      // throws.
      try {
        if (RedirectToolbox.isDbOnly()) {

          redirParams = "ParentSession=" + session._sid + "&RefererHost=" + RedirectToolbox.getThisHostEnc(session);

          if (DotcomConfig.hasMultipleClusters() || !StudyToolbox.isOrder(study)){
            redir = RedirectToolbox.getClosestRedirectForStudy(session, study);
          } else {
            redir = RedirectToolbox.getRedirectForOrder(session, study);
          }

          if (redir == null) redir = "";
        }
      } catch (IMException e) {
        //just redir empty in this case, stay on local clustee
      }

      // Without BackParams, a cBack return URL to the case list is built. With BackParams, a
      // JavaScript redirPage_b call is used and no cBack is added.
      if (properties.getProperty("BackParams") == null) {
        String fields = properties.getProperty("Fields");
        String fieldsParams;
        if (fields != null) {
          if (redirParams.length() > 0) redirParams = "&" + redirParams;
          // substring(1) drops the first character of Fields, and the redirect parameters follow
          // with "&". For example, Fields "&a=1" gives "index.jsp?a=1&ParentSession=…".
          fieldsParams = "&cBack=" + Helper.URLEncode(session.httpx_host + "/cases/index.jsp?" + fields.substring(1) + redirParams);
        } else {
          // With no Fields there is no query yet, so the redirect parameters start it with "?".
          if (redirParams.length() > 0) redirParams = "?" + redirParams;
          fieldsParams = "&cBack=" + Helper.URLEncode(session.httpx_host + "/cases/index.jsp" + redirParams);
        }
        return "<A href=\"" + redir + "/cases/reportview.jsp?cGr=" + studyParam + fieldsParams + "\">" + text + "</A>";
      } else {
        if (redirParams.length() > 0) redirParams = "&" + redirParams;
        return "<A href=\"JavaScript: redirPage_b('" + redir + "/cases/reportview.jsp?cGr=" + studyParam + redirParams + "')\">" + text + "</A>";
      }
    } else {
      return text;
    }
  }

  /**
   * Builds the qe_STAT select, or returns read-only text when the user may not edit. An unparsable
   * current value is treated as -80.
   */
  String inputSTATselect(IMSession session, String currentValue, Properties properties) {
    String itTag = "qe_STAT";
    StringBuffer inputField = new StringBuffer();
    int current;
    try {
      current = Integer.parseInt(currentValue);
    } catch (Throwable t) {
      currentValue = "-80";
      current = -80;
    }

    // A negative current value limits the list to levels before the first zero entry.
    boolean upperGroupEntered = (current < 0);
    boolean isAdmin = session.regRights != null && session.regRights.contains("A");

    IMTypest Tstat = new IMTypest();
    String[] pairs = Tstat.enumValues();
    int i;

    // The maximum level defaultLevel is 20 with a report and 100 for an admin. Otherwise it is the
    // highest level configured for any of the user's rights, never below 20. In the report case
    // only admins may edit.
    boolean hasReport = "true".equals(properties.getProperty("HasReport", "false"));
    int defaultLevel;
    boolean foundUserPrevRights = isAdmin;
    if (hasReport)
      defaultLevel = 20;
    else
      if (isAdmin)
        defaultLevel = 100;
      else {
        // for a non admin user, the maximal level is the highest level
        // configured for any of its rights
        foundUserPrevRights = false;
        defaultLevel = 20;
        // Both config file paths are passed to the property lookup for each right.
        String[] statConf = {IMEnvBase.getEnv("CONF") + "/inputSTAT.conf",
                             IMEnvBase.getEnv("CASES_HOME") + "/cfg/inputSTAT.conf"};
        
        // Each character of regRights is one right, looked up as "rights_<char>". For example,
        // rights "BC" with rights_C=50 gives defaultLevel 50. Non-numeric levels are ignored but
        // still count as a matching right.
        for (i = 0; session.regRights != null && i < session.regRights.length(); i++) {
          char userRight = session.regRights.charAt(i);

          String rightProp  = "rights_" + userRight;
          String rightLevel = IMEnv.getConfigProperty(statConf, rightProp);
          if (rightLevel != null) {
            foundUserPrevRights = true;
            try {
              defaultLevel = Math.max(defaultLevel, Integer.parseInt(rightLevel));
            } catch (NumberFormatException nfe) {}
          }
        }
      }

    /* If the current value is greater than the user's maximum level, or the user
       has no matching rights, only the current value is shown without an editable field.
    */
    if (foundUserPrevRights && defaultLevel >= current) {
    } else {
      // Reached when no right matched or the current value is above defaultLevel. For example, a
      // current value of 60 with a maximum of 50 shows only text.
      return displayFieldText(currentValue, null, null, null);
    }

    inputField.append("\n<SELECT id=\'").append(itTag).append("\' name=\'").append(itTag).append("\'>\n");

    boolean hasSelected = false;
    String fieldName = null;
    // Options follow the order of enumValues, and an unparsable entry writes an error text into
    // the output.
    for (i = 0; i < pairs.length; i++) {
      boolean bSelect = false;
      int level;
      try {
        level = Integer.parseInt(pairs[i]);
      } catch (Throwable t) {
        inputField.append("parseInt error " + currentValue);
        continue;
      }
      // The loop stops at the first level above defaultLevel, so no later entry is considered.
      if (level > defaultLevel) break;
      fieldName = pairs[i];
      if (upperGroupEntered && 0 == level) break;

      String selected = "";
      if (level == current) {
        hasSelected = true;
        selected = " SELECTED";
      }
      // Admins editing a non-negative value get no negative levels. Non-admins get no options
      // before the current value, so they can keep it or choose a later level.
      if (isAdmin && !upperGroupEntered && 0 > level|| !isAdmin && !hasSelected) continue;
      String display = Helper.htmlEncode(Tstat.display(fieldName), true);
      inputField.append(" <OPTION value='").append(fieldName).append('\'').append(selected).append("> ").append(display).append('\n');
    }
    inputField.append("</SELECT><script language=javascript>registerInput(\"STAT\", \"selectQE\");</script>\n");
    return inputField.toString();
  }

  /**
   * Shortcut rows and reported rows above 20 are read-only.
   */
  public String inputField(String fn, String fd, Properties properties, IMBaseFieldManager mgr, boolean editable, IMSession session) throws IOException {
    StringBuffer inputField = new StringBuffer();
    int current;
    String currentValue = fd;
    try {
      current = Integer.parseInt(currentValue);
    } catch (Throwable t) {
      currentValue = "-80";
      current = -80;
    }

    boolean bShortCut = "true".equals(properties.getProperty("IsShortcut", "false"));
    boolean bHasReport = "true".equals(properties.getProperty("HasReport", "false"));

    if (bShortCut || current > 20 && bHasReport) {
      return displayFieldText(currentValue, null, null, null);
    }

    // With EmptyInit the hidden qo_STAT field holding the original value is left out.
    if (properties.containsKey("EmptyInit")) {
      return inputSTATselect(session, currentValue, properties);
    }
    inputField.append("\n<INPUT type=hidden id='qo_STAT' name='qo_STAT' value='")
              .append(Helper.htmlEncode(currentValue))
              .append("'>\n")
              .append(inputSTATselect(session, currentValue, properties));
    return inputField.toString();
  }
  
  /**
   * fieldName is not used, because the value always comes from qe_STAT. "*" returns null so that
   * the field is not updated.
   */
  public String convertNewValue(HttpServletRequest request, String fieldName) {
    String newValue =  request.getParameter("qe_STAT");
    if ("*".equals(newValue)) {
      return null;        // do not update anything
    }
    return newValue;
  }

  public String selectField(String fn, String fd, String format, IMBaseFieldManager fM)
      throws IOException
  {
    // displays a blank placeholder instead of the value
    return "&nbsp;";
  }
}

package mellevex.types.date;

import mellevex.types.IMType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date and date-time fields, stored as yyyyMMdd or yyyyMMdd_HHmmss and shown as
 * {@link #DATE_FORMAT} and HH:mm.
 */
public class IMTypeDate extends IMType
{
  /** Display pattern of a date (SimpleDateFormat). */
  public static final String DATE_FORMAT = "MM/dd/yyyy";

  private static final Pattern RELATIVE = Pattern.compile(
      "([+-]?\\d+)\\s*(minute|min|hour|day|week|month|year)s?(\\s+ago)?", Pattern.CASE_INSENSITIVE);
  private static final String[] IN_FORMATS = {
    "yyyyMMdd_HHmmss", "yyyyMMdd_HHmm", "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
    DATE_FORMAT + " HH:mm:ss", DATE_FORMAT + " HH:mm", "yyyyMMdd", "yyyy-MM-dd", "yyyy/MM/dd", DATE_FORMAT,
  };

  public IMTypeDate() {
  }

  /**
   * A date filter part as yyyyMMdd (a date without time) or yyyyMMdd_HHmmss. Besides these it
   * takes the other usual notations and a relative amount "N minutes|hours|days|weeks|months|years",
   * counted back from now when fullFormat (the past range "A-B") and ahead otherwise ("A+B").
   * Anything else comes back unchanged.
   */
  public static String parseDate(String part, boolean fullFormat) {
    if (part == null) return null;
    String p = part.trim();
    Matcher m = RELATIVE.matcher(p);
    if (m.matches()) {
      int n = Integer.parseInt(m.group(1).startsWith("+") ? m.group(1).substring(1) : m.group(1));
      if (fullFormat) n = -n;
      String u = m.group(2).toLowerCase();
      int field = u.startsWith("min") ? Calendar.MINUTE : u.equals("hour") ? Calendar.HOUR_OF_DAY
          : u.equals("day") ? Calendar.DAY_OF_MONTH : u.equals("week") ? Calendar.WEEK_OF_YEAR
          : u.equals("month") ? Calendar.MONTH : Calendar.YEAR;
      Calendar c = new GregorianCalendar();
      c.add(field, n);
      return new SimpleDateFormat("yyyyMMdd_HHmmss").format(c.getTime());
    }
    for (String f : IN_FORMATS) {
      if (p.length() != f.replace("'", "").length()) continue;
      SimpleDateFormat in = new SimpleDateFormat(f);
      in.setLenient(false);
      try {
        java.util.Date d = in.parse(p);
        return new SimpleDateFormat(f.indexOf('H') < 0 ? "yyyyMMdd" : "yyyyMMdd_HHmmss").format(d);
      } catch (ParseException e) {
      }
    }
    return part;
  }

  public String displayText(String value) {
    return displayDate(value, true);
  }

  /** A stored date or date-time in the display format; a value that is no date stays as it is. */
  protected String displayDate(String value, boolean withTime) {
    if (value == null) return "";
    String p = parseDate(value, true);
    if (!p.matches("\\d{8}(_\\d{6})?")) return value;
    withTime = withTime && p.length() > 8;
    try {
      java.util.Date d = new SimpleDateFormat(p.length() > 8 ? "yyyyMMdd_HHmmss" : "yyyyMMdd").parse(p);
      return new SimpleDateFormat(withTime ? DATE_FORMAT + " HH:mm" : DATE_FORMAT).format(d);
    } catch (ParseException e) {
      return value;
    }
  }
}

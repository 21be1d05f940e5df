package mellevex.types.date;

import mellevex.types.IMType;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Date and date-time fields, stored as yyyyMMdd or yyyyMMdd_HHmmss and shown as
 * {@link #DATE_FORMAT} and HH:mm.
 */
public class IMTypeDate extends IMType
{
  /** Display pattern of a date (SimpleDateFormat). */
  public static final String DATE_FORMAT = "MM/dd/yyyy";

  /**
   * Lengths are 15, 8, 16 and 10, so each input length tries at most one pattern.
   */
  private static final String[] IN_FORMATS = {
    "yyyyMMdd_HHmmss", "yyyyMMdd", DATE_FORMAT + " HH:mm", DATE_FORMAT,
  };

  public IMTypeDate() {
  }

  /**
   * A date filter part as yyyyMMdd (a date without time) or yyyyMMdd_HHmmss; it also takes the
   * display notation. Anything else comes back unchanged.
   */
  public static String parseDate(String part, boolean fullFormat) {
    if (part == null) return null;
    String p = part.trim();
    for (String f : IN_FORMATS) {
      if (p.length() != f.length()) continue;
      // A new formatter per attempt, because SimpleDateFormat is not thread-safe.
      SimpleDateFormat in = new SimpleDateFormat(f);
      // Non-lenient parsing rejects a month of 13 instead of rolling it into the next year.
      in.setLenient(false);
      try {
        java.util.Date d = in.parse(p);
        // The time is kept only if the input had one; "MM/dd/yyyy HH:mm" input gets seconds "00".
        return new SimpleDateFormat(f.indexOf('H') < 0 ? "yyyyMMdd" : "yyyyMMdd_HHmmss").format(d);
      } catch (ParseException e) {
      }
    }
    // Anything that matches no pattern is returned untrimmed.
    return part;
  }

  public String displayText(String value) {
    return displayDate(value, true);
  }

  /** A stored date or date-time in the display format; a value that is no date stays as it is. */
  protected String displayDate(String value, boolean withTime) {
    if (value == null) return "";
    String p = parseDate(value, true);
    // Values that are not 8 digits, or 8 digits, "_" and 6 digits, are shown as stored.
    if (!p.matches("\\d{8}(_\\d{6})?")) return value;
    // A date-only value never gets a time.
    withTime = withTime && p.length() > 8;
    try {
      java.util.Date d = new SimpleDateFormat(p.length() > 8 ? "yyyyMMdd_HHmmss" : "yyyyMMdd").parse(p);
      return new SimpleDateFormat(withTime ? DATE_FORMAT + " HH:mm" : DATE_FORMAT).format(d);
    } catch (ParseException e) {
      return value;
    }
  }
}

package mellevex.types.date;

/** Date-times (yyyyMMdd_HHmmss). */
public class IMTypeDA_TM extends IMTypeDate
{
  public IMTypeDA_TM() {
  }

  /** The date part (yyyyMMdd) of a date-time, or "" when it holds no date. */
  public static String getDatePart(String dateTime) {
    if (dateTime == null) return "";
    String p = parseDate(dateTime, true);
    // parseDate returns non-dates unchanged, so the pattern check keeps them from producing a date
    // part.
    return p != null && p.matches("\\d{8}(_\\d{6})?") ? p.substring(0, 8) : "";
  }
}

package mellevex.types.date;

/** Dates (yyyyMMdd). */
public class IMTypeDA extends IMTypeDate
{
  public IMTypeDA() {
  }

  /** The date display pattern the clients use. */
  public static String getFormat() {
    return DATE_FORMAT;
  }

  public String displayText(String value) {
    // Dates show without a time even when the stored value has one.
    return displayDate(value, false);
  }
}

package mellevex.types.enumeration;

/** Scheduler order states (0ZST/0ZCS); the labels are the names SendOrdersToPACS.cfg lists. */
public class IMTypeos extends IMTypeEnum
{
  /**
   * Values must match the stored text after trimming, e.g. "-05" does not match "-5"; the row
   * order is the order of enumValues.
   */
  private static final String[][] STATES = {
    {"-100", "New"},
    {"-80", "Unscheduled"},
    {"-40", "Scheduled"},
    {"-35", "Canceled"},
    {"-30", "In Progress"},
    {"-20", "Checked In"},
    {"-5", "Completed"},
    {"0", "Images Received"},
    {"5", "Checked Out"},
  };

  public IMTypeos() {
  }

  public String[] enumValues() {
    // A new array on each call, so callers may change it.
    return values(STATES);
  }

  public String display(String value) {
    return getDisplayedValue(value);
  }

  /** The label of a state, never null; an unknown state stays as it is. */
  public static String getDisplayedValue(String status) {
    return label(STATES, status);
  }
}

package mellevex.types.enumeration;

/** Scheduler order states (0ZST/0ZCS); the labels are the names SendOrdersToPACS.cfg lists. */
public class IMTypeos extends IMTypeEnum
{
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
  private static final String[] VALUES = new String[STATES.length];
  static {
    for (int i = 0; i < STATES.length; i++) VALUES[i] = STATES[i][0];
  }

  public IMTypeos() {
  }

  public String[] enumValues() {
    return VALUES.clone();
  }

  public String display(String value) {
    return getDisplayedValue(value);
  }

  /** The label of a state, never null; an unknown state stays as it is. */
  public static String getDisplayedValue(String status) {
    if (status == null) return "";
    String v = status.trim();
    for (String[] s : STATES) {
      if (s[0].equals(v)) return s[1];
    }
    return status;
  }
}

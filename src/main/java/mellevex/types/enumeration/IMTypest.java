package mellevex.types.enumeration;

/**
 * Study states (STAT): numeric levels, negative ones for orders not yet performed. The
 * levels are listed ascending (IMTypeSTAT relies on it).
 */
public class IMTypest extends IMTypeEnum
{
  /**
   * A new level goes at its numeric place, e.g. 10 between "5" and "20".
   */
  private static final String[][] LEVELS = {
    {"-80", "Unscheduled"},
    {"-40", "Scheduled"},
    {"-35", "Canceled"},
    {"-30", "In Progress"},
    {"-20", "Checked In"},
    {"-5", "Completed"},
    {"0", "Unread"},
    {"5", "Viewed"},
    {"20", "Dictated"},
    {"40", "Transcribed"},
    {"60", "Preliminary"},
    {"80", "Reviewed"},
    {"100", "Final"},
  };

  public IMTypest() {
  }

  public String[] enumValues() {
    return values(LEVELS);
  }

  /** The label of a level; an unknown value stays as it is. */
  public String display(String value) {
    return label(LEVELS, value);
  }
}

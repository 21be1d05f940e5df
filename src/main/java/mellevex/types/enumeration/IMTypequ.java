/*
 * Defines the display strings of the processing states, and enumValues returns them in the fixed
 * order of LEVELS, which is the order callers iterate.
 */
package mellevex.types.enumeration;

/*
  Enumeration of processing states.
 */
public final class IMTypequ extends IMTypeEnum
{
  public static final String FAILED = "Failed";
  public static final String SUSPENDED = "Suspended";
  public static final String NOTSCHEDULED = "Unprocessed";
  public static final String SCHEDULED = "Scheduled";
  public static final String RUNNING = "Running";
  public static final String RETRY = "Retry";

  public static final String[] LEVELS = {
    FAILED
    , NOTSCHEDULED
    , RETRY
    , RUNNING
    , SCHEDULED
    , SUSPENDED
    };

  public String[] enumValues() { return LEVELS; }
}

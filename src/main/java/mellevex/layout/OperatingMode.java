package mellevex.layout;

/**
 * A render mode. equals() matches the family (the name part before the first '.'), so
 * "editonly.batchApproving" equals "editonly"; equalsStrict() compares the full name.
 */
public class OperatingMode
{
  private final String m_name;
  private final String m_family;

  public OperatingMode(String name)
  {
    m_name = name;
    int dot = name.indexOf('.');
    // Without a dot, the family is the whole name.
    m_family = dot < 0 ? name : name.substring(0, dot);
  }

  @Override
  public boolean equals(Object o)
  {
    // Only the family is compared, so maps and sets keyed by a mode treat every sub-mode of one
    // family as the same key.
    return (o instanceof OperatingMode) && m_family.equals(((OperatingMode)o).m_family);
  }

  @Override
  public int hashCode() {
    // Hashing the family keeps hashCode consistent with equals.
    return m_family.hashCode();
  }

  public boolean equalsStrict(OperatingMode mode) {
    return mode != null && m_name.equals(mode.m_name);
  }

  @Override
  public String toString() {
    return m_name;
  }
}

package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Fields with a fixed list of values; the label of a value is the value unless overridden. */
public class IMTypeEnum extends IMType
{
  public IMTypeEnum() {
  }

  /** The values in display order. */
  public String[] enumValues() {
    return new String[0];
  }

  /** The label of a value. */
  public String display(String value) {
    return value == null ? "" : value;
  }

  public String displayText(String value) {
    return display(value);
  }
}

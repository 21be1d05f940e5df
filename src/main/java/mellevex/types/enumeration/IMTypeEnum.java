package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Fields with a fixed list of values; the label of a value is the value unless overridden. */
public class IMTypeEnum extends IMType
{
  public IMTypeEnum() {
  }

  /** The values in display order. */
  public String[] enumValues() {
    // No values unless a subclass lists them.
    return new String[0];
  }

  /** The label of a value. */
  public String display(String value) {
    return value == null ? "" : value;
  }

  public String displayText(String value) {
    return display(value);
  }

  /** The first column of a {value, label} table. */
  protected static String[] values(String[][] table) {
    String[] v = new String[table.length];
    // Every row needs a value at index 0; label also reads index 1.
    for (int i = 0; i < table.length; i++) v[i] = table[i][0];
    return v;
  }

  /** The label of value in a {value, label} table ("" for null); an unknown value stays as it is. */
  protected static String label(String[][] table, String value) {
    if (value == null) return "";
    for (String[] l : table) {
      // Only the value is trimmed, so " -5" matches "-5"; an unknown value is returned untrimmed.
      if (l[0].equals(value.trim())) return l[1];
    }
    return value;
  }
}

/*
 * Container that is shown only when one field from the data source has a configured value;
 * rendering of the children is inherited.
 */
package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;

import java.util.Map;

/** A group shown only when the value of field "field" equals "value" (outside the XML editor). */
public class ConditionalAreaGroup extends LayoutContainer
{
  static final Map<String, Object> VALIDPROPS = baseProps();

  static {
    VALIDPROPS.put("field", "");
    VALIDPROPS.put("value", "");
  }

  public ConditionalAreaGroup(LayoutPart parent)
  {
    super(parent, VALIDPROPS);
  }

  @Override
  protected String getTag()
  {
    return "conditionalareagroup";
  }

  @Override
  protected boolean isVisible(OperatingMode mode, LayoutDataSource ds)
  {
    if (!super.isVisible(mode, ds)) {
      return false;
    }
    String field = getProperty("field");
    // With no field set, the group is shown in every mode that passes the inherited test.
    if (XMLEDITING.equals(mode) || field == null) {
      return true;
    }
    String v = getValue(Element.sourceOf(this), field, ds);
    // A null field value counts as empty, so value "" matches a missing field.
    return getProperty("value", "").equals(v == null ? "" : v);
  }
}

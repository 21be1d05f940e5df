package mellevex.layout;

import java.util.Map;

/** Holds at most one child, drawn with the same data source. */
public class DataSourceNester extends LayoutContainer
{
  static final Map<String, Object> VALIDPROPS = baseProps();

  public DataSourceNester(LayoutPart parent)
  {
    super(parent, VALIDPROPS);
  }

  @Override
  protected String getTag()
  {
    return "datasourcenester";
  }

  @Override
  protected boolean mayAddChild()
  {
    // addChild refuses a second child once one is present.
    return m_children.isEmpty();
  }
}

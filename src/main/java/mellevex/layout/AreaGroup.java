package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.Map;

/** A group of parts; with a repeating parttype it is drawn once per record of that type. */
public class AreaGroup extends LayoutContainer
{
  /**
   * baseProps returns a new map on each call, so this schema is not shared with other part
   * classes.
   */
  static final Map<String, Object> VALIDPROPS = baseProps();
  private int m_repeatPosition = 0;

  public AreaGroup(LayoutPart parent)
  {
    super(parent, VALIDPROPS);
  }

  @Override
  protected String getTag()
  {
    return "areagroup";
  }

  public String getType()
  {
    return getProperty(PARTTYPE);
  }

  /** The repeat type when parttype names a repeating table of the layout type, else null. */
  public SourcePointer getRepeatType()
  {
    String type = getType();
    return type != null && isRepeatingType(getRoot().getLayoutType(), type) ? new SourcePointer(type) : null;
  }

  public int getRepeatPosition()
  {
    return m_repeatPosition;
  }

  @Override
  protected String renderContent(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    SourcePointer sp = getRepeatType();
    // Outside a repeating type, and always in the XML editor, the children are drawn once without
    // moving the data source's repeat pointer.
    if (sp == null || XMLEDITING.equals(mode)) {
      return renderChildren(ib, mode, ds, params);
    }
    StringBuilder sb = new StringBuilder();
    // A repeat count of zero renders nothing.
    int n = ds.getRepeatCount(sp);
    try {
      for (int i = 0; i < n; i++) {
        m_repeatPosition = i;
        ds.setRepeatPointer(sp, i);
        sb.append(renderChildren(ib, mode, ds, params));
      }
    } finally {
      // Reset even when a child throws, so getRepeatPosition reads 0 outside the loop.
      m_repeatPosition = 0;
    }
    return sb.toString();
  }
}

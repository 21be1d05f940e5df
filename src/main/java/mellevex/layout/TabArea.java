/*
 * Renders one tab's content as a div, whose id ties it to the switching script that a sibling
 * TabBar builds.
 */
package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.Map;

/** Content of one tab; a TabBar among its siblings switches between the TabAreas. */
public class TabArea extends LayoutContainer
{
  static final Map<String, Object> VALIDPROPS = baseProps();

  static {
    VALIDPROPS.put("title", "");
  }

  public TabArea(LayoutPart parent)
  {
    super(parent, VALIDPROPS);
  }

  @Override
  protected String getTag()
  {
    return "tabarea";
  }

  String getTitle()
  {
    return getProperty("title", getID());
  }

  /** DOM id of the tab's div. */
  String domId()
  {
    // The id comes from the identity hash, so TabBar and this div compute the same id for the same
    // object.
    return "lt_tab_" + Integer.toHexString(System.identityHashCode(this));
  }

  @Override
  protected String renderContent(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    boolean hidden = false;
    if (!XMLEDITING.equals(mode) && !PRINTFRIENDLY.equals(mode)) {
      boolean hasBar = false;
      TabArea first = null;
      for (LayoutPart p : getParent().getChildren()) {
        hasBar |= p instanceof TabBar;
        if (first == null && p instanceof TabArea) {
          first = (TabArea)p;
        }
      }
      // Only the first TabArea among its siblings starts visible, and only when a sibling TabBar
      // exists to switch tabs. In XML editing and print-friendly modes every tab stays shown.
      hidden = hasBar && first != this;
    }
    return ib + "<div id=\"" + domId() + "\" class=\"tabarea\"" + (hidden ? " style=\"display:none\"" : "") + " title=\""
      + Helper.htmlEncode(getTitle()) + "\">\n" + renderChildren(indent(ib), mode, ds, params) + ib + "</div>\n";
  }
}

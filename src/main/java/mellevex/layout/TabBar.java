/*
 * Renders a row of links, one per TabArea that shares this bar's parent. In the browser, each link
 * shows its own tab's div and hides the others. Nothing is drawn in print-friendly mode or when
 * the bar is not visible. In XML editing mode the bar is wrapped in an editor box keyed by the
 * root's current render key.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Leaf drawing one tab header per sibling TabArea (none in print); written as &lt;tabbar/&gt;. */
public class TabBar extends LayoutLeaf
{
  static final Map<String, Object> VALIDPROPS = LayoutContainer.baseProps();

  public TabBar(LayoutPart parent)
  {
    super(parent, VALIDPROPS);
  }

  @Override
  public void parseXML(String row, BufferedReader in) throws IMException
  {
    // When parseAttributes returns false, the very next line must be exactly </tabbar>, so a
    // tabbar can never hold content.
    if (!LayoutContainer.parseAttributes(this, row, m_properties, getValidProps())) {
      String line = LayoutContainer.nextLine(in);
      if (!"</tabbar>".equals(line)) {
        throw new IMException("<tabbar> cannot have content: " + Helper.htmlEncode(String.valueOf(line)));
      }
    }
  }

  @Override
  public String generateXML(String indent)
  {
    return indent + "<tabbar" + props2attribs(m_properties) + "/>\n";
  }

  @Override
  public String getHtml(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    if (!isVisible(mode, ds) || PRINTFRIENDLY.equals(mode)) {
      return "";
    }
    List<TabArea> tabs = new ArrayList<TabArea>();
    for (LayoutPart p : getParent().getChildren()) {
      if (p instanceof TabArea) {
        tabs.add((TabArea)p);
      }
    }
    StringBuilder ids = new StringBuilder();
    for (TabArea t : tabs) {
      ids.append(ids.length() > 0 ? "," : "").append('\'').append(t.domId()).append('\'');
    }
    StringBuilder sb = new StringBuilder();
    sb.append(ib).append("<table class=\"tabbar\"").append(LayoutContainer.styleAttrs(this, false)).append("><tr>\n");
    for (TabArea t : tabs) {
      // Each link hides every listed div except its own, then returns false so the browser does
      // not follow the '#' link. With tabs A, B and C, clicking B shows B and hides A and C.
      String js = "var ids=[" + ids + "];for(var i=0;i<ids.length;i++){var e=document.getElementById(ids[i]);"
        + "if(e){e.style.display=(ids[i]=='" + t.domId() + "')?'':'none';}}return false;";
      sb.append(indent(ib)).append("<td><a href=\"#\" onClick=\"").append(js).append("\">")
        .append(Helper.htmlEncode(t.getTitle())).append("</a></td>\n");
    }
    sb.append(ib).append("</tr></table>\n");
    if (XMLEDITING.equals(mode)) {
      return LayoutContainer.editorBox(this, ib, ds, getRoot().getRenderKey(), sb.toString());
    }
    return sb.toString();
  }
}

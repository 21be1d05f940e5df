/*
 * Renders a container's children as an HTML table, filling colcount cells per row. When the mode
 * and data source call for tableless output, it renders the children one after another without a
 * table.
 */
package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;

import java.util.Map;

/** Lays its children out as an HTML table with "colcount" cells per row (old tag: reporttable). */
public class LayoutTable extends LayoutContainer
{
  static final Map<String, Object> VALIDPROPS = baseProps();

  static {
    VALIDPROPS.put(COLCOUNT, Long.valueOf(1));
  }

  public LayoutTable(LayoutPart parent)
  {
    super(parent, VALIDPROPS);
  }

  @Override
  protected String getTag()
  {
    return "layouttable";
  }

  int getColCount()
  {
    try {
      // A value below 1 becomes 1, and non-numeric text falls back to 1, so the modulo arithmetic
      // in renderContent never divides by zero.
      return Math.max(1, Integer.parseInt(getProperty(COLCOUNT, "1")));
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  @Override
  protected String renderContent(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    if (isTablelessMode(mode, ds)) {
      return renderChildren(ib, mode, ds, params);
    }
    int cols = getColCount();
    StringBuilder sb = new StringBuilder();
    sb.append(ib).append("<table width=\"100%\"").append(tableAttrs()).append(styleAttrs(this, false)).append(">\n");
    for (int i = 0; i < m_children.size(); i++) {
      if (i % cols == 0) {
        sb.append(ib).append("<tr>\n");
      }
      sb.append(indent(ib)).append("<td").append(styleAttrs(this, true)).append(">\n");
      sb.append(m_children.get(i).getHtml(indent(indent(ib)), mode, ds, params));
      sb.append(indent(ib)).append("</td>\n");
      // A row closes after its last column or after the last child. For example, colcount 3 with 7
      // children closes rows at indexes 2, 5 and 6, leaving one cell in the last row.
      if (i % cols == cols - 1 || i == m_children.size() - 1) {
        sb.append(ib).append("</tr>\n");
      }
    }
    return sb.append(ib).append("</table>\n").toString();
  }
}

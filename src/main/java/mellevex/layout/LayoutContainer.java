/*
 * Base of the parts that hold child parts: a subclass supplies its tag and property schema and may
 * override mayAddChild, isVisible or renderContent. Parsing reads one tag line's attributes, then
 * child lines until the matching closing tag, building each child through getPart, parseXML and
 * init. The same child list serves the editor operations (add, remove, move), cloning, the check
 * passes, XML writing and HTML rendering, so a change made in the editor shows up in the next
 * generateXML and getHtml. getHtml tests visibility first, then either wraps renderContent in the
 * XML editor box or returns it directly.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared behaviour of the parts that hold child parts: live child list, parse loop, editor
 * operations, clone, XML writer and the common property schema and render helpers.
 */
abstract class LayoutContainer extends LayoutPart
{
  /**
   * The live child list: getChildren hands out this same list, so callers' changes affect the
   * tree.
   */
  protected final List<LayoutPart> m_children = new ArrayList<LayoutPart>();

  LayoutContainer(LayoutPart parent, Map<String, Object> validProps)
  {
    super(parent, validProps);
  }

  /** The tag written by generateXML. */
  protected abstract String getTag();

  /** Common property schema of the parts. */
  static Map<String, Object> baseProps()
  {
    // A new map on each call, so a subclass's static block can add its own keys (as Element and
    // ConditionalAreaGroup do) without changing the others.
    Map<String, Object> m = new HashMap<String, Object>();
    m.put(ID, "");
    Map<String, Set<String>> types = new HashMap<String, Set<String>>();
    for (String lt : LAYOUTTYPES) {
      // The allowed part types per layout type are the four generic types followed by that layout
      // type's repeating types, with null entries skipped.
      Set<String> s = new LinkedHashSet<String>(Arrays.asList(TYPENORMAL, TYPEEDITONLY, TYPEVIEWONLY, TYPEPRINTFRIENDLY));
      Set<String> rep = REPEATING_TYPES.get(lt);
      if (rep != null) {
        for (String r : rep) {
          if (r != null) {
            s.add(r);
          }
        }
      }
      types.put(lt, s);
    }
    m.put(PARTTYPE, types);
    // The three colour properties share one schema string of '#' and hex digit characters.
    String hex = "#0123456789ABCDEFabcdef";
    m.put(BGCOLOR, hex);
    m.put(INNERCOLOR, hex);
    m.put(FONTCOLOR, hex);
    m.put(PADDING, Long.valueOf(0));
    m.put(SPACING, Long.valueOf(0));
    m.put(BORDER, Long.valueOf(0));
    m.put(FONTSIZE, Long.valueOf(0));
    m.put(FONTBOLD, Boolean.FALSE);
    m.put(FONTITALIC, Boolean.FALSE);
    m.put(HARRANGEMENT, Arrays.asList(LEFT, CENTER, RIGHT));
    m.put(VARRANGEMENT, Arrays.asList(TOP, CENTER, BOTTOM));
    m.put(PLACEMENT, Arrays.asList(HORIZONTAL, VERTICAL));
    m.put(STYLECLASS, "");
    m.put(CONTENTSTYLECLASS, "");
    return m;
  }

  /** The property names in a fixed order for the editor form. */
  static List<String> sortedNames(Map<String, Object> props)
  {
    List<String> l = new ArrayList<String>(props.keySet());
    // Alphabetical order, then ID is moved to the front; if ID was not a key it is still added
    // first.
    java.util.Collections.sort(l);
    l.remove(ID);
    l.add(0, ID);
    return l;
  }

  // ---------------------------------------------------------------- parsing

  /** Text after the tag name of a start/empty tag line, e.g. ` id="a">`. */
  static String afterTag(String row)
  {
    // Skips the leading '<' after trimming and stops at the first space, '/' or '>', e.g.
    // `<areagroup id="a">` gives `id="a">` and `<element/>` gives `/>`.
    String r = row.trim().substring(1);
    int i = 0;
    while (i < r.length() && " />".indexOf(r.charAt(i)) < 0) {
      i++;
    }
    return r.substring(i).trim();
  }

  static String tagName(String row)
  {
    // Same scan as afterTag but keeps the name, e.g. `<areagroup id="a">` gives areagroup.
    String r = row.trim().substring(1);
    int i = 0;
    while (i < r.length() && " />".indexOf(r.charAt(i)) < 0) {
      i++;
    }
    return r.substring(0, i);
  }

  /** Parses the attributes of a tag line into m_properties; true when the tag is self-closed. */
  static boolean parseAttributes(LayoutPart part, String row, java.util.Properties into, Map<String, Object> valid)
    throws IMException
  {
    String rest = afterTag(row);
    // part.parseAttribute consumes one attribute and returns the rest of the line; the loop ends
    // at ">" or "/>".
    while (!rest.startsWith(">") && !rest.startsWith("/>")) {
      // Text running out before either ending means the tag was never closed.
      if (rest.length() == 0) {
        throw new IMException("Malformed XML element: \"" + Helper.htmlEncode(row) + "\"");
      }
      rest = part.parseAttribute(rest, into, valid);
    }
    // True means no body or closing tag follows, so callers must not read further lines for this
    // part.
    return rest.startsWith("/>");
  }

  static String nextLine(BufferedReader in) throws IMException
  {
    try {
      return readLine(in);
    } catch (IOException e) {
      // I/O failures while reading are turned into IMException, the error type of the parse
      // methods.
      throw new IMException("Reading the layout failed: " + e.getMessage());
    }
  }

  @Override
  public void parseXML(String row, BufferedReader in) throws IMException
  {
    String tag = tagName(row);
    if (parseAttributes(this, row, m_properties, getValidProps())) {
      return;
    }
    for (;;) {
      String line = nextLine(in);
      if (line == null) {
        throw new IMException("Unexpected end of file: missing " + Helper.htmlEncode("</" + tag + ">"));
      }
      // Any closing tag ends the loop: the matching one returns, a different one is a nesting
      // error.
      if (line.startsWith("</")) {
        if (line.equals("</" + tag + ">")) {
          return;
        }
        throw new IMException("Unexpected closing tag " + Helper.htmlEncode(line) + " inside " + Helper.htmlEncode("<" + tag + ">"));
      }
      LayoutPart p = getPart(line, this);
      // Lines for which getPart gives null are skipped.
      if (p == null) {
        continue;
      }
      // The child consumes its own lines, including its closing tag, before init and being
      // appended, so children keep file order.
      p.parseXML(line, in);
      p.init();
      m_children.add(p);
    }
  }

  // ---------------------------------------------------------------- checks

  @Override
  public void check() throws IMException
  {
    checkProperties();
    for (LayoutPart p : m_children) {
      p.check();
    }
  }

  @Override
  public void checkErrorMessages() throws IMException
  {
    // This part's own error comes first, tagged with its ID, then children depth-first; the first
    // error stops the pass.
    if (m_serror != null) {
      throw new IMException(m_serror + " (in " + getID() + ")");
    }
    for (LayoutPart p : m_children) {
      p.checkErrorMessages();
    }
  }

  @Override
  public void checkMandatory(Validator v)
  {
    for (LayoutPart p : m_children) {
      p.checkMandatory(v);
    }
  }

  @Override
  public void init() throws IMException
  {
  }

  // ---------------------------------------------------------------- tree editing

  @Override
  public LayoutPart clone(LayoutPart newParent)
    throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    // The subclass's first declared constructor is called with the new parent, so every container
    // subclass must declare its parent constructor first, as the shown ones do.
    LayoutContainer c = (LayoutContainer)getClass().getDeclaredConstructors()[0].newInstance(newParent);
    copyInto(c);
    return c;
  }

  void copyInto(LayoutContainer c)
    throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    c.m_properties.putAll(m_properties);
    for (LayoutPart p : m_children) {
      // Each child is deep-cloned with the copy as its parent, so the copy shares no parts with
      // this tree.
      c.m_children.add(p.clone(c));
    }
  }

  @Override
  public List<LayoutPart> getChildren()
  {
    return m_children;
  }

  @Override
  protected boolean mayAddChild()
  {
    return true;
  }

  protected int indexOfChild(String id)
  {
    for (int i = 0; i < m_children.size(); i++) {
      // The first child with a matching ID wins; id must not be null.
      if (id.equals(m_children.get(i).getID())) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public void addChild(String partType, String afterID, IMRequest req) throws IMException
  {
    if (!mayAddChild()) {
      throw new IMException("No more children can be added to " + getID() + ".");
    }
    int pos = 0;
    // An empty or null afterID inserts at the front; otherwise after the named child, e.g.
    // children [a,b,c] and afterID "b" give position 2, between b and c.
    if (afterID != null && afterID.length() > 0) {
      pos = indexOfChild(afterID);
      if (pos < 0) {
        throw new IMException("No child with ID \"" + afterID + "\" in " + getID() + ".");
      }
      pos++;
    }
    LayoutPart p = getPart(partType, this);
    if (p == null) {
      throw new IMException("No part type given.");
    }
    p.init();
    // The preferred ID comes from the tag name when partType is a tag line, else from the trimmed
    // type name.
    p.setPrefID(partType.trim().startsWith("<") ? tagName(partType) : partType.trim());
    m_children.add(pos, p);
  }

  @Override
  public void removeChild(String id) throws IMException
  {
    int i = indexOfChild(id);
    if (i < 0) {
      throw new IMException("No child with ID \"" + id + "\" in " + getID() + ".");
    }
    m_children.remove(i);
  }

  @Override
  public void fwdChild(String id) throws IMException
  {
    int i = indexOfChild(id);
    if (i < 0 || i + 1 >= m_children.size()) {
      throw new IMException("The node \"" + id + "\" cannot be moved forward.");
    }
    // After the removal the list is one shorter, so inserting at i+1 lands after the former next
    // child, e.g. [a,b,c] moving a gives [b,a,c].
    m_children.add(i + 1, m_children.remove(i));
  }

  @Override
  public void bckChild(String id) throws IMException
  {
    int i = indexOfChild(id);
    // A result below 1 covers both a missing ID and the first child, which cannot move back.
    if (i < 1) {
      throw new IMException("The node \"" + id + "\" cannot be moved backward.");
    }
    // E.g. [a,b,c] moving c: remove at 2 gives [a,b], insert at 1 gives [a,c,b].
    m_children.add(i - 1, m_children.remove(i));
  }

  // ---------------------------------------------------------------- output

  @Override
  public String generateXML(String indent)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(indent).append('<').append(getTag()).append(props2attribs(m_properties));
    if (m_children.isEmpty()) {
      return sb.append("/>\n").toString();
    }
    sb.append(">\n");
    for (LayoutPart p : m_children) {
      // Each child is written one XML indent level deeper than this tag.
      sb.append(p.generateXML(indentXML(indent)));
    }
    return sb.append(indent).append("</").append(getTag()).append(">\n").toString();
  }

  @Override
  public String getPropertiesForm(String indent, IMSession session)
  {
    return getPropertiesForm(indent, session, getValidProps(), sortedNames(getValidProps()), null);
  }

  @Override
  protected boolean isVisible(OperatingMode mode, LayoutDataSource ds)
  {
    return partVisible(this, mode);
  }

  static boolean partVisible(LayoutPart p, OperatingMode mode)
  {
    // The XML editor shows every part so it can be edited.
    if (XMLEDITING.equals(mode)) {
      return true;
    }
    String t = p.getProperty(PARTTYPE);
    // Edit-only, view-only and print-friendly parts appear only in the operating mode of that
    // name; other types, including repeating ones, appear in every mode.
    if (TYPEEDITONLY.equals(t) || TYPEVIEWONLY.equals(t) || TYPEPRINTFRIENDLY.equals(t)) {
      return mode.equals(new OperatingMode(t));
    }
    return true;
  }

  /** Inline style and class attributes from the part's look properties. */
  static String styleAttrs(LayoutPart p, boolean cell)
  {
    StringBuilder st = new StringBuilder();
    // cell selects the inner colour and content style class used on child cells instead of the
    // part's own background and style class.
    String v = p.getProperty(cell ? INNERCOLOR : BGCOLOR);
    if (v != null) {
      st.append("background-color:").append(v).append(';');
    }
    if ((v = p.getProperty(FONTCOLOR)) != null) {
      st.append("color:").append(v).append(';');
    }
    // Values are used as given with units appended, e.g. font size 10 and bold true give
    // font-size:10pt;font-weight:bold;.
    if ((v = p.getProperty(FONTSIZE)) != null) {
      st.append("font-size:").append(v).append("pt;");
    }
    if ("true".equals(p.getProperty(FONTBOLD))) {
      st.append("font-weight:bold;");
    }
    if ("true".equals(p.getProperty(FONTITALIC))) {
      st.append("font-style:italic;");
    }
    if ((v = p.getProperty(PADDING)) != null) {
      st.append("padding:").append(v).append("px;");
    }
    if ((v = p.getProperty(HARRANGEMENT)) != null) {
      st.append("text-align:").append(v).append(';');
    }
    if ((v = p.getProperty(VARRANGEMENT)) != null) {
      // CSS has no vertical-align value center, so CENTER is written as middle.
      st.append("vertical-align:").append(CENTER.equals(v) ? "middle" : v).append(';');
    }
    StringBuilder sb = new StringBuilder();
    String cls = p.getProperty(cell ? CONTENTSTYLECLASS : STYLECLASS);
    if (cls != null) {
      sb.append(" class=\"").append(Helper.htmlEncode(cls)).append('"');
    }
    // The style attribute is left out when no look property is set.
    if (st.length() > 0) {
      sb.append(" style=\"").append(st).append('"');
    }
    return sb.toString();
  }

  /** The render key of the tree while an XML editor render runs. */
  protected String renderKey()
  {
    return getRoot().getRenderKey();
  }

  /** Wraps inner HTML in the XML-editor box with the id label and popup (XMLEDITING only). */
  static String editorBox(LayoutPart p, String ib, LayoutDataSource ds, String key, String inner)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(ib).append("<table cellspacing=0 cellpadding=2 width=\"100%\" style=\"border:")
      .append(XML_BORDER_WIDTH).append("px solid ").append(p.getXMLBorderColor()).append("\"><tr><td>\n");
    // The editor controls are placed before the rendered content inside the box, indented one
    // level.
    sb.append(p.getEditorPart(indent(ib), ds.getSession(), key));
    sb.append(inner);
    sb.append(ib).append("</td></tr></table>\n");
    return sb.toString();
  }

  /** Renders the children one under the other (or side by side for placement=horizontal). */
  protected String renderChildren(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    StringBuilder sb = new StringBuilder();
    boolean horizontal = HORIZONTAL.equals(getProperty(PLACEMENT));
    // Tableless mode puts each child in its own div; horizontal placement makes those divs
    // inline-block so they sit side by side.
    if (isTablelessMode(mode, ds)) {
      sb.append(ib).append("<div").append(styleAttrs(this, false)).append(">\n");
      for (LayoutPart p : m_children) {
        sb.append(indent(ib)).append("<div").append(styleAttrs(this, true))
          .append(horizontal ? " style=\"display:inline-block\"" : "").append(">\n");
        sb.append(p.getHtml(indent(indent(ib)), mode, ds, params));
        sb.append(indent(ib)).append("</div>\n");
      }
      return sb.append(ib).append("</div>\n").toString();
    }
    sb.append(ib).append("<table width=\"100%\"").append(tableAttrs()).append(styleAttrs(this, false)).append(">\n");
    // Horizontal placement puts all children as cells of one row; vertical gives each child its
    // own row.
    if (horizontal) {
      sb.append(ib).append("<tr>\n");
    }
    for (LayoutPart p : m_children) {
      if (!horizontal) {
        sb.append(ib).append("<tr>");
      }
      sb.append("<td").append(styleAttrs(this, true)).append(">\n");
      sb.append(p.getHtml(indent(ib), mode, ds, params));
      sb.append(ib).append("</td>");
      if (!horizontal) {
        sb.append("</tr>\n");
      }
    }
    if (horizontal) {
      sb.append("\n").append(ib).append("</tr>\n");
    }
    return sb.append(ib).append("</table>\n").toString();
  }

  protected String tableAttrs()
  {
    // Unset border, spacing and padding default to 0 in the table tag.
    return " border=" + getProperty(BORDER, "0") + " cellspacing=" + getProperty(SPACING, "0") + " cellpadding=" + getProperty(PADDING, "0");
  }

  /** Renders this container's own content (children) without the visibility test. */
  protected String renderContent(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    // Hook for subclasses; AreaGroup overrides it to render the children once per repeated record.
    return renderChildren(ib, mode, ds, params);
  }

  @Override
  public String getHtml(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    if (!isVisible(mode, ds)) {
      return "";
    }
    if (XMLEDITING.equals(mode)) {
      // In the XML editor the content is indented one level and wrapped in the editor box; other
      // modes return it bare.
      return editorBox(this, ib, ds, renderKey(), renderContent(indent(ib), mode, ds, params));
    }
    return renderContent(ib, mode, ds, params);
  }
}

/*
 * Leaf part that keeps its body as an ordered mix of raw HTML lines and macro objects, built
 * either from the layout XML or from the editor's textarea. Both paths go through addBodyLine,
 * which keeps m_body and m_macros in step: every macro sits in both, in the same order.
 * getContentText and generateXML write macros back as tags so the text can be parsed again, and
 * getHtml either runs the macros and prints the optional field value or, in the XML editor, shows
 * everything as escaped source.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Leaf with HTML text lines and macros (lines &lt;macro class="button.SaveButtonMacro" .../&gt;)
 * and optionally the value of the field named by "field".
 */
public class Element extends LayoutLeaf
{
  /**
   * A fresh map from baseProps, so adding "field" here changes only this class's schema.
   */
  static final Map<String, Object> VALIDPROPS = LayoutContainer.baseProps();
  private static final String MACRO_PACKAGE = "mellevex.layout.macro.";

  static {
    VALIDPROPS.put("field", "");
  }

  /** Text lines (String) and macros in file order. */
  private List<Object> m_body = new ArrayList<Object>();
  /**
   * Only the macros of m_body, in body order, for the check passes and getMacros.
   */
  private List<Macro> m_macros = new ArrayList<Macro>();

  public Element(LayoutPart parent)
  {
    super(parent, VALIDPROPS);
  }

  public List<Macro> getMacros()
  {
    return m_macros;
  }

  /** The table/source name for field look-ups: the repeating type, else the layout type. */
  static String sourceOf(LayoutPart p)
  {
    SourcePointer sp = p.getRepeatingType();
    // Field look-ups inside a repeating group use that group's source, so each repetition reads
    // its own record.
    return sp != null ? sp.m_stable : p.getRoot().getLayoutType();
  }

  @Override
  public void parseXML(String row, BufferedReader in) throws IMException
  {
    // A self-closed element tag has no body to read.
    if (LayoutContainer.parseAttributes(this, row, m_properties, getValidProps())) {
      return;
    }
    for (;;) {
      String line = LayoutContainer.nextLine(in);
      if (line == null) {
        throw new IMException("Unexpected end of file: missing " + Helper.htmlEncode("</element>"));
      }
      // The closing tag must be a line of exactly "</element>"; anything else is taken as body.
      if (line.equals("</element>")) {
        return;
      }
      addBodyLine(line, m_body, m_macros);
    }
  }

  private void addBodyLine(String line, List<Object> body, List<Macro> macros) throws IMException
  {
    if (line.startsWith("<!--")) {
      return;
    }
    // Lines that are not macro tags are kept verbatim and later written to the page unescaped.
    if (!line.startsWith("<macro ") && !line.startsWith("<macro/")) {
      body.add(line);
      return;
    }
    Properties attrs = new Properties();
    LayoutContainer.parseAttributes(this, line, attrs, null);
    String cls = attrs.getProperty("class");
    if (cls == null || cls.length() == 0) {
      throw new IMException("Macro without class: " + Helper.htmlEncode(line));
    }
    Macro m;
    try {
      // The class attribute is relative to the macro package, e.g. "button.SaveButtonMacro" loads
      // mellevex.layout.macro.button.SaveButtonMacro.
      Class<?> c = Class.forName(MACRO_PACKAGE + cls);
      if (!Macro.class.isAssignableFrom(c)) {
        throw new IMException("Not a macro class: " + Helper.htmlEncode(cls));
      }
      // The first declared constructor is called with this element as its only argument, so macro
      // classes must put a one-argument parent constructor first.
      m = (Macro)c.getDeclaredConstructors()[0].newInstance(this);
    } catch (ClassNotFoundException e) {
      throw new IMException("unknown macro class: " + Helper.htmlEncode(cls));
    } catch (ReflectiveOperationException | IllegalArgumentException e) {
      throw new IMException("Macro class \"" + Helper.htmlEncode(cls) + "\" could not be instantiated!");
    }
    // The macro reads its own attributes from the same tag line and is initialised before it is
    // stored.
    m.parseXML(line, null);
    m.init();
    body.add(m);
    macros.add(m);
  }

  /** The editable content text: text lines and macro tags. */
  String getContentText()
  {
    StringBuilder sb = new StringBuilder();
    for (Object o : m_body) {
      // Each macro becomes one trimmed tag line, so the text can be fed back through
      // processContentFormPart.
      sb.append(o instanceof Macro ? ((Macro)o).generateXML("").trim() : (String)o).append('\n');
    }
    return sb.toString();
  }

  /** Replaces the content from the editor's textarea; null keeps the content. */
  public void processContentFormPart(String content) throws IMException
  {
    if (content == null) {
      return;
    }
    // New lists are filled and swapped in only after every line parsed, so an exception leaves the
    // old content untouched.
    List<Object> body = new ArrayList<Object>();
    List<Macro> macros = new ArrayList<Macro>();
    BufferedReader in = new BufferedReader(new StringReader(content));
    try {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        line = line.trim();
        if (line.length() == 0) {
          continue;
        }
        // Such a line would end the element early when the saved XML is read again by parseXML.
        if (line.startsWith("</element")) {
          throw new IMException("The content must not contain " + Helper.htmlEncode("</element>") + ".");
        }
        addBodyLine(line, body, macros);
      }
    } catch (IOException e) {
      throw new IMException(e.getMessage());
    }
    m_body = body;
    m_macros = macros;
  }

  public String getContentFormPart(String indent)
  {
    // The content is HTML-encoded so tags inside it appear as text in the textarea.
    return indent + "<textarea name=\"elementContent\" rows=12 cols=60>" + Helper.htmlEncode(getContentText()) + "</textarea>\n";
  }

  @Override
  public void check() throws IMException
  {
    checkProperties();
    // Macros are checked after the element's own properties; the first failure stops the pass.
    for (Macro m : m_macros) {
      m.check();
    }
  }

  @Override
  public void checkErrorMessages() throws IMException
  {
    super.checkErrorMessages();
    for (Macro m : m_macros) {
      m.checkErrorMessages();
    }
  }

  @Override
  public void checkMandatory(Validator v)
  {
    // Only the macros take part in the mandatory check.
    for (Macro m : m_macros) {
      m.checkMandatory(v);
    }
  }

  @Override
  public LayoutPart clone(LayoutPart newParent)
    throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    Element c = new Element(newParent);
    c.m_properties.putAll(m_properties);
    for (Object o : m_body) {
      if (o instanceof Macro) {
        // Macros are cloned with the new element as parent, while text lines are shared strings.
        Macro m = (Macro)((Macro)o).clone(c);
        c.m_body.add(m);
        c.m_macros.add(m);
      } else {
        c.m_body.add(o);
      }
    }
    return c;
  }

  @Override
  public String generateXML(String indent)
  {
    StringBuilder sb = new StringBuilder(indent + "<element" + props2attribs(m_properties));
    // An empty body is written as a self-closed tag, which parseXML reads back as complete.
    if (m_body.isEmpty()) {
      return sb.append("/>\n").toString();
    }
    sb.append(">\n");
    String in2 = indentXML(indent);
    for (Object o : m_body) {
      sb.append(o instanceof Macro ? ((Macro)o).generateXML(in2) : in2 + o + "\n");
    }
    return sb.append(indent).append("</element>\n").toString();
  }

  @Override
  public String getHtml(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    if (!isVisible(mode, ds)) {
      return "";
    }
    boolean xml = XMLEDITING.equals(mode);
    StringBuilder sb = new StringBuilder();
    String in2 = indent(ib);
    sb.append(ib).append("<div").append(LayoutContainer.styleAttrs(this, false)).append(">\n");
    for (Object o : m_body) {
      if (o instanceof Macro) {
        Macro m = (Macro)o;
        // In the XML editor macros are shown as escaped source instead of running.
        if (xml) {
          sb.append(in2).append(Helper.htmlEncode(m.generateXML("").trim())).append('\n');
        } else if (m.isVisible(mode, ds)) {
          sb.append(m.getHtml(in2, mode, ds, params));
        }
      } else {
        sb.append(in2).append(o).append('\n');
      }
    }
    String field = getProperty("field");
    if (field != null) {
      if (xml) {
        // In the XML editor the field is shown only by its name in brackets.
        sb.append(in2).append("[").append(Helper.htmlEncode(field)).append("]\n");
      } else {
        FieldPointer fp = new FieldPointer(sourceOf(this), field);
        String v = ds.getValue(fp);
        // An editable field in EDITING mode gets a text input named by the data source; otherwise
        // a non-null value is printed escaped and a null value prints nothing.
        if (EDITING.equals(mode) && ds.isEditable(fp)) {
          sb.append(in2).append("<input type=text name=\"").append(Helper.htmlEncode(ds.getFormInputName(fp)))
            .append("\" value=\"").append(Helper.htmlEncode(v == null ? "" : v)).append("\">\n");
        } else if (v != null) {
          sb.append(in2).append(Helper.htmlEncode(v)).append('\n');
        }
      }
    }
    sb.append(ib).append("</div>\n");
    if (xml) {
      // Only the editor render is wrapped in the editor box with the part's controls.
      return LayoutContainer.editorBox(this, ib, ds, getRoot().getRenderKey(), sb.toString());
    }
    return sb.toString();
  }
}

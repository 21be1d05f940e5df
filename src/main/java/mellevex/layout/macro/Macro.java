/*
 * Base of the layout macros: leaf parts whose only properties are id and class, read from and
 * written back as one self-closing macro tag. parseXML fills m_properties from the tag's
 * attributes. generateXML sets a missing class attribute from the runtime class. clone rebuilds
 * the same subclass and copies the properties. Every child operation throws, and a macro is
 * visible in every mode.
 */
package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A macro inside an Element, written as one line &lt;macro class="button.SaveButtonMacro" id="save"/&gt;
 * (class relative to mellevex.layout.macro). Subclasses have one (LayoutPart) constructor.
 */
public abstract class Macro extends LayoutPart
{
  protected static final String CLASS = "class";
  private static final String PACKAGE = "mellevex.layout.macro.";
  /**
   * Shared by all macro instances as the set of valid properties passed to LayoutPart; both keys
   * map to an empty string.
   */
  protected static final Map<String, Object> MACROPROPS = new HashMap<String, Object>();

  static {
    MACROPROPS.put(ID, "");
    MACROPROPS.put(CLASS, "");
  }

  public Macro(LayoutPart parent)
  {
    super(parent, MACROPROPS);
  }

  @Override
  public void check() throws IMException
  {
    checkProperties();
  }

  @Override
  public void checkErrorMessages() throws IMException
  {
    if (m_serror != null) {
      throw new IMException(m_serror + " (in macro " + getID() + ")");
    }
  }

  @Override
  public LayoutPart clone(LayoutPart newParent)
    throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    // Relies on the first declared constructor taking the parent part; the properties are copied
    // in after construction.
    Macro c = (Macro)getClass().getDeclaredConstructors()[0].newInstance(newParent);
    c.m_properties.putAll(m_properties);
    return c;
  }

  @Override
  public List<LayoutPart> getChildren()
  {
    return EMPTYCHILDLIST;
  }

  @Override
  public void addChild(String partType, String afterID, IMRequest req) throws IMException
  {
    throw new IMException("A macro cannot have children.");
  }

  @Override
  public void removeChild(String id) throws IMException
  {
    throw new IMException("A macro has no children.");
  }

  @Override
  public void fwdChild(String id) throws IMException
  {
    throw new IMException("A macro has no children.");
  }

  @Override
  public void bckChild(String id) throws IMException
  {
    throw new IMException("A macro has no children.");
  }

  /** The class attribute: the class name relative to mellevex.layout.macro. */
  public String getMacroClass()
  {
    String n = getClass().getName();
    // An explicit class property wins. Otherwise mellevex.layout.macro.button.SaveButtonMacro
    // gives button.SaveButtonMacro, and a class outside the package keeps its full name.
    return getProperty(CLASS, n.startsWith(PACKAGE) ? n.substring(PACKAGE.length()) : n);
  }

  @Override
  public String generateXML(String indent)
  {
    if (getProperty(CLASS) == null) {
      setProperty(CLASS, getMacroClass());
    }
    return indent + "<macro" + props2attribs(m_properties) + "/>\n";
  }

  @Override
  public String getPropertiesForm(String indent, IMSession session)
  {
    return getPropertiesForm(indent, session, getValidProps(), Arrays.asList(ID, CLASS), null);
  }

  /** Reads the attributes of the one macro line; the reader is not used. */
  @Override
  public void parseXML(String row, BufferedReader in) throws IMException
  {
    String rest = row.trim();
    // Starts at 1 to skip the '<' and walks past the tag name to the first space, '/' or '>'.
    int i = 1;
    while (i < rest.length() && " />".indexOf(rest.charAt(i)) < 0) {
      i++;
    }
    rest = rest.substring(i).trim();
    // Each parseAttribute call consumes one attribute and returns the rest; running out of text
    // before '>' or '/>' means the tag is unclosed.
    while (!rest.startsWith(">") && !rest.startsWith("/>")) {
      if (rest.length() == 0) {
        throw new IMException("Malformed macro: \"" + Helper.htmlEncode(row) + "\"");
      }
      rest = parseAttribute(rest, m_properties, getValidProps());
    }
  }

  @Override
  public boolean isVisible(OperatingMode mode, LayoutDataSource dataSource)
  {
    return true;
  }
}

/*
 * Defines the base node type of a layout tree. The tree is read from an XML-like line format,
 * rendered as HTML and edited through HTML forms. At class load, static tables are built: element
 * names mapped to node classes, layout types paired with display names and sorted by name, and the
 * sub-types that may repeat within each layout type. Each node keeps its attributes in a
 * Properties object that is checked against a schema map of allowed values. Parent links let root,
 * level, background color, ID uniqueness and repeating context be found by walking upward. Editor
 * popups are collected in a shared map keyed by render type.
 */
package mellevex.layout;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public abstract class LayoutPart
{
  /**
   * Border colors for the XML editing view. The row is the node's child parity (0 or 1), so
   * siblings alternate rows; the column is its tree level modulo 5, so nesting cycles through five
   * columns.
   */
  private static String[][] BORDERS = { {"#2222FF", "#FF0000", "#00FF00", "#FF00FF", "#B0B000"}, {"#11117F", "#7F0000", "#007F00", "#7F007F", "#585800"}};
  /**
   * Indexed the same way as BORDERS by parity and level.
   */
  private static String[][] DARKBORDERS = { {"#0000FF", "#E00000", "#00E000", "#E000E0", "#A0A000"}, {"#00007F", "#700000", "#007000", "#700070", "#505000"}};
  private static String[][] LIGHTBORDERS = { {"#4444FF", "#FF2222", "#22FF22", "#FF22FF", "#B0B022"}, {"#22227F", "#7F1111", "#117F11", "#7F117F", "#585811"}};
  protected static final int XML_BORDER_WIDTH = 4;
  protected static final boolean DEBUG = false;
  protected static Syslog m_logger = new Syslog("LayoutPart", 0, IMEnvBase.getEnv("LOG_FACILITY"));
  /**
   * Shared by all trees and raised once for each ID that getID generates, so generated IDs run
   * "ID_0", "ID_1" and so on and a number is not handed out twice within one class load.
   */
  protected static int IDCOUNTER = 0;
  /**
   * Prefix on every editor form input name. processPropertiesForm ignores parameters without it
   * and strips it to get the property, e.g. "rty_bgcolor" sets "bgcolor".
   */
  protected static final String FORMPREFIX = "rty_";
  /**
   * Filled in the static block from element name to node class. getPart instantiates the class
   * reflectively, passing the parent as the only constructor argument.
   */
  private static final Map<String, Class<?>> CLASS_MAP = new HashMap();
  protected static final String STYLECLASS = "styleClass";
  protected static final String CONTENTSTYLECLASS = "contentStyleClass";
  protected static final String BGCOLOR = "bgcolor";
  protected static final String INNERCOLOR = "innercolor";
  protected static final String PADDING = "padding";
  protected static final String SPACING = "spacing";
  protected static final String HARRANGEMENT = "horizontal_arrangement";
  protected static final String VARRANGEMENT = "vertical_arrangement";
  protected static final String LEFT = "left";
  protected static final String RIGHT = "right";
  protected static final String CENTER = "center";
  protected static final String TOP = "top";
  protected static final String BOTTOM = "bottom";
  protected static final String HORIZONTAL = "horizontal";
  protected static final String VERTICAL = "vertical";
  protected static final String PLACEMENT = "placement";
  protected static final String BORDER = "border";
  protected static final String FONTSIZE = "fontsize";
  protected static final String FONTCOLOR = "fontcolor";
  protected static final String FONTBOLD = "bold";
  protected static final String FONTITALIC = "italic";
  protected static final String ID = "id";
  protected static final String LAYOUTTYPE = "layouttype";
  public static final String REPORTLAYOUT = "report";
  public static final String REPORTEDITLAYOUT = "report.Edit";
  public static final String STUDYLAYOUT = "pacsStudy";
  public static final String STUDYEDITLAYOUT = "pacsStudyEdit";
  public static final String BATCHSTUDYEDITLAYOUT = "pacsStudyEdit.Batch";
  public static final String ORDERLAYOUT = "pacsStudyEdit.Order";
  public static final String BATCHORDERLAYOUT = "pacsStudyEdit.BatchOrder";
  public static final String NOTIFYLAYOUT = "notify";
  public static final String DEVICECATLAYOUT = "devicecat";
  public static final String JOBLAYOUT = "job";
  public static final String SUBJOBLAYOUT = "subjob";
  public static final String TASKLAYOUT = "task";
  public static final String SCHPATIENTLAYOUT = "schPatient";
  public static final String SCHPATIENTCHECKINLAYOUT = "schPatient.CheckIn";
  public static final String SCHORDERLAYOUT = "schOrder";
  public static final String SCHORDERCHECKINLAYOUT = "schOrder.CheckIn";
  public static final String SCHORDERCHECKOUTLAYOUT = "schOrder.CheckOut";
  public static final String SCHORDERCANCELLAYOUT = "schOrder.Cancel";
  public static final String SCHFACILITYLAYOUT = "schFacility";
  public static final String SCHDEVICELAYOUT = "schDevice";
  public static final String SCHPROCEDURELAYOUT = "schProcedure";
  public static final String SCHINSURERLAYOUT = "schInsurer";
  public static final String SCHREFERRERLAYOUT = "schReferrer";
  public static final String SCHLOGLAYOUT = "schLog";
  public static final String SCHLOGARCHIVELAYOUT = "schLog.Archive";
  public static final String SCHICD9LAYOUT = "schICD9";
  public static final String GENERICLAYOUT = "generic";
  public static final String SCHPRINTLAYOUT = "schPrint";
  public static final String SCHDEVPROCLAYOUT = "schDevProc";
  public static final String SCHCOMBPROCLAYOUT = "schCombProc";
  /**
   * Property key compared by getDescendantByType and trimTreeUpToType.
   */
  protected static final String PARTTYPE = "parttype";
  public static final String TYPEADDENDUM = "addendum";
  public static final String TYPEEXTERNAL = "external";
  public static final String TYPENORMAL = "normal";
  public static final String TYPESTUDY = "study";
  /**
   * These scheduler sub-type names are read from the environment once at class load and used as
   * repeating sub-types in REPEATING_TYPES.
   */
  public static final String TYPEPATINSURER = IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL");
  public static final String TYPEORDERREFERRER = IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL");
  public static final String TYPEDEVPROC = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
  public static final String TYPEORDERINSURER = IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL");
  public static final String TYPECOMBPROC = IMEnvBase.getEnv("SCHEDULERCOMBPROCTBL");
  public static final String TYPEPROCINTER = IMEnvBase.getEnv("SCHEDULERINTERTBL");
  public static final String TYPEPROCICD9 = IMEnvBase.getEnv("SCHEDULERPROCEDUREICD9TBL");
  public static final String TYPEEDITONLY = "editonly";
  public static final String TYPEVIEWONLY = "viewonly";
  protected static final String TYPEPRINTFRIENDLY = "printfriendly";
  /**
   * Modes passed to getHtml and isVisible; isTablelessMode compares a mode with PRINTFRIENDLY
   * through equals.
   */
  public static final OperatingMode VIEWING = new OperatingMode("viewonly");
  public static final OperatingMode PRINTFRIENDLY = new OperatingMode("printfriendly");
  public static final OperatingMode FAXFRIENDLY = new OperatingMode("printfriendly.faxing");
  public static final OperatingMode EDITING = new OperatingMode("editonly");
  public static final OperatingMode XMLEDITING = new OperatingMode("xml editing");
  public static final OperatingMode BATCHAPPROVING = new OperatingMode("editonly.batchApproving");
  public static final OperatingMode VIEWEREDITING = new OperatingMode("editonly.viewerIntegrated");
  public static final String FIRST_LINE_PREFIX = "<?xml version=\"1.0\"";
  protected static final String HTML_INDENT = "  ";
  protected static final String XML_INDENT = "  ";
  /**
   * Attribute values of this node. setProperty removes a key instead of storing null, so every
   * stored value is a string that getID, getBGColor and checkProperties can read.
   */
  protected Properties m_properties = new Properties();
  protected static final String COLCOUNT = "colcount";
  /**
   * Shared empty child list. Because it is unmodifiable, any attempt to add to it throws
   * UnsupportedOperationException.
   */
  protected static final List<LayoutPart> EMPTYCHILDLIST = Collections.unmodifiableList(new Vector());
  /**
   * Parallel to LAYOUTTYPENAMES: index i of both lists describes the same layout type. The sort in
   * the static block moves both entries together to keep them aligned.
   */
  public static final List<String> LAYOUTTYPES;
  public static final List<String> LAYOUTTYPENAMES;
  /**
   * Maps a base layout type to the set of its variants including itself, e.g. "schOrder" to its
   * four order types.
   */
  public static final Map<String, Set<String>> SUBTYPEMAP;
  /**
   * Maps each listed layout type to the sub-types that may repeat inside it. Every listed type has
   * an entry, possibly an empty set.
   */
  protected static final Map<String, Set<String>> REPEATING_TYPES;
  /**
   * Render key to a Properties bag that collects markup across parts; see getRenderStuff and
   * getEditorPart.
   */
  protected static Map<String, Properties> RENDERMAP;
  /**
   * Schema used by checkAttribute. Each property name maps to a String of allowed characters (""
   * allows anything), a Long, Float or Boolean sample that fixes the value type, a Set or List of
   * allowed values, or a Map from layout type to a Set or List. A null schema accepts every name
   * and value.
   */
  protected final Map<String, Object> m_validProps;
  protected LayoutPart m_parent = null;
  /**
   * Set while getID is registering a generated ID. setID searches the whole tree and calls getID
   * on other nodes; if one of them is also generating an ID, its search reaches this node again,
   * and while the flag is set getID returns null here instead of recursing.
   */
  protected boolean underGetID = false;
  /**
   * Last schema failure recorded by parseAttribute. While non-null, getErrorPart renders it as a
   * warning icon next to the node.
   */
  public String m_serror = null;

  /**
   * Returns the part before the first dot: "schOrder.CheckIn" gives "schOrder", "report" stays
   * "report", and null gives null.
   */
  public static final String getShortLayoutType(String layoutType)
  {
    if (layoutType == null) {
      return null;
    }

    int dotpos = layoutType.indexOf('.');
    if (dotpos != -1) {
      return layoutType.substring(0, dotpos);
    }

    return layoutType;
  }

  protected static void DEBUG(String string)
  {
  }

  /**
   * False for a layoutType that is not in LAYOUTTYPES, because REPEATING_TYPES only has keys for
   * the listed types.
   */
  protected static final boolean isRepeatingType(String layoutType, String type) {
    Set<String> s = REPEATING_TYPES.get(layoutType);
    return s != null && s.contains(type);
  }

  /**
   * Reads the named field of the given layout type from the data source through a FieldPointer
   * built from both names.
   */
  protected static String getValue(String layoutType, String fieldName, LayoutDataSource ds) {
    return ds.getValue(new FieldPointer(layoutType, fieldName));
  }

  /**
   * Creates an empty node for one parsed row. The element name is the text after "<" up to the
   * first space, "/" or ">", whichever comes first; a row without a leading "<" is used whole as
   * the name. Null rows and rows starting with "<!--" give null. A parent is required, because
   * every non-root node needs one.
   */
  public static LayoutPart getPart(String row, LayoutPart parent)
    throws IMException
  {
    if (parent == null)
    {
      throw new RuntimeException("setting null parent is insane!!!");
    }

    String partType = row;

    if ((row == null) || (row.trim().startsWith("<!--"))) {
      return null;
    }

    if (row.trim().startsWith("<"))
    {
      // Drops the "<". found is the first space and end the first ">"; a row without ">" is
      // rejected.
      String trunkatedRow = row.substring(1).trim();
      int found = trunkatedRow.indexOf(" ");
      int end = trunkatedRow.indexOf(">");
      if (end < 0) {
        throw new IMException("Malformed XML element: \"" + Helper.htmlEncode(row) + "\"");
      }

      // With no space before ">", "/" is tried as the end, as in "<tabbar/>" giving "tabbar"; if
      // that is also absent or after ">", the name runs up to ">", as in "<element>" giving
      // "element".
      if ((found == -1) || (end < found)) {
        found = trunkatedRow.indexOf("/");

        if ((found == -1) || (end < found)) {
          found = end;
        }

      }

      if (found == -1) {
        throw new IMException("Malformed XML element: \"" + Helper.htmlEncode(row) + "\"");
      }

      partType = trunkatedRow.substring(0, found);
    }

    // The lookup is an exact, case-sensitive key match. Both "reporttable" and "layouttable" map
    // to LayoutTable.
    Class cl = CLASS_MAP.get(partType);

    if (cl == null) {
      throw new IMException("unknown class: " + partType + "<BR>" + "parent id=" + parent.getID() + "<BR>" + "row=" + Helper.htmlEncode(row));
    }
    try
    {
      // Takes whichever constructor reflection lists first and passes the parent as its single
      // argument. Every reflection failure is rethrown as an unchecked exception naming the class.
      Constructor con = cl.getDeclaredConstructors()[0];

      return (LayoutPart)con.newInstance(parent);
    } catch (InstantiationException ie) {
      throw new RuntimeException("Class \"" + cl.getName() + "\" could not be instantiated!");
    } catch (IllegalAccessException iae) {
      throw new RuntimeException("Class \"" + cl.getName() + "\" cannot be accessed!");
    } catch (IllegalArgumentException iae) {
      throw new RuntimeException("Class \"" + cl.getName() + "\" could not be instantiated!");
    } catch (InvocationTargetException ite) {
      throw new RuntimeException("Class \"" + cl.getName() + "\" seems to have a messed up constructor set!");
    }
  }

  /**
   * Returns the shared Properties for a render key and creates it on first use. getEditorPart adds
   * its popup markup to "afterPart" here, so the text builds up across parts that share the same
   * key. The check and the put hold the map's lock, so two threads get the same entry for a new key.
   */
  protected static Properties getRenderStuff(String renderKey)
  {
    synchronized (RENDERMAP) {
      if (!RENDERMAP.containsKey(renderKey)) {
        RENDERMAP.put(renderKey, new Properties());
      }
      return RENDERMAP.get(renderKey);
    }
  }

  /**
   * Returns the next non-empty line, with a trailing CR stripped, inline comments removed and
   * whitespace trimmed; returns null at end of input.
   */
  public static String readLine(BufferedReader in)
    throws IOException, IMException
  {
    DEBUG("readLine");
    String s = in.readLine();
    DEBUG("Red line: " + s);

    if (s == null) {
      return s;
    }

    if ((s != null) && (s.endsWith("\r"))) {
      s = s.substring(0, s.length() - 1);
    }

    int start = s.indexOf("<!--");
    // The loop runs only while a comment starts after column 0. A line that begins with "<!--"
    // keeps its comment, and getPart later skips that row. For example, "<a x=1> <!-- note -->"
    // becomes "<a x=1>", and "  <!-- x -->" becomes blank, so the next line is read.
    while (start > 0) {
      int end = s.indexOf("-->", start);

      // A comment must close on the line where it opens; otherwise an IMException is thrown.
      if (end < 0) {
        throw new IMException("Unclosed comment detected in line: " + s);
      }

      s = s.substring(0, start) + s.substring(end + 3, s.length());

      start = s.indexOf("<!--");
    }

    s = s.trim();

    if (s.length() == 0) {
      // A line that is blank after cleanup is skipped by recursion, one stack frame per
      // consecutive blank line.
      s = readLine(in);
    }
    return s;
  }

  /**
   * Each level adds two spaces. unIndent removes the last two characters, so calls must pair;
   * unIndent on a string shorter than two characters throws StringIndexOutOfBoundsException.
   */
  public static String indent(String s)
  {
    return s + HTML_INDENT;
  }

  public static String unIndent(String s) {
    return s.substring(0, s.length() - HTML_INDENT.length());
  }

  public static String indentXML(String s)
  {
    return s + XML_INDENT;
  }

  public static String unIndentXML(String s) {
    return s.substring(0, s.length() - XML_INDENT.length());
  }

  /**
   * Builds a string of ' name="value"' pairs in the Properties' hash iteration order.
   */
  protected static String props2attribs(Properties props)
  {
    Iterator iter = props.keySet().iterator();
    StringBuffer out = new StringBuffer();

    while (iter.hasNext()) {
      String name = (String)iter.next();
      String value = props.getProperty(name);

      // Each double quote in a value becomes a backslash plus quote, e.g. a"b is written as
      // name="a\"b". parseAttribute removes that escape when reading.
      value = Helper.replace(value, "\"", "\\\"");
      out.append(" " + name + "=\"" + value + "\"");
    }

    return out.toString();
  }

  /**
   * Debug dump: a "length=n" line, then one line per element; a null array gives "null".
   */
  protected static String array2String(Object[] t) {
    if (t == null) {
      return "null";
    }

    StringBuffer sb = new StringBuffer("length=" + t.length + "\n");

    for (int i = 0; i < t.length; i++) {
      sb.append(t[i] + "\n");
    }

    return sb.toString();
  }

  protected static String array2String(boolean[] t) {
    if (t == null) {
      return "null";
    }

    StringBuffer sb = new StringBuffer("length=" + t.length + "\n");

    for (int i = 0; i < t.length; i++) {
      sb.append(t[i] + "\n");
    }

    return sb.toString();
  }

  public Map<String, Object> getValidProps() {
    return this.m_validProps;
  }

  /**
   * Only LayoutRoot may have no parent, because getRoot, getLevel and the ID checks all walk the
   * parent chain. validProps becomes the schema used by checkAttribute and the properties form.
   */
  public LayoutPart(LayoutPart parent, Map<String, Object> validProps)
  {
    if ((parent == null) && (!(this instanceof LayoutRoot))) {
      throw new RuntimeException("Non-root LayoutPart needs to have a parent.");
    }
    setParent(parent);

    this.m_validProps = validProps;
  }

  /**
   * Walks from this node toward the root and returns the repeat type of the nearest AreaGroup that
   * has one. AreaGroups without a repeat type are passed over; null means this node is not inside
   * any repeating group.
   */
  protected final SourcePointer getRepeatingType() {
    for (LayoutPart lm = this; lm != null; lm = lm.getParent()) {
      if (lm instanceof AreaGroup) {
        SourcePointer s = ((AreaGroup)lm).getRepeatType();
        if (s != null) {
          return s;
        }
      }
    }

    return null;
  }

  /**
   * Uses the same walk as getRepeatingType and returns that group's current repeat position. It
   * returns 0 when no repeating group is found, which matches position 0 of a repeating group.
   */
  protected final int getRepeatingPointer() {
    for (LayoutPart lm = this; lm != null; lm = lm.getParent()) {
      if ((lm instanceof AreaGroup)) {
        if (((AreaGroup)lm).getRepeatType() == null)
          continue;
        return ((AreaGroup)lm).getRepeatPosition();
      }
    }

    return 0;
  }

  /**
   * 0 for even positions among the parent's children and 1 for odd ones. This node must be in its
   * parent's child list, since indexOf gives -1 otherwise and -1 % 2 is -1.
   */
  protected int getChildParity() {
    return getParent().getChildren().indexOf(this) % 2;
  }

  /**
   * Example: the child at index 1 on level 7 gets BORDERS[1][2].
   */
  protected final String getXMLBorderColor()
  {
    return BORDERS[getChildParity()][(getLevel() % 5)];
  }

  protected final String getXMLLightBorderColor() {
    return LIGHTBORDERS[getChildParity()][(getLevel() % 5)];
  }

  protected final String getXMLDarkBorderColor() {
    return DARKBORDERS[getChildParity()][(getLevel() % 5)];
  }

  protected void debug(String msg)
  {
  }

  /**
   * True only when the mode equals PRINTFRIENDLY and every ancestor also reports tableless mode. A
   * subclass that returns false therefore switches it off for its whole subtree.
   */
  protected boolean isTablelessMode(OperatingMode mode, LayoutDataSource ds)
  {
    if ((!PRINTFRIENDLY.equals(mode)) || ((this.m_parent != null) && (!this.m_parent.isTablelessMode(mode, ds))))
    {
      return false;
    }return true;
  }

  public String getProperty(String id)
  {
    return this.m_properties.getProperty(id);
  }

  public String getProperty(String id, String deflt) {
    String prop = this.m_properties.getProperty(id);

    if (prop != null) {
      return prop;
    }
    return deflt;
  }

  /**
   * Properties is a Hashtable and rejects null values, so a null value clears the property
   * instead.
   */
  public void setProperty(String name, String value)
  {
    if (value == null) {
      this.m_properties.remove(name);
    } else {
      this.m_properties.setProperty(name, value);
    }
  }

  public String getStyleClass(OperatingMode om) { return null; }

  /**
   * Looks up innercolor, then bgcolor, then the parent's result. A parent's innercolor therefore
   * wins over its own bgcolor for its children too. Returns null only when no node up the chain
   * sets either property.
   */
  public String getBGColor() {
    String bgColor = getProperty(INNERCOLOR);

    if (bgColor != null) {
      return bgColor;
    }

    bgColor = getProperty(BGCOLOR);

    if (bgColor != null) {
      return bgColor;
    }

    if (getParent() != null) {
      return this.m_parent.getBGColor();
    }

    return null;
  }

  /**
   * Returns the "id" property. If it is unset, this assigns "ID_" plus the next counter value and
   * stores it through setID, so the first call fixes the ID.
   */
  public String getID() {
    debug("getID");

    String theID = getProperty(ID);

    if (theID != null) {
      return theID;
    }

    // When underGetID is already set, this call came from inside this node's own ID registration
    // and returns null.
    if (!this.underGetID) {
      this.underGetID = true;
      theID = "ID_" + IDCOUNTER;
      IDCOUNTER += 1;
      try {
        setID(theID);
        this.underGetID = false;
        return theID;
      } catch (IMException e) {
        this.underGetID = false;
        return getID();
      }
    }
    return null;
  }

  /**
   * With goUpward false, the whole tree is searched from the root. With goUpward true, that search
   * is run for this node and for each ancestor below the root, and true is returned on the first
   * hit; started on a LayoutRoot, it returns false at once.
   */
  protected boolean isIDinUse(String id, boolean goUpward)
  {
    if (!goUpward) {
      return getRoot().getDescendant(id) != null;
    }
    for (LayoutPart lm = this; !(lm instanceof LayoutRoot); lm = lm.m_parent) {
      if (lm.isIDinUse(id, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Null clears the ID, so the next getID generates a new one. Setting the current ID again does
   * nothing. Otherwise the whole tree except this node is searched, and a clash throws IMException
   * and leaves the old ID in place.
   */
  public void setID(String id) throws IMException
  {
    debug("setID");

    if (id != null) {
      if (id.equals(getProperty(ID))) {
        return;
      }
      if (getRoot().getDescendant(id, this) != null) {
        throw new IMException("LayoutPart.setID: ID \"" + id + "\" is not unique!");
      }

      this.m_properties.setProperty(ID, id);
    } else {
      this.m_properties.remove(ID);
    }
  }

  /**
   * Uses id unchanged if it is free. Otherwise " (n)" is appended with the smallest free n from 1:
   * if "header" and "header (1)" are both taken, the result is "header (2)".
   */
  public void setPrefID(String id)
    throws IMException
  {
    if (getRoot().getDescendant(id, this) == null) {
      setID(id);
      return;
    }

    int i = 1;

    // The search skips this node, so this node's current ID never counts as a clash.
    while (getRoot().getDescendant(id + " (" + i + ")", this) != null) {
      i++;
    }

    setID(id + " (" + i + ")");
  }

  /**
   * Recurses up the parent chain. A node whose parent is null throws here unless its class
   * overrides this method.
   */
  public LayoutRoot getRoot() {
    if (this.m_parent == null) {
      throw new RuntimeException("null parent in " + getClass().getName());
    }

    return getParent().getRoot();
  }

  public LayoutPart getDescendant(String id) {
    return getDescendant(id, null);
  }

  /**
   * Depth-first, pre-order search by ID. The ignore node cannot match, but its children are still
   * searched. getID is called on each visited node, so nodes without an ID get one assigned during
   * the search. id must not be null.
   */
  public LayoutPart getDescendant(String id, LayoutPart ignore) {
    debug("getDescendant");
    if ((!equals(ignore)) && (id.equals(getID()))) {
      return this;
    }

    for (int i = 0; i < getChildren().size(); i++) {
      LayoutPart lp = getChildren().get(i).getDescendant(id, ignore);

      if (lp != null) {
        return lp;
      }
    }

    return null;
  }

  /**
   * Pre-order search for the first node whose "parttype" property equals type; type must not be
   * null.
   */
  public LayoutPart getDescendantByType(String type)
  {
    if (type.equals(getProperty(PARTTYPE))) {
      return this;
    }

    for (int i = 0; i < getChildren().size(); i++) {
      LayoutPart lp = getChildren().get(i).getDescendantByType(type);

      if (lp != null) {
        return lp;
      }
    }

    return null;
  }

  /**
   * Finds the first node of the given part type. Climbing from it to the root, removes every
   * sibling on the path at each level, leaving only the chain of ancestors above it plus its own
   * subtree. Returns false and changes nothing when no node of that type exists.
   */
  public boolean trimTreeUpToType(String type)
    throws IMException
  {
    LayoutPart lp = getDescendantByType(type);

    if (lp == null) {
      return false;
    }

    for (LayoutPart parent = lp.getParent(); parent != null; parent = parent.getParent()) {
      // The siblings are copied into a set first, so removeChild does not change the list being
      // iterated. Removal goes by ID, which may assign IDs to siblings that had none.
      Set children = new HashSet(parent.getChildren());

      children.remove(lp);

      for (Iterator iter = children.iterator(); iter.hasNext(); ) { LayoutPart removal_lm = (LayoutPart)iter.next();
        parent.removeChild(removal_lm.getID());
      }
      lp = parent;
    }

    return true;
  }

  /**
   * An Element searches only its own macros. Any other part searches its children depth-first. The
   * first ID match is returned, or null if there is none.
   */
  public Macro findMacro(String id) {
    if ((this instanceof Element)) {
      List vMacros = ((Element)this).getMacros();

      for (int i = 0; i < vMacros.size(); i++) {
        Macro m = (Macro)vMacros.get(i);

        if (id.equals(m.getID())) {
          return m;
        }
      }
    } else {
      for (int i = 0; i < getChildren().size(); i++) {
        Macro m = getChildren().get(i).findMacro(id);

        if (m != null) {
          return m;
        }
      }
    }
    return null;
  }

  public void setParent(LayoutPart parent)
  {
    this.m_parent = parent;
  }

  /**
   * 0 for a parentless node, otherwise one more than the parent, e.g. 1 for a child of the root.
   */
  public int getLevel()
  {
    if (getParent() == null) {
      return 0;
    }
    return getParent().getLevel() + 1;
  }

  /**
   * True if this node or an ancestor is an AreaGroup of the given type. The climb goes through
   * getParent() without a null check, so it must end at a match or at a class that overrides this
   * method.
   */
  public boolean isInType(String type)
  {
    debug("isInType");
    if (((this instanceof AreaGroup)) && (type.equals(((AreaGroup)this).getType())))
    {
      return true;
    }
    return getParent().isInType(type);
  }

  public abstract void check()
    throws IMException;

  public abstract void checkErrorMessages()
    throws IMException;

  /**
   * Builds a warning icon whose alt and title both read "err in id", HTML-encoded and wrapped in
   * single quotes.
   */
  protected String generateErrorPart(String id, String err)
  {
    StringBuffer sb = new StringBuffer();

    String msg = "'" + Helper.htmlEncode(err + " in " + id) + "'";

    sb.append(Button.getJsImage2(null, "/cases/art/warning", 0, 0, " alt=" + msg + " title=" + msg));

    return sb.toString();
  }

  protected String getErrorPart() {
    if (this.m_serror == null) {
      return "";
    }

    return generateErrorPart(getID(), this.m_serror);
  }

  public abstract void checkMandatory(Validator validator);

  public abstract LayoutPart clone(LayoutPart newParent)
    throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException;

  public abstract void init()
    throws IMException;

  public LayoutPart getParent()
  {
    return this.m_parent;
  }

  /**
   * Compares by identity, so an equal but distinct node does not count. The child list must not be
   * empty, because get(0) is called.
   */
  public boolean isFirstChild(LayoutPart lm) {
    List children = getChildren();

    if (children != null) {
      return lm == children.get(0);
    }
    return false;
  }

  /**
   * Compares by identity with the last child; a null or empty child list gives false.
   */
  public boolean isLastChild(LayoutPart lm) {
    List children = getChildren();

    if ((children != null) && (children.size() > 0)) {
      return lm == children.get(children.size() - 1);
    }
    return false;
  }

  public abstract List<LayoutPart> getChildren();

  public abstract void addChild(String partType, String afterID, IMRequest request)
    throws IMException;

  public abstract void removeChild(String id)
    throws IMException;

  public abstract void fwdChild(String id)
    throws IMException;

  public abstract void bckChild(String id)
    throws IMException;

  public abstract String generateXML(String indent);

  public abstract String getHtml(String level, OperatingMode mode, LayoutDataSource dataSource, String additionalParams);

  public abstract String getPropertiesForm(String indent, IMSession session);

  /**
   * Applies each request parameter starting with "rty_" to this node. For an Element, it then
   * passes the "elementContent" parameter to its content handler. Parameters are applied in the
   * request's enumeration order. Returns one message per failed setting, or an empty array if all
   * succeeded.
   */
  public String[] processPropertiesForm(HttpServletRequest req)
  {
    debug("processPropertiesForm");

    List checkErrors = new ArrayList();

    Enumeration parameterNames = req.getParameterNames();

    while (parameterNames.hasMoreElements()) {
      String formname = (String)parameterNames.nextElement();

      if (!formname.startsWith(FORMPREFIX)) {
        continue;
      }

      String formvalue = req.getParameter(formname);

      // A blank or whitespace-only field becomes null, which removes the property; a null ID
      // clears it.
      if (formvalue.trim().equals("")) {
        formvalue = null;
      }

      String property = formname.substring(FORMPREFIX.length());

      // A value that fails the schema is reported and not stored, so the previous value stays.
      if ((formvalue != null) && (!checkAttribute(property, formvalue, getValidProps())))
      {
        checkErrors.add("Setting \"" + property + "\" to \"" + formvalue + "\"" + " failed (invalid value).");
      }
      else if (ID.equals(property)) {
        try {
          setID(formvalue);
        } catch (IMException e) {
          checkErrors.add(e.getMessage());
        }
      }
      else
      {
        setProperty(property, formvalue);
      }
    }

    // For an Element, the content is processed even when property errors were collected, and its
    // own failure is added to the list.
    if ((this instanceof Element)) {
      String content = req.getParameter("elementContent");

      try {
        ((Element)this).processContentFormPart(content);
      }
      catch (IMException e) {
        checkErrors.add("Setting Element content failed: " + e.getMessage());
      }

    }

    return (String[])checkErrors.toArray(new String[0]);
  }

  /**
   * Builds the editor form. Hidden fields carry the "save" operation, this node's ID, the root's
   * layout type, the scroll offsets and any cFileName. Then comes one table row per listed
   * property, built by getFormElement from its schema entry and optional title, followed by the
   * buttons. An Element gets an extra cell with its content editor. Each nested tag pushes and
   * pops the indent in pairs.
   */
  protected String getPropertiesForm(String indentBase, IMSession session, Map<String, Object> validProps, List<String> properties, Properties titles)
  {
    StringBuffer b = new StringBuffer(512);
    Iterator iter = properties.iterator();

    b.append(indentBase + "<table border=1 cellspacing=0 cellpadding=3 class=BgShadow width=\"100%\">\n");

    indentBase = indent(indentBase);
    b.append(indentBase + "<form method=post>\n");

    indentBase = indent(indentBase);
    b.append(indentBase + "<input type=hidden name=\"cOp\" value=\"save\">\n");
    b.append(indentBase + "<input type=hidden name=\"cID\" value=\"" + Helper.htmlEncode(getID()) + "\">\n");

    b.append(indentBase + "<input type=hidden name=\"cLayoutType\" value=\"" + Helper.htmlEncode(getRoot().getLayoutType()) + "\">\n");

    // A missing or empty scroll offset defaults to "0" so the page returns to the same position
    // after saving.
    String scrollx = session.request.getParameter("scrollx");
    if ((scrollx == null) || (scrollx.length() == 0)) {
      scrollx = "0";
    }
    String scrolly = session.request.getParameter("scrolly");
    if ((scrolly == null) || (scrolly.length() == 0)) {
      scrolly = "0";
    }
    b.append(indentBase + "<input type=hidden name=\"scrollx\" value=\"" + Helper.htmlEncode(scrollx) + "\">\n");
    b.append(indentBase + "<input type=hidden name=\"scrolly\" value=\"" + Helper.htmlEncode(scrolly) + "\">\n");

    b.append(getCFileNameLine(session, indentBase));
    b.append(indentBase + "<tr>\n");

    indentBase = indent(indentBase);
    b.append(indentBase + "<td>\n");

    indentBase = indent(indentBase);
    b.append(indentBase + "<table border=1 cellspacing=0 cellpadding=3 class=BgShadow width=\"100%\">\n");

    indentBase = indent(indentBase);
    while (iter.hasNext()) {
      String name = (String)iter.next();

      // Each row gets the id "rty_<name>_tr", built the same way as the input names.
      b.append(indentBase + "<tr id=\"" + FORMPREFIX + name + "_tr\">\n");

      indentBase = indent(indentBase);

      b.append(getFormElement(indentBase, name, validProps.get(name), titles == null ? null : titles.getProperty(name)));

      indentBase = unIndent(indentBase);
      b.append(indentBase + "</tr>\n");
    }

    b.append(indentBase + "<tr>\n");

    indentBase = indent(indentBase);
    b.append(indentBase + "<td colspan=2 align=center>\n");

    indentBase = indent(indentBase);
    // Save is offered only when the root has a short XML file name and the request carries a
    // non-empty cFileName. Apply and Cancel are always shown.
    if ((getRoot().getShortXmlFileName() != null) && (session.imRequest.getVal("cFileName", "").length() > 0)) {
      b.append(indentBase + Button.getJsInputButton(session, "Save", "saveType", "save") + "&nbsp;&nbsp;&nbsp;&nbsp;\n");
    }

    b.append(indentBase + Button.getJsInputButton(session, "Apply", "saveType", "apply") + "&nbsp;&nbsp;&nbsp;&nbsp;\n");

    b.append(indentBase + Button.getJsInputButton(session, "Cancel", "saveType", "cancel") + "\n");

    indentBase = unIndent(indentBase);
    b.append(indentBase + "</td>\n");

    indentBase = unIndent(indentBase);
    b.append(indentBase + "</tr>\n");

    indentBase = unIndent(indentBase);
    b.append(indentBase + "</table>\n");

    if ((this instanceof Element)) {
      b.append(indentBase + "<td>\n");

      indentBase = indent(indentBase);
      b.append(((Element)this).getContentFormPart(indentBase));

      indentBase = unIndent(indentBase);
      b.append(indentBase + "</td>\n");
    }

    indentBase = unIndent(indentBase);
    b.append(indentBase + "</tr>\n");

    indentBase = unIndent(indentBase);
    b.append(indentBase + "</form>\n");

    indentBase = unIndent(indentBase);
    b.append(indentBase + "</table>\n");

    return b.toString();
  }

  /**
   * Renders one property as two cells: the title, falling back to the name, and an input chosen by
   * the schema entry.
   */
  protected String getFormElement(String ib, String name, Object validPropValue, String title) {
    if (title == null) {
      title = name;
    }

    // A per-layout-type entry is first narrowed to the value for the root's layout type.
    if ((validPropValue instanceof Map)) {
      validPropValue = ((Map)validPropValue).get(getRoot().getLayoutType());
    }

    debug("getFormElement");
    String value = getProperty(name);

    StringBuffer b = new StringBuffer(ib + "<td>" + title + ": " + "</td>\n");

    b.append(ib + "<td>\n");

    ib = indent(ib);

    // A Set is turned into a List so both render the same select. Its options then follow the
    // set's iteration order; a leading "------" option with an empty value stands for unset.
    if (((validPropValue instanceof Set)) && (validPropValue != null)) {
      List l = new ArrayList();
      l.addAll((Set)validPropValue);
      validPropValue = l;
    }

    if (((validPropValue instanceof List)) && (validPropValue != null)) {
      b.append(ib + "<select id=\"" + FORMPREFIX + name + "\" " + "name=\"" + FORMPREFIX + name + "\">\n");

      Iterator iter = ((List)validPropValue).iterator();
      ib = indent(ib);

      b.append(ib + "<option value=\"\"" + (value == null ? " selected" : "") + "> ------\n");

      while (iter.hasNext()) {
        String v = (String)iter.next();
        b.append(ib + "<option value=\"" + v + "\"" + (v.equals(value) ? " selected" : "") + "> " + v + "\n");
      }

      ib = unIndent(ib);
      b.append(ib + "</select>\n");

      ib = unIndent(ib);
      b.append(ib + "</td>\n");

      return b.toString();
    }if ((validPropValue instanceof Boolean))
    {
      // Only the exact string "true" counts as checked. The hidden field is written with the
      // negated value, and toggleCB is called for that field once as the page loads.
      boolean val = "true".equals(value);

      b.append(ib + "<input type=hidden name=\"" + FORMPREFIX + name + "\" " + "id=\"" + FORMPREFIX + name + "\" " + "value=\"" + (val ? "false" : "true") + "\">\n");

      b.append(ib + "<img src=\"/imadmin/art/check.gif\" id=\"" + FORMPREFIX + name + "_img\" onclick=\"toggleCB('" + FORMPREFIX + name + "')\">\n");

      b.append(ib + "<script langage=javascript>" + "toggleCB('" + FORMPREFIX + name + "');</script>\n");

      ib = unIndent(ib);
      b.append(ib + "</td>\n");

      return b.toString();
    }

    if (value == null) {
      value = "";
    }

    b.append(ib + "<input type=text id=\"" + FORMPREFIX + name + "\" " + "name=\"" + FORMPREFIX + name + "\" value=\"" + Helper.htmlEncode(value) + "\"></td>\n");

    return b.toString();
  }

  private String getAltPart(String title) {
    return " alt='" + title + "'" + " title='" + title + "'";
  }

  private static String jsString(String s) {
    String str = String.valueOf(s);
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.' || c == '(' || c == ')') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * The link calls doOper with "edit" and this node's escaped ID. Newlines are stripped from the
   * image markup so the anchor stays on one line; the delete, forward and back buttons below
   * follow the same pattern with their own operation and image.
   */
  protected String getEditButton(String ib, IMSession session) {
    return ib + "<a href=\"JavaScript:doOper('edit', '" + jsString(getID()) + "')\">" + Helper.replace(Button.getJsImage2(session, "edit", 18, 20, getAltPart("Edit this node")), "\n", "") + "</a>\n";
  }

  protected String getDeleteButton(String ib, IMSession session) {
    return ib + "<a href=\"JavaScript:doOper('delete', '" + jsString(getID()) + "')\">" + Helper.replace(Button.getJsImage2(session, "delete", 17, 20, getAltPart("Delete this node")), "\n", "") + "</a>\n";
  }

  protected String getFwdButton(String ib, IMSession session)
  {
    return ib + "<a href=\"JavaScript:doOper('fwd', '" + jsString(getID()) + "')\">" + Helper.replace(Button.getJsImage2(session, "forward", 16, 20, getAltPart("Swap this node with the next one")), "\n", "") + "</a>\n";
  }

  protected String getBckButton(String ib, IMSession session)
  {
    return ib + "<a href=\"JavaScript:doOper('bck', '" + jsString(getID()) + "')\">" + Helper.replace(Button.getJsImage2(session, "get", 16, 20, getAltPart("Swap this node with the previous one")), "\n", "") + "</a>\n";
  }

  /**
   * The anchor is empty and gets the id "<ID>_lnk"; getCollapseButtonJS emits the showCollapsed
   * call for the same ID.
   */
  protected String getCollapseButton(String ib, IMSession session)
  {
    return ib + "<a id=\"" + Helper.htmlEncode(getID()) + "_lnk\" " + "href=\"JavaScript:collapse('" + jsString(getID()) + "')\"></a>\n";
  }

  protected String getCollapseButtonJS(String ib, IMSession session)
  {
    return ib + "<script language=javaScript>showCollapsed('" + jsString(getID()) + "');</script>\n";
  }

  /**
   * addChild gets the layout type, this node's ID and false as the position, matching the "Insert
   * first node" label. The last argument is 'cInRepeating=true' when this node is inside a
   * repeating group.
   */
  protected String getNewChildButton(String ib, IMSession session)
  {
    return ib + "<a href=\"JavaScript:addChild('" + jsString(getRoot().getLayoutType()) + "', '" + jsString(getID()) + "', false, " + (getRepeatingType() != null ? "'cInRepeating=true'" : "false") + ")\">" + Helper.replace(Button.getJsImage2(session, "addElementFirst", 16, 20, getAltPart("Insert first node into this one")), "\n", "") + "</a>\n";
  }

  protected String getselectdButton(String ib, IMSession session)
  {
    return ib + "<a id=\"" + Helper.htmlEncode(getID()) + "_selLnk\" href=\"JavaScript:toggleNodeSelection('" + jsString(getID()) + "')\"" + getAltPart("toggle selection of this node") + "></a>\n" + ib + "<SCRIPT language=\"JavaScript\">" + "getImage2node(my_getelementbyid('" + jsString(getID()) + "_selLnk'), '/imadmin/art/cross', 15, 15, '');" + "</SCRIPT>\n";
  }

  /**
   * Passes the parent's ID and this node's ID as the position. The repeating context is taken from
   * the parent, because the new node becomes the parent's child.
   */
  protected String getNewSiblingButton(String ib, IMSession session)
  {
    return ib + "<a href=\"JavaScript:addChild('" + jsString(getRoot().getLayoutType()) + "', '" + jsString(this.m_parent.getID()) + "', '" + jsString(getID()) + "', " + (getParent().getRepeatingType() != null ? "'cInRepeating=true'" : "false") + ")\">" + Helper.replace(Button.getJsImage2(session, "addElementAfter", 16, 20, getAltPart("Insert new node after this one")), "\n", "") + "</a>\n";
  }

  /**
   * Carries cFileName forward as a hidden field when the request has a non-empty value; otherwise
   * returns "".
   */
  protected String getCFileNameLine(IMSession session, String ib)
  {
    String fn = session.request.getParameter("cFileName");

    if ((fn != null) && (fn.length() > 0)) {
      return ib + "<input type=hidden name=\"cFileName\" value=\"" + Helper.htmlEncode(fn) + "\">\n";
    }
    return "";
  }

  /**
   * False here, so getEditorPart offers no "insert first" button unless a subclass returns true.
   */
  protected boolean mayAddChild() {
    return false;
  }

  /**
   * Returns the inline label: any error icon, a clickable ID that toggles the popup, and a
   * selection toggle except for top-level parts. The popup div with this node's action buttons is
   * appended to the shared "afterPart" for renderType, not to the returned string.
   */
  protected String getEditorPart(String ib, IMSession session, String renderType)
  {
    StringBuffer sb = new StringBuffer(300);
    String popupID = getID() + "_popup";

    String errorPart = getErrorPart();

    if (errorPart.length() > 0) {
      sb.append(ib + errorPart + "&nbsp;\n");
    }
    sb.append(ib + "<a alt=\"" + getClass().getName() + "\" title=\"" + getClass().getName() + "\" onClick=\"togglePopup(event, '" + jsString(popupID) + "')\">\n");

    ib = indent(ib);
    sb.append(ib + Helper.htmlEncode(getID()) + "\n");

    ib = unIndent(ib);
    sb.append(ib + "</a>\n");

    if (!(getParent() instanceof LayoutRoot)) {
      sb.append(getselectdButton(ib, session));
    }

    StringBuffer afterPart = new StringBuffer();

    afterPart.append(ib + "<div class=\"popup\" id=\"" + Helper.htmlEncode(popupID) + "\">\n");

    String ib2 = indent(ib);

    // Back and forward buttons are left out under a DataSourceNester and at the matching end of
    // the sibling list. Delete and add-sibling are left out directly under the root, and
    // add-sibling also under a DataSourceNester.
    if ((!(getParent() instanceof DataSourceNester)) && 
      (!getParent().isFirstChild(this))) {
      afterPart.append(getBckButton(ib2, session));
    }

    afterPart.append(getEditButton(ib2, session));

    if (!(getParent() instanceof LayoutRoot)) {
      afterPart.append(getDeleteButton(ib2, session));
    }

    if (mayAddChild()) {
      afterPart.append(getNewChildButton(ib2, session));
    }

    if ((!(getParent() instanceof DataSourceNester)) && 
      (!(getParent() instanceof LayoutRoot))) {
      afterPart.append(getNewSiblingButton(ib2, session));
    }

    if ((!(getParent() instanceof DataSourceNester)) && 
      (!getParent().isLastChild(this))) {
      afterPart.append(getFwdButton(ib2, session));
    }

    ib2 = unIndent(ib2);
    afterPart.append(ib2 + "</div>\n");

    // Read, append and write under the map's lock, so a popup added by another thread is kept.
    synchronized (RENDERMAP) {
      Properties renderStuff = getRenderStuff(renderType);
      // "afterPart" starts as "\n" and each call appends, so it collects the popups of every part
      // rendered with the same key.
      renderStuff.setProperty("afterPart", renderStuff.getProperty("afterPart", "\n") + afterPart);
    }

    return sb.toString();
  }

  public abstract void parseXML(String row, BufferedReader in)
    throws IMException;

  protected abstract boolean isVisible(OperatingMode mode, LayoutDataSource dataSource);

  /**
   * Parses the name=value pair at the start of input, stores it in properties if valid, and
   * returns the rest of the input. For example, 'id="a \"b\"" bgcolor=red/>' stores id as 'a "b"'
   * and returns 'bgcolor=red/>'. A value that fails the schema is not stored; m_serror records it
   * and parsing continues.
   */
  public String parseAttribute(String input, Properties properties, Map<String, Object> validProperties)
    throws IMException
  {
    DEBUG("parseAttribute");

    int pos = input.indexOf("=");

    if (pos < 0) {
      throw new IMException("No valid property found in input: \"" + input + "\"");
    }

    String property = input.substring(0, pos).trim();

    // An unknown name throws with a list of valid names. "expanded" is always accepted, and a null
    // schema accepts every name.
    if ((validProperties != null) && (!validProperties.containsKey(property)) && (!"expanded".equals(property)))
    {
      String errormsg = "Invalid property found in input: \"" + input + "\"\n" + "name=" + property + "\n" + "valid names are:\n";

      Iterator iter = validProperties.keySet().iterator();

      while (iter.hasNext()) {
        errormsg = errormsg + " * " + iter.next() + "\n";
      }

      throw new IMException(errormsg);
    }
    String value = input.substring(pos + 1).trim();
    String remainder = "";

    if (value.startsWith("\"")) {
      value = value.substring(1);
      int found = value.indexOf('"');

      // A quoted value ends at the first double quote not directly preceded by a backslash. No
      // closing quote throws.
      while ((found > 0) && (value.charAt(found - 1) == '\\')) {
        found = value.indexOf('"', found + 1);
      }

      if (found < 0) {
        throw new IMException("Malformed property found in input: \"" + input + "\"");
      }

      remainder = value.substring(found + 1).trim();
      value = value.substring(0, found);
    } else {
      // An unquoted value ends at the earliest space, "/>" or unescaped ">". For "red/>" that is
      // "/>" at 3, giving "red" with "/>" remaining. At least one of these must follow the value,
      // or the substring call fails with -1.
      int end = value.indexOf(' ');
      int end2 = value.indexOf("/>");
      int end3 = value.indexOf(">");

      while ((end3 > 0) && (value.charAt(end3 - 1) == '\\')) {
        end3 = value.indexOf(">", end3 + 1);
      }

      if ((end < 0) || ((end2 > -1) && (end2 < end))) {
        end = end2;
      }
      if ((end < 0) || ((end3 > -1) && (end3 < end))) {
        end = end3;
      }
      remainder = value.substring(end).trim();
      value = value.substring(0, end);
    }

    // Each backslash-quote pair is reduced to a plain quote, undoing the escape written by
    // props2attribs.
    int index = value.indexOf("\\\"");

    while (index > -1) {
      value = value.substring(0, index) + value.substring(index + 1);

      index = value.indexOf("\\\"");
    }

    // "expanded" is stored without a schema check.
    if (("expanded".equals(property)) || (checkAttribute(property, value, validProperties))) {
      properties.setProperty(property, value);
    } else {
      Helper.DEBUG("AreaGroup.checkProperties", "value=" + value + ", valid=" + Helper.toString(validProperties));
      this.m_serror = ("Invalid value3 (" + value + ") for property (" + property + ")!");
    }

    return remainder;
  }

  /**
   * Interprets one schema entry for name, as described on m_validProps. A name absent from a
   * non-null schema is rejected. For a Long sample, "12" passes and "1.5" fails; a Float sample
   * accepts "1.5". A Boolean sample accepts only "true" or "false".
   */
  protected boolean checkAttribute(String name, String value, Map<String, Object> validProps)
  {
    DEBUG("checkAttribute");
    if (validProps == null) {
      return true;
    }
    Object expectedType = validProps.get(name);
    if (expectedType == null) {
      return false;
    }
    // A non-empty String lists the characters the value may contain.
    if ((expectedType instanceof String)) {
      if ("".equals(expectedType)) {
        return true;
      }
      return Helper.containsOnly(value, (String)expectedType);
    }
    if ((expectedType instanceof Long)) {
      try {
        Long.parseLong(value);
        return true;
      } catch (NumberFormatException nfe) {
        return false;
      }
    }if ((expectedType instanceof Float)) {
      try {
        Float.parseFloat(value);
        return true;
      } catch (NumberFormatException nfe) {
        return false;
      }
    }if ((expectedType instanceof Boolean)) {
      return ("true".equals(value)) || ("false".equals(value));
    }if ((expectedType instanceof Map))
    {
      try {
        expectedType = ((Map)expectedType).get(getRoot().getLayoutType());
      }
      catch (Throwable t) {
        return false;
      }

      if (expectedType == null) {
        return true;
      }
    }if ((expectedType instanceof Set))
      return ((Set)expectedType).contains(value);
    if ((expectedType instanceof List)) {
      return ((List)expectedType).contains(value);
    }
    throw new RuntimeException("LayoutPart.checkAttribute() : unknown scheme type: " + expectedType.getClass().getName());
  }

  /**
   * Checks each stored property against the schema, skipping "expanded", in the Properties' hash
   * order. The first failure throws, so later properties go unchecked.
   */
  public void checkProperties() throws IMException
  {
    Enumeration keys = this.m_properties.keys();

    while (keys.hasMoreElements()) {
      String name = (String)keys.nextElement();
      String value = getProperty(name);

      if (("expanded".equals(name)) || (checkAttribute(name, value, getValidProps())))
      {
        continue;
      }throw new IMException("Invalid value (" + value + ") for property " + name + " (" + Helper.toString(getValidProps()) + ").");
    }
  }

  /**
   * Returns the union of the children's results; an Element uses its macros in place of its
   * children. The cast means every macro must also be a LayoutPart.
   */
  public Set<StrictFieldPointer> getContainedAggregates()
  {
    Set v = new HashSet();
    List children = getChildren();
    if ((this instanceof Element)) {
      children = new ArrayList();
      children.addAll(((Element)this).getMacros());
    }
    for (int i = 0; i < children.size(); i++) {
      v.addAll(((LayoutPart)children.get(i)).getContainedAggregates());
    }
    return v;
  }

  /**
   * True if this node comes before lm in document order, counting an ancestor as before its
   * descendants; a node precedes itself. Both nodes must be in the tree, or a RuntimeException is
   * thrown.
   */
  public boolean preceeds(LayoutPart lm)
  {
    String id = lm.getID();

    if (getRoot().getDescendant(id) == null) {
      throw new RuntimeException("The LayoutPart with ID \"" + id + "\" cannot be found in the tree.");
    }

    if (getRoot().getDescendant(getID()) == null) {
      throw new RuntimeException("The LayoutPart with ID \"" + getID() + "\" cannot be found in the tree.");
    }

    // lm lies inside this node's subtree, so this node comes first.
    if (getDescendant(id) != null) {
      return true;
    }
    LayoutPart current = this;
    LayoutPart test = this.m_parent;

    // Climbs to the lowest ancestor that contains lm. current stays the child of that ancestor on
    // this node's branch. The climb ends at the root at the latest, since lm was found there.
    while (test.getDescendant(id) == null) {
      test = (current = test).m_parent;
    }

    // lm is an ancestor of this node, so it comes first.
    if (test == lm) {
      return false;
    }
    // Whichever branch appears first among test's children decides the result. For siblings A then
    // B, A.preceeds(B) finds A first and returns true, and B.preceeds(A) finds A's branch first
    // and returns false.
    List children = test.getChildren();

    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) == current) {
        return true;
      }
      if (((LayoutPart)children.get(i)).getDescendant(id) != null) {
        return false;
      }
    }

    throw new RuntimeException("precedence checking between " + getID() + " and " + id + " failed.");
  }

  /**
   * Registers element names, builds the layout type lists and sorts them by display name, then
   * fills REPEATING_TYPES and SUBTYPEMAP and creates RENDERMAP.
   */
  static
  {
    CLASS_MAP.put("areagroup", AreaGroup.class);
    CLASS_MAP.put("reporttable", LayoutTable.class);
    CLASS_MAP.put("layouttable", LayoutTable.class);
    CLASS_MAP.put("conditionalareagroup", ConditionalAreaGroup.class);
    CLASS_MAP.put("element", Element.class);
    CLASS_MAP.put("datasourcenester", DataSourceNester.class);
    CLASS_MAP.put("tabarea", TabArea.class);
    CLASS_MAP.put("tabbar", TabBar.class);

    LAYOUTTYPES = new ArrayList();
    LAYOUTTYPENAMES = new ArrayList();

    LAYOUTTYPES.add("generic");
    LAYOUTTYPENAMES.add("Administrative reports");
    LAYOUTTYPES.add("notify");
    LAYOUTTYPENAMES.add("Notification message");
    LAYOUTTYPES.add("pacsStudyEdit.Order");
    LAYOUTTYPENAMES.add("PACS order edit page");
    LAYOUTTYPES.add("pacsStudyEdit");
    LAYOUTTYPENAMES.add("PACS study edit page");
    // "pacsStudyEdit.BatchOrder" is listed only when DotcomConfig.getConfig().hasSchedulerAbove()
    // returns false.
    if(!DotcomConfig.getConfig().hasSchedulerAbove()) 
    {
      LAYOUTTYPES.add("pacsStudyEdit.BatchOrder");
      LAYOUTTYPENAMES.add("PACS order batch edit page");
    }
    LAYOUTTYPES.add("pacsStudyEdit.Batch");
    LAYOUTTYPENAMES.add("PACS study batch edit page");
    LAYOUTTYPES.add("pacsStudy");
    LAYOUTTYPENAMES.add("PACS study view page");
    LAYOUTTYPES.add("report");
    LAYOUTTYPENAMES.add("Report view page");
    LAYOUTTYPES.add("report.Edit");
    LAYOUTTYPENAMES.add("Report edit page");
    LAYOUTTYPES.add("schPatient");
    LAYOUTTYPENAMES.add("Scheduler's patient information page");
    LAYOUTTYPES.add("schPatient.CheckIn");
    LAYOUTTYPENAMES.add("Scheduler's patient check-in page");
    LAYOUTTYPES.add("schOrder");
    LAYOUTTYPENAMES.add("Scheduler's order information page");
    LAYOUTTYPES.add("schOrder.CheckIn");
    LAYOUTTYPENAMES.add("Scheduler's order check-in page");
    LAYOUTTYPES.add("schOrder.CheckOut");
    LAYOUTTYPENAMES.add("Scheduler's order check-out page");
    LAYOUTTYPES.add("schOrder.Cancel");
    LAYOUTTYPENAMES.add("Scheduler's order cancel page");
    LAYOUTTYPES.add("schFacility");
    LAYOUTTYPENAMES.add("Scheduler's facility page");
    LAYOUTTYPES.add("schDevice");
    LAYOUTTYPENAMES.add("Scheduler's device page");
    LAYOUTTYPES.add("schProcedure");
    LAYOUTTYPENAMES.add("Scheduler's procedure page");
    LAYOUTTYPES.add("schInsurer");
    LAYOUTTYPENAMES.add("Scheduler's insurance provider page");
    LAYOUTTYPES.add("schReferrer");
    LAYOUTTYPENAMES.add("Scheduler's referring physician page");
    LAYOUTTYPES.add("schLog");
    LAYOUTTYPENAMES.add("Scheduler's log page");
    LAYOUTTYPES.add("schPrint");
    LAYOUTTYPENAMES.add("Scheduler's print layout");
    LAYOUTTYPES.add("schICD9");
    LAYOUTTYPENAMES.add("Scheduler's IDC9 page");
    LAYOUTTYPES.add("devicecat");
    LAYOUTTYPENAMES.add("Device categories page");
    LAYOUTTYPES.add("job");
    LAYOUTTYPENAMES.add("Tasks' jobs page");
    LAYOUTTYPES.add("subjob");
    LAYOUTTYPENAMES.add("Tasks' sub-jobs page");
    LAYOUTTYPES.add("task");
    LAYOUTTYPENAMES.add("Tasks page");

    // bubble sort both lists by display name; each pass stops at the last swap position
    int i = 0;
    // The names are compared case-insensitively. A swap moves entry i+1 in front of entry i in
    // both lists at once, so the indexes stay paired. A pass with no swaps sets the bound to 0 and
    // ends the loop.
    int indicator = LAYOUTTYPES.size() - 1;

    while (indicator > 0) {
      int bound = indicator;
      indicator = 0;
      for (i = 0; i < bound; i++) {
        if (LAYOUTTYPENAMES.get(i).compareToIgnoreCase(LAYOUTTYPENAMES.get(i + 1)) <= 0)
          continue;
        indicator = i;
        LAYOUTTYPES.add(i, LAYOUTTYPES.remove(i + 1));
        LAYOUTTYPENAMES.add(i, LAYOUTTYPENAMES.remove(i + 1));
      }
    }

    // Every listed type first gets an empty set. Each get(...).add below needs its type to be in
    // LAYOUTTYPES, or get returns null.
    REPEATING_TYPES = new HashMap();

    for (i = 0; i < LAYOUTTYPES.size(); i++) {
      REPEATING_TYPES.put(LAYOUTTYPES.get(i), new HashSet());
    }

    REPEATING_TYPES.get("report").add("addendum");
    REPEATING_TYPES.get("report").add("external");
    REPEATING_TYPES.get("report.Edit").add("addendum");
    REPEATING_TYPES.get("report.Edit").add("external");
    REPEATING_TYPES.get("notify").add("study");

    // The scheduler sub-types added here are the table names read from the environment at class
    // load.
    REPEATING_TYPES.get("schPatient").add(TYPEPATINSURER);
    REPEATING_TYPES.get("schPatient.CheckIn").add(TYPEPATINSURER);
    REPEATING_TYPES.get("schOrder").add(TYPEPATINSURER);
    REPEATING_TYPES.get("schOrder.CheckIn").add(TYPEPATINSURER);
    REPEATING_TYPES.get("schOrder.CheckOut").add(TYPEPATINSURER);
    REPEATING_TYPES.get("schOrder.Cancel").add(TYPEPATINSURER);
    REPEATING_TYPES.get("schPrint").add(TYPEPATINSURER);
    REPEATING_TYPES.get("schOrder").add(TYPEORDERREFERRER);
    REPEATING_TYPES.get("schOrder.CheckIn").add(TYPEORDERREFERRER);
    REPEATING_TYPES.get("schOrder.CheckOut").add(TYPEORDERREFERRER);
    REPEATING_TYPES.get("schOrder.Cancel").add(TYPEORDERREFERRER);
    REPEATING_TYPES.get("schPrint").add(TYPEORDERREFERRER);
    REPEATING_TYPES.get("schOrder").add(TYPEORDERINSURER);
    REPEATING_TYPES.get("schOrder.CheckIn").add(TYPEORDERINSURER);
    REPEATING_TYPES.get("schOrder.CheckOut").add(TYPEORDERINSURER);
    REPEATING_TYPES.get("schOrder.Cancel").add(TYPEORDERINSURER);
    REPEATING_TYPES.get("schPrint").add(TYPEORDERINSURER);
    REPEATING_TYPES.get("schDevice").add(TYPEDEVPROC);
    REPEATING_TYPES.get("schProcedure").add(TYPEDEVPROC);
    REPEATING_TYPES.get("schProcedure").add(TYPECOMBPROC);
    REPEATING_TYPES.get("schProcedure").add(TYPEPROCINTER);
    REPEATING_TYPES.get("schProcedure").add(TYPEPROCICD9);

    // The study view page repeats the serieView and objectView names taken from DBLayoutFactory.
    REPEATING_TYPES.get("pacsStudy").add(DBLayoutFactory.serieView);
    REPEATING_TYPES.get("pacsStudy").add(DBLayoutFactory.objectView);

    // Only the two scheduler base types have variants listed; a lookup of any other type gives
    // null.
    SUBTYPEMAP = new HashMap();

    Set candidates = new HashSet();
    candidates.add("schPatient");
    candidates.add("schPatient.CheckIn");
    SUBTYPEMAP.put("schPatient", candidates);

    candidates = new HashSet();
    candidates.add("schOrder");
    candidates.add("schOrder.CheckIn");
    candidates.add("schOrder.CheckOut");
    candidates.add("schOrder.Cancel");
    SUBTYPEMAP.put("schOrder", candidates);

    // The synchronized wrapper makes each single call atomic. getRenderStuff and getEditorPart
    // still lock the map for their check-then-put and read-then-write steps.
    RENDERMAP = Collections.synchronizedMap(new HashMap());
  }
}

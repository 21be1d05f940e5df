/*
 * Holds the top of a layout tree. It reads a layout file into the tree, writes the tree back with
 * the XML declaration in front, and renders its children as HTML. The layout type given at load
 * time is kept apart from the file's layouttype attribute, which wins when set. While rendering in
 * XML-editing mode, the root publishes a per-render key that parts such as TabBar read through
 * getRenderKey to find shared render state.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Root of a layout tree: the only part without a parent. Written as &lt;layoutroot&gt;. */
public class LayoutRoot extends LayoutContainer
{
  public static final String TAG = "layoutroot";
  private static final Map<String, Object> ROOTPROPS = new HashMap<String, Object>();
  private final String m_fullType;
  private String m_path = null;
  private String m_renderKey = null;

  static {
    ROOTPROPS.put(ID, "");
    ROOTPROPS.put(LAYOUTTYPE, LAYOUTTYPES);
  }

  public LayoutRoot(String fullType)
  {
    super(null, ROOTPROPS);
    m_fullType = fullType;
  }

  /** Reads a layout file; the caller runs check(). */
  public static LayoutRoot parseFile(String path, String layoutType) throws IMException, IOException
  {
    LayoutRoot root = new LayoutRoot(layoutType);
    root.m_path = path;
    // The file is read as UTF-8. The first line must carry the declaration prefix, any following
    // lines that begin with '<!--' are skipped, and then the root tag is required.
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
      String line = readLine(in);
      if (line == null || !line.startsWith(FIRST_LINE_PREFIX)) {
        throw new IMException("The file does not start with " + Helper.htmlEncode(FIRST_LINE_PREFIX) + ": " + path);
      }
      line = readLine(in);
      while (line != null && line.startsWith("<!--")) {
        line = readLine(in);
      }
      if (line == null || !line.startsWith("<") || !TAG.equals(tagName(line))) {
        throw new IMException("The root element " + Helper.htmlEncode("<" + TAG + ">") + " is missing in " + path);
      }
      root.parseXML(line, in);
    }
    // init runs here but check() is left to the caller, and check() is where checkErrorMessages
    // raises stored errors.
    root.init();
    return root;
  }

  @Override
  protected String getTag()
  {
    return TAG;
  }

  @Override
  public void check() throws IMException
  {
    checkErrorMessages();
    super.check();
  }

  /** The layouttype attribute of the file, else the type the tree was loaded for. */
  public String getLayoutType()
  {
    return getProperty(LAYOUTTYPE, m_fullType);
  }

  public String getFullLayoutType()
  {
    return m_fullType;
  }

  public String getShortXmlFileName()
  {
    return m_path == null ? null : new File(m_path).getName();
  }

  @Override
  public LayoutRoot getRoot()
  {
    return this;
  }

  @Override
  public boolean isInType(String type)
  {
    return false;
  }

  @Override
  protected int getChildParity()
  {
    return 0;
  }

  String getRenderKey()
  {
    return m_renderKey;
  }

  @Override
  public LayoutPart clone(LayoutPart newParent)
    throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    // The constructor takes only the full type, so the path is copied by hand before copyInto
    // fills in the copy. The render key is not copied.
    LayoutRoot c = new LayoutRoot(m_fullType);
    c.m_path = m_path;
    copyInto(c);
    return c;
  }

  @Override
  public String generateXML(String indent)
  {
    return indent + FIRST_LINE_PREFIX + " encoding=\"UTF-8\"?>\n" + super.generateXML(indent);
  }

  @Override
  public String getHtml(String ib, OperatingMode mode, LayoutDataSource ds, String params)
  {
    if (!XMLEDITING.equals(mode)) {
      return renderChildren(ib, mode, ds, params);
    }
    // The key joins this object's identity hash and the rendering thread's id, e.g. "1234_7".
    // Renders of different trees or on different threads therefore look up different RENDERMAP
    // entries.
    String key = System.identityHashCode(this) + "_" + Thread.currentThread().getId();
    m_renderKey = key;
    try {
      String html = renderChildren(ib, mode, ds, params);
      return html + getRenderStuff(key).getProperty("afterPart", "");
    } finally {
      RENDERMAP.remove(key);
      m_renderKey = null;
    }
  }
}

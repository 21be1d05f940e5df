/*
 * Loads and runs a per-layout-type record validator and reports its messages. doValidation takes
 * the class name stored for the user in the type's .users file, then the "@system" entry, then a
 * Default class under CONF. It loads the class with a fresh class loader, binds the session, the
 * type and the data source, and collects errors and warnings. Warnings that the request chose to
 * ignore are kept per data source until makeLogs removes and logs them.
 */
package mellevex.layout.validator;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.scheduler.SchedulerInterface;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Base of the (uploaded) record validators of a layout type. A validator declares
 * {@code package <layoutType>;} and lives in getValidatorDir(layoutType); the one chosen per user
 * (or "@system", else the built-in default) checks a DBLayoutDataSource before it is saved.
 */
public abstract class Validator
{
  protected IMSession m_session;
  protected String m_layoutType;
  protected DBLayoutDataSource m_dataSource;
  private final List<String> m_errors = new ArrayList<String>();
  private final List<String> m_warnings = new ArrayList<String>();
  /** Warnings passed over (cIgnoreWarns) per data source, logged by makeLogs. */
  private static final Map<DBLayoutDataSource, List<String>> PASSED = Collections.synchronizedMap(new WeakHashMap<DBLayoutDataSource, List<String>>());

  /** Checks m_dataSource, calling addError/addWarning. */
  public abstract void validate();

  public void addError(String msg)
  {
    m_errors.add(msg);
  }

  public void addWarning(String msg)
  {
    m_warnings.add(msg);
  }

  /**
   * Runs the validator configured for the user (then "@system", then the built-in default).
   * None found: true. On errors (or warnings not ignored by cIgnoreWarns=true) prints the
   * #Result/#Error lines (or an HTML list unless cDisplayType=TextOnly), fills the given
   * Properties when not null, and returns false.
   */
  public static boolean doValidation(IMSession session, String layoutType, DBLayoutDataSource ds, Properties errors, Properties warnings)
  {
    Validator v;
    try {
      v = load(session, layoutType);
    } catch (Throwable e) {
      Helper.ERRORLOG("Validator", "loading the validator for " + layoutType + " failed: " + e);
      print(session, "ERROR", "Error", Collections.singletonList("The validator of " + layoutType + " could not be loaded."));
      return false;
    }
    if (v == null) {
      return true;
    }
    v.m_session = session;
    v.m_layoutType = layoutType;
    v.m_dataSource = ds;
    try {
      v.validate();
    } catch (Throwable e) {
      // A validator that throws is reported as one more error, after whatever it had already
      // added.
      v.addError("" + e);
    }
    // Messages are keyed "0", "1", ... in order. Warnings are copied even when errors decide the
    // result.
    for (int i = 0; i < v.m_errors.size() && errors != null; i++) {
      errors.setProperty("" + i, v.m_errors.get(i));
    }
    for (int i = 0; i < v.m_warnings.size() && warnings != null; i++) {
      warnings.setProperty("" + i, v.m_warnings.get(i));
    }
    if (!v.m_errors.isEmpty()) {
      print(session, "ERROR", "Error", v.m_errors);
      return false;
    }
    if (!v.m_warnings.isEmpty()) {
      // Warnings block the save unless the request carries cIgnoreWarns=true; with no request they
      // always block.
      boolean ignore = session.imRequest != null && "true".equals(session.imRequest.getVal("cIgnoreWarns"));
      if (!ignore) {
        print(session, "WARNING", "Warning", v.m_warnings);
        return false;
      }
      // Copied so that makeLogs can later log the passed-over warnings for this data source.
      PASSED.put(ds, new ArrayList<String>(v.m_warnings));
    }
    return true;
  }

  private static void print(IMSession session, String result, String key, List<String> msgs)
  {
    if (session.out == null) {
      return;
    }
    // Text form is used when there is no request or cDisplayType=TextOnly. Newlines are flattened
    // so each message stays on one #Key= line; the HTML form encodes each message instead.
    boolean text = session.imRequest == null || "TextOnly".equals(session.imRequest.getVal("cDisplayType"));
    try {
      if (text) {
        session.out.println("#Result=" + result);
        for (String m : msgs) {
          session.out.println("#" + key + "=" + m.replace('\n', ' '));
        }
      } else {
        session.out.println("<B>" + key + "(s):</B><UL>");
        for (String m : msgs) {
          session.out.println("<LI>" + Helper.htmlEncode(m));
        }
        session.out.println("</UL>");
      }
    } catch (Exception e) {
      Helper.ERRORLOG("Validator", "printing failed: " + e);
    }
  }

  private static Validator load(IMSession session, String lt) throws Exception
  {
    // An empty user entry counts as absent. A named class is used only if its .class file exists;
    // otherwise the Default is tried.
    String name = getUserValidatorName(lt, session.regID);
    if (name == null || name.length() == 0) {
      name = getUserValidatorName(lt, "@system");
    }
    if (name != null && name.length() > 0 && new File(getValidatorClassFileName(lt, name)).exists()) {
      return instantiate(getBaseValidatorDir(lt), lt + "." + name);
    }
    if (new File(getDefaultValidatorFileName(lt, false)).exists()) {
      return instantiate(IMEnvBase.getEnv("CONF") + "/Validators", lt + ".Default");
    }
    return null;
  }

  private static Validator instantiate(String root, String className) throws Exception
  {
    // A new loader per call, rooted above the package folders so names take the form
    // <layoutType>.<name>. Its parent is this class's loader, so the loaded class sees Validator.
    URLClassLoader cl = new URLClassLoader(new URL[] {new File(root).toURI().toURL()}, Validator.class.getClassLoader());
    return (Validator)cl.loadClass(className).getDeclaredConstructor().newInstance();
  }

  /** Logs the warnings that doValidation passed over (0LAC=PassWarning) for order layouts. */
  public static void makeLogs(IMSession session, DBLayoutDataSource ds, String layoutType)
  {
    List<String> passed = PASSED.remove(ds);
    // Only layout types starting with schOrder are logged, but the stored warnings are removed for
    // every type.
    if (passed == null || layoutType == null || !layoutType.startsWith("schOrder")) {
      return;
    }
    // The id from field 0ZID of the data source's table goes into each log entry, one entry per
    // passed warning.
    String id = ds.getValue(new FieldPointer(ds.getTable(), "0ZID"));
    for (String w : passed) {
      Properties logFields = new Properties();
      logFields.setProperty("0LAC", "PassWarning");
      SchedulerInterface.makeLogFieldsFromOrder(session, id, logFields, ds, w, null);
      SchedulerInterface.logIntoTable(session, logFields);
    }
  }

  public static String getBaseValidatorDir(String lt)
  {
    String dir = IMEnvBase.getEnv("VAR") + "/Validators";
    new File(dir).mkdirs();
    return dir;
  }

  public static String getValidatorDir(String lt)
  {
    // Dots become subdirectories, e.g. layout type a.b gives VAR/Validators/a/b, matching the
    // validator's package declaration.
    String dir = getBaseValidatorDir(lt) + "/" + lt.replace('.', '/');
    new File(dir).mkdirs();
    return dir;
  }

  public static String getValidatorSourceFileName(String lt, String name)
  {
    return getValidatorDir(lt) + "/" + name;
  }

  public static String getValidatorClassFileName(String lt, String name)
  {
    if (name.endsWith(".java")) {
      name = name.substring(0, name.length() - 5);
    }
    // Check.java and Check both map to Check.class.
    return getValidatorDir(lt) + "/" + (name.endsWith(".class") ? name : name + ".class");
  }

  public static String getDefaultValidatorFileName(String lt, boolean source)
  {
    return IMEnvBase.getEnv("CONF") + "/Validators/" + lt.replace('.', '/') + "/Default." + (source ? "java" : "class");
  }

  private static String usersFile(String lt)
  {
    return getBaseValidatorDir(lt) + "/" + lt + ".users";
  }

  private static IMProperties readUsers(String lt)
  {
    IMProperties p = new IMProperties();
    p.recRead(usersFile(lt));
    return p;
  }

  public static String getUserValidatorName(String lt, String user)
  {
    return user == null ? null : readUsers(lt).getProperty(user);
  }

  public static synchronized void setUserValidatorName(String lt, String user, String className)
  {
    if (user == null) {
      return;
    }
    if (className != null) {
      // Strips a .class or .java suffix at the last dot, so only the bare name is stored.
      int dot = className.lastIndexOf('.');
      if (className.endsWith(".class") || className.endsWith(".java")) {
        className = className.substring(0, dot);
      }
    }
    IMProperties p = readUsers(lt);
    if (className == null || className.length() == 0) {
      p.remove(user);
    } else {
      p.setProperty(user, className);
    }
    // Read, change and write all happen under the class lock, so concurrent setters don't
    // overwrite each other's entries.
    p.recWrite(usersFile(lt));
  }

  public static void clearUserValidatorName(String lt, String user)
  {
    setUserValidatorName(lt, user, null);
  }
}

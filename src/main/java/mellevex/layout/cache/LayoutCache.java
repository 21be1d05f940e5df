package mellevex.layout.cache;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * Where layout XML files live ($VAR/Layouts/&lt;short type&gt;) and which file is chosen per user,
 * group ("#group") or system ("@system"), stored in $VAR/Layouts/&lt;type&gt;.defaults.
 */
public class LayoutCache
{
  private static String baseDir()
  {
    return IMEnvBase.getEnv("VAR") + "/Layouts";
  }

  public static String getXmlDir(String lt)
  {
    String dir = baseDir() + "/" + LayoutPart.getShortLayoutType(lt);
    // Every call creates the directory if it is missing; a failure to create it is ignored here.
    new File(dir).mkdirs();
    return dir;
  }

  public static String getXmlFileName(String lt, String name)
  {
    return getXmlDir(lt) + "/" + name;
  }

  private static String defaultsFile(String lt)
  {
    // The defaults file is named by the full type, while XML files sit under the short type.
    return baseDir() + "/" + lt + ".defaults";
  }

  private static IMProperties read(String lt)
  {
    IMProperties p = new IMProperties();
    p.recRead(defaultsFile(lt));
    return p;
  }

  /** The stored setting for key (user id, "#group" or "@system"); "" when unset. */
  public static String getUserLayoutXmlName(String lt, String key)
  {
    // A null key is treated as unset and gives "" without reading the file.
    return key == null ? "" : read(lt).getProperty(key, "");
  }

  /** Stores the setting; null removes it. */
  public static synchronized void setUserLayoutXmlName(String lt, String key, String name)
  {
    if (key == null) {
      // A null key leaves the file untouched.
      return;
    }
    IMProperties p = read(lt);
    if (name == null) {
      p.remove(key);
    } else {
      p.setProperty(key, name);
    }
    p.recWrite(defaultsFile(lt));
  }
}

package mellevex.layout.cache;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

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
    new File(dir).mkdirs();
    return dir;
  }

  public static String getXmlFileName(String lt, String name)
  {
    return getXmlDir(lt) + "/" + name;
  }

  private static String defaultsFile(String lt)
  {
    new File(baseDir()).mkdirs();
    return baseDir() + "/" + lt + ".defaults";
  }

  private static synchronized Properties read(String lt)
  {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(defaultsFile(lt))) {
      p.load(in);
    } catch (IOException e) {
      // nothing set yet
    }
    return p;
  }

  /** The stored setting for key (user id, "#group" or "@system"); "" when unset. */
  public static String getUserLayoutXmlName(String lt, String key)
  {
    return key == null ? "" : read(lt).getProperty(key, "");
  }

  /** Stores the setting; null removes it. */
  public static synchronized void setUserLayoutXmlName(String lt, String key, String name)
  {
    if (key == null) {
      return;
    }
    Properties p = read(lt);
    if (name == null) {
      p.remove(key);
    } else {
      p.setProperty(key, name);
    }
    try (OutputStream out = new FileOutputStream(defaultsFile(lt))) {
      p.store(out, "layout per user");
    } catch (IOException e) {
      Helper.ERRORLOG("LayoutCache", "cannot write " + defaultsFile(lt) + ": " + e);
    }
  }
}

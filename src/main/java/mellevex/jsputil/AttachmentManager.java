/*
 * Stores, deletes and lists image files in one admin folder under the VAR setting. Each named
 * operation first maps the name to a file in that folder through adminFile, which refuses names
 * that could point elsewhere.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Admin images used by layouts, kept in $VAR/Attachments/admin. */
public class AttachmentManager
{
  /**
   * The folder is created on each call, and the mkdirs result is ignored, so an existing folder is
   * fine.
   */
  private static File adminDir()
  {
    File dir = new File(IMEnvBase.getEnv("VAR") + "/Attachments/admin");
    dir.mkdirs();
    return dir;
  }

  private static File adminFile(String name) throws IMException
  {
    // Refuses empty names, names with either separator and names starting with a dot, which also
    // covers "." and ".."; both "../x" and "a/b" throw.
    if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) {
      throw new IMException("Invalid attachment name: " + name);
    }
    return new File(adminDir(), name);
  }

  /** Stores srcPath as admin image name; move = take the file away, keep = do not overwrite. */
  public static void createAdmin(String name, String srcPath, boolean move, boolean keep) throws IMException
  {
    File dest = adminFile(name);
    File src = new File(srcPath);
    if (!src.isFile()) {
      throw new IMException("No such file: " + srcPath);
    }
    if (keep && dest.exists()) {
      throw new IMException("The image " + name + " already exists.");
    }
    try {
      if (move) {
        Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } else {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      throw new IMException("Storing the image " + name + " failed: " + e.getMessage());
    }
  }

  public static void deleteAdmin(String name) throws IMException
  {
    File f = adminFile(name);
    // A failed delete counts as an error only while the file still exists, so deleting a missing
    // image succeeds.
    if (!f.delete() && f.exists()) {
      throw new IMException("The image " + name + " could not be deleted.");
    }
  }

  /** Names of the admin images; never null. */
  public static String[] getAdminNames()
  {
    // list gives null if the folder can't be read; only regular files are kept.
    String[] names = adminDir().list((d, n) -> new File(d, n).isFile());
    return names == null ? new String[0] : names;
  }
}

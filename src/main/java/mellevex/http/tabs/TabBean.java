package mellevex.http.tabs;

import mellevex.imsession.IMSession;

import java.io.IOException;

/** Page-frame helpers and the licence check. */
public class TabBean
{
  /** The stylesheet of the pages. */
  public static final String STYLESHEET = "/Stylesheets/Default/style.css";

  /**
   * Whether the licence grants feature bit {@code bit}. No licence is installed here, so no
   * feature is licensed: the answer is always false.
   */
  public static boolean hasLicense(int bit) {
    // Every caller must treat each feature as unlicensed.
    return false;
  }

  /** Writes the page's stylesheet link (inside HEAD) to session.out. */
  public static void writeStyleOnly(IMSession session) throws IOException {
    // Needs a session with out set, such as one made by create. A detached session has no out.
    session.out.println("<LINK rel=\"stylesheet\" type=\"text/css\" href=\"" + STYLESHEET + "\">");
  }
}

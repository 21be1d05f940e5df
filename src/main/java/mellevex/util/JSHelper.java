package mellevex.util;

import mellevex.imsession.IMSession;

/** HTML helpers for image buttons and images (names as in {@link Button}). */
public class JSHelper {
    /** Image button name (bare name or path) with alt text. */
    public static String getJsButton(IMSession session, String name, String alt) {
        return Button.getJsButton(session, name, alt(alt));
    }

    /** Image nameOrPath with alt text. */
    public static String getJsImage(IMSession session, String nameOrPath, String alt) {
        return Button.getJsImage(session, nameOrPath, 0, 0, alt(alt));
    }

    /** A link running javascript:jsCmd (HTML-encoded by the caller) around an image button. */
    public static String getJsButtonLink(IMSession session, String jsCmd, String name, int w, int h, String alt) {
        return "<a href=\"javascript:" + jsCmd + "\">" + button(name, w, h, alt) + "</a>";
    }

    /** A link to url around an image button (0,0 = natural size). */
    public static String getJsButtonSLink(IMSession session, String url, String name, int w, int h, String alt) {
        return "<a href=\"" + Helper.htmlEncode(url) + "\">" + button(name, w, h, alt) + "</a>";
    }

    private static String button(String name, int w, int h, String alt) {
        return "<img src=\"" + Button.src(name, "/art/b/") + "\" border=\"0\""
                + (w > 0 ? " width=\"" + w + "\"" : "") + (h > 0 ? " height=\"" + h + "\"" : "") + " " + alt(alt) + ">";
    }

    private static String alt(String alt) {
        String a = Helper.htmlEncode(alt == null ? "" : alt);
        return "alt=\"" + a + "\" title=\"" + a + "\"";
    }
}

package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * A message-box button (link plus image button) and static HTML helpers for image buttons.
 * Image names without a leading "/" lie in /art/b/ (buttons) or /art/ (images); ".gif" is added
 * when the name has no extension. The session (skin/browser) may be null.
 */
public class Button {
    private final String m_href;
    private final String m_name;
    private final String m_alt;
    private final boolean m_default;

    public Button(String href, String name, String alt) {
        this(href, name, alt, false);
    }

    /** With isDefault the button takes the focus when the box is shown. */
    public Button(String href, String name, String alt, boolean isDefault) {
        m_href = href;
        m_name = name;
        m_alt = alt;
        m_default = isDefault;
    }

    /** The button's HTML: a link around the image button. */
    public String getPrintable(IMSession session) {
        return "<a href=\"" + Helper.htmlEncode(m_href) + "\"" + (m_default ? " autofocus" : "") + ">"
                + getJsButton(session, m_name, m_alt == null || m_alt.isEmpty() ? "" : " alt=\"" + Helper.htmlEncode(m_alt) + "\"")
                + "</a>";
    }

    static String src(String name, String dir) {
        String p = name.startsWith("/") ? name : dir + name;
        return p.lastIndexOf('.') > p.lastIndexOf('/') ? p : p + ".gif";
    }

    /**
     * Image button named name (e.g. Save, Cancel), extra attributes appended as given; name is the
     * alt text and the title unless extra carries them.
     */
    public static String getJsButton(IMSession session, String name, String extra) {
        String e = extra == null || extra.isEmpty() ? "" : " " + extra.trim(), n = Helper.htmlEncode(name);
        return "<img src=\"" + src(name, "/art/b/") + "\" border=\"0\"" + (e.contains(" alt=") ? "" : " alt=\"" + n + "\"")
                + (e.contains(" title=") ? "" : " title=\"" + n + "\"") + e + ">";
    }

    /** Image name of w x h pixels (0 = natural size) with extra attributes. */
    public static String getJsImage(IMSession session, String name, int w, int h, String attrs) {
        return "<img src=\"" + src(name, "/art/") + "\" border=\"0\""
                + (w > 0 ? " width=\"" + w + "\"" : "") + (h > 0 ? " height=\"" + h + "\"" : "")
                + (attrs == null || attrs.isEmpty() ? "" : " " + attrs.trim()) + ">";
    }

    /** As getJsImage, for the layout editor's node icons. */
    public static String getJsImage2(IMSession session, String name, int w, int h, String attrs) {
        return getJsImage(session, name, w, h, attrs);
    }

    /** A submit button labelled name that posts field=value. */
    public static String getJsInputButton(IMSession session, String name, String field, String value) {
        return "<button type=\"submit\" name=\"" + Helper.htmlEncode(field) + "\" value=\""
                + Helper.htmlEncode(value) + "\">" + Helper.htmlEncode(name) + "</button>";
    }
}

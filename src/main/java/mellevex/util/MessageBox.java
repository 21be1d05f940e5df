package mellevex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/** An HTML message box: title, message and a row of buttons. */
public class MessageBox {
    private final String m_title;
    private final String m_width;
    private String m_message = "";
    private final List<Button> m_buttons = new ArrayList<Button>();

    /** width is an HTML width ("50%"), or "" for the natural width. */
    public MessageBox(String title, String width) {
        m_title = title;
        m_width = width;
    }

    public void setMessage(String html) {
        m_message = html == null ? "" : html;
    }

    public void addButton(Button b) {
        m_buttons.add(b);
    }

    public void print(JspWriter out) throws IOException {
        out.print(getPrintable());
    }

    public String getPrintable() {
        StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"messageBox\" border=\"1\" cellspacing=\"0\" cellpadding=\"6\"")
          .append(m_width == null || m_width.isEmpty() ? "" : " width=\"" + m_width + "\"").append(">\n")
          .append("<tr><th>").append(Helper.htmlEncode(m_title)).append("</th></tr>\n")
          .append("<tr><td>").append(m_message).append("</td></tr>\n<tr><td align=\"center\">");
        for (Button b : m_buttons) sb.append(b.getPrintable(null)).append("&nbsp;");
        return sb.append("</td></tr>\n</table>\n").toString();
    }
}

package mellevex.imsession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import mellevex.http.IMRequest;
import mellevex.util.MultipartRequest;
import mellevex.util.Syslog;

/**
 * The state of one page request of a logged-in user. Pages make it with
 * {@link #create(HttpServletRequest, HttpServletResponse, JspWriter)}; {@code new IMSession()} is a
 * detached session without a request.
 */
public class IMSession {
    /** The logged-in user id. */
    public String regID;
    /** The client's IP address. */
    public String regIP;
    /** The session token (the same as regCookie). */
    public String _sid;
    /** The session cookie value (the same token as _sid). */
    public String regCookie;
    /** One-letter rights from ACCESSTBL ("A" = admin); never null. */
    public String regRights = "";
    /** {@code scheme://host[:port]} of this server as the client sees it, without trailing slash. */
    public String httpx_host = "";
    public String userAgent;
    /** True when the request carries ParentSession (opened from a parent server's redirect). */
    public boolean isParentSession;
    public IMRequest imRequest;
    /**
     * request, response and out are null in a detached session.
     */
    public HttpServletRequest request;
    public HttpServletResponse response;
    public JspWriter out;
    /** The request's cookies, name to value. */
    public Properties COOKIE = new Properties();
    /** Per-login variables (kept in the HTTP session). */
    public Properties sessionVariables = new Properties();
    /** Per-login objects (kept in the HTTP session). */
    public Map<Object, Object> sessionStuff = new HashMap<Object, Object>();
    /**
     * Parsed on first use by getMpRequest.
     */
    private MultipartRequest m_mpRequest;

    public IMSession() {
    }

    /** The session of a page request: user from the container login, rights from ACCESSTBL. */
    @SuppressWarnings("unchecked")
    public static IMSession create(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
        IMSession s = new IMSession();
        s.request = request;
        s.response = response;
        s.out = out;
        // This is null when the container did no login; regRights then stays "".
        s.regID = request.getRemoteUser();
        s.regIP = request.getRemoteAddr();
        s.userAgent = request.getHeader("User-Agent");
        String host = request.getServerName();
        // A bare IPv6 literal gets brackets so that httpx_host forms a valid URL.
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
        int port = request.getServerPort();
        String scheme = request.getScheme();
        boolean dfltPort = port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        s.httpx_host = scheme + "://" + host + (dfltPort ? "" : ":" + port);
        // Creates an HTTP session if there is none.
        HttpSession hs = request.getSession(true);
        // Locking the HTTP session makes concurrent requests of one login reuse the same token,
        // variables and objects instead of each creating its own.
        synchronized (hs) {
            // the container renews the id at each BASIC login; the first id stays the session token
            Object sid = hs.getAttribute("mellevex.sid");
            if (!(sid instanceof String)) hs.setAttribute("mellevex.sid", sid = hs.getId());
            s._sid = (String) sid;
            s.regCookie = s._sid;
            Object v = hs.getAttribute("mellevex.sessionVariables");
            // The stored Properties object is shared, so changes persist across the requests of
            // one login. A value of another type is replaced.
            if (!(v instanceof Properties)) hs.setAttribute("mellevex.sessionVariables", v = new Properties());
            s.sessionVariables = (Properties) v;
            Object st = hs.getAttribute("mellevex.sessionStuff");
            if (!(st instanceof Map)) hs.setAttribute("mellevex.sessionStuff", st = new HashMap<Object, Object>());
            s.sessionStuff = (Map<Object, Object>) st;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            // With duplicate cookie names, the last one wins.
            for (Cookie c : cookies) s.COOKIE.setProperty(c.getName(), c.getValue());
        }
        // Any value counts, including an empty one.
        s.isParentSession = request.getParameter("ParentSession") != null;
        if (s.regID != null) {
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                    "select RIGHTS from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?")) {
                ps.setString(1, s.regID);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // A null RIGHTS value or a missing row leaves rights as "".
                        s.regRights = rs.getString("RIGHTS") == null ? "" : rs.getString("RIGHTS");
                    }
                }
            } catch (Exception e) {
                // On a database failure the page continues with no rights.
                Syslog.debugLog("IMSession.create", "cannot read the rights of " + s.regID + ": " + e);
            }
        }
        // Built last, because it reads regID as the default list owner.
        s.imRequest = new IMRequest(s, true);
        return s;
    }

    /** The id of the client workstation: the cClientID parameter, else the client's IP address. */
    public String getClientID() {
        String id = imRequest == null ? null : imRequest.getVal("cClientID");
        // May be null for a detached session without regIP.
        return id != null ? id : regIP;
    }

    /** The request's parameters (multipart or plain), parsed once; never null. */
    public MultipartRequest getMpRequest() {
        if (m_mpRequest == null) m_mpRequest = new MultipartRequest(request);
        return m_mpRequest;
    }

    /** The user whose profile applies (regID), or null. */
    public String getProfileUser() {
        return regID;
    }

    /** True if regRights holds any letter of rights. */
    public boolean hasRight(String rights) {
        // Null on either side, or empty rights, gives false.
        if (regRights == null || rights == null) return false;
        for (int i = 0; i < rights.length(); i++) {
            if (regRights.indexOf(rights.charAt(i)) >= 0) return true;
        }
        return false;
    }

    /** True only for Netscape 4 ("Mozilla/4" without "compatible"). */
    public boolean isNetscape() {
        // The "compatible" test excludes browsers whose user agent also begins with "Mozilla/4".
        return userAgent != null && userAgent.startsWith("Mozilla/4") && userAgent.indexOf("compatible") < 0;
    }

    /** Whether the client is a registered viewer workstation; no viewer registration exists here. */
    public boolean isRegisteredViewer() {
        return false;
    }
}

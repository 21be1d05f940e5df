package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * Per-session defaults of the worklist pages.
 */
public class Defs {

    final IMSession m_is;

    /**
     * getFilterUser reads the session on each call, so later profile changes are seen.
     */
    public Defs(IMSession is, Object unused) {
        m_is = is;
    }

    /** The user whose worklist filters apply: the profile user, else the logged-in user. */
    public String getFilterUser() {
        String u = m_is.getProfileUser();
        return u != null ? u : m_is.regID;
    }
}

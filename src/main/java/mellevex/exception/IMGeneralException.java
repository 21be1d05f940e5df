/*
 * Holds the message-box fields as final values read through the getters. The four-argument
 * constructor delegates to the five-argument one with a null session.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;

/** A message-box error: HTML message, section page, box title and the URL of its button. */
public class IMGeneralException extends IMMessageBoxException {
    private final String m_sectionPage;
    private final String m_title;
    private final String m_backUrl;

    public IMGeneralException(String msgHtml, String sectionPage, String title, String backUrl) {
        this(null, msgHtml, sectionPage, title, backUrl);
    }

    /**
     * The session is not stored. nextUrl becomes the value returned by getBackUrl.
     */
    public IMGeneralException(IMSession session, String msgHtml, String sectionPage, String title, String nextUrl) {
        super(msgHtml);
        m_sectionPage = sectionPage;
        m_title = title;
        m_backUrl = nextUrl;
    }

    public String getSectionPage() { return m_sectionPage; }
    public String getTitle() { return m_title; }
    public String getBackUrl() { return m_backUrl; }
}

package mellevex.exception;

/** An error that the error page renders as a message box. */
public abstract class IMMessageBoxException extends IMException {
    /**
     * msgHtml is the exception message, so getMessage() returns the HTML as given.
     */
    protected IMMessageBoxException(String msgHtml) {
        super(msgHtml);
    }

    /** Area (page) the error belongs to, e.g. "cases/index.jsp". */
    public abstract String getSectionPage();

    /** Title of the box. */
    public abstract String getTitle();

    /** Target of the box's button. */
    public abstract String getBackUrl();
}

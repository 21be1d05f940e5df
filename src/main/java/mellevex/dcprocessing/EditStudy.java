package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Syslog;

import java.util.HashMap;
import java.util.Properties;

/**
 * Edits the fields of one study (DB row and DICOM data).
 */
public class EditStudy {

    /** SOFT keeps the old values recoverable, HARD ("Shred") overwrites them. */
    public enum EditMode { SOFT, HARD }

    final String m_uid;
    final Syslog m_logger;
    final EditMode m_mode;
    Properties m_newValues;

    public EditStudy(String uid, Object unused, Syslog logger, EditMode mode) {
        m_uid = uid;
        m_logger = logger;
        m_mode = mode;
    }

    /** Takes the new colid values from values; returns the study's previous values. */
    public Properties parseRequest(IMSession is, Object unused, Properties logStuff, HashMap values) throws IMException {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * Saves the new values; returns them, or null on failure with errors holding IMLock=FAILED
     * (the session's lock is not held) or Exception=&lt;text&gt;.
     */
    public Properties edit(Properties prev, Properties errors, IMSession is, Object unused) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Writes the edit to the operations log. */
    public void log(Properties newValues, boolean unused, String user, String host) {
        throw new UnsupportedOperationException("not yet");
    }
}

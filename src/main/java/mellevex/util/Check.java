package mellevex.util;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

/**
 * Access check for a study to open: a key given must be the study key of this session; without a
 * key the study must be in the user's access list. Rights: V opens studies, T transcribes, R edits
 * reports, A (admin) all of them.
 */
public class Check {
    private final String m_study;
    private final String m_key;

    /** key may be null. */
    public Check(String study, String key) {
        m_study = study;
        m_key = key;
    }

    public String getStudy() { return m_study; }
    public String getKey() { return m_key; }

    /** null if the session may open the study, else the error text. */
    public String hasAccess(IMSession is, WorklistResult wr) {
        if (m_study == null || m_study.isEmpty()) return "No study given.";
        if (m_key != null)
            return is != null && m_key.equals(IMKey.genStudyKey(m_study, is._sid)) ? null
                : "The key of the study " + m_study + " is not valid.";
        if (wr != null && wr.isInAccessList(m_study)) return null;
        return "You have no access to the study " + m_study + ".";
    }

    /** null if the user may open studies in this mode, else an error message. */
    public static String checkRights(IMSession is, boolean transcribeOnly, boolean editReportOnly) {
        if (is == null || is.regID == null || is.regID.isEmpty()) return "You are not logged in.";
        if (transcribeOnly && !is.hasRight("TA")) return "You have no right to transcribe reports.";
        if (editReportOnly && !is.hasRight("RA")) return "You have no right to edit reports.";
        if (!is.hasRight("VTRA")) return "You have no right to open studies.";
        return null;
    }
}

/*
 * Applies an IMLock action to a study on this server and builds a result line from it, then hands
 * that line to Dotcom.traverse together with this class and its call arguments. doAndCall starts
 * the run with no context and an empty origin, using the values fixed at construction.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.util.IMLock;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;

/**
 * Runs an IMLock action on a study on every device that holds it: per device a DEVICE=/OWNERD=
 * token followed by its IMLock...=value tokens. The session holds the lock id made from its session id.
 */
public class LockStudyTraversal {

    final String m_uid, m_action, m_sessionId, m_user;
    final boolean m_isSystem;

    public LockStudyTraversal(String uid, String action, String sessionId, boolean isSystem, String user) {
        m_uid = uid;
        m_action = action;
        m_sessionId = sessionId;
        m_isSystem = isSystem;
        m_user = user;
    }

    public String doAndCall(IMSession is) throws IOException, SQLException, IMException {
        // The session argument is not used; the stored fields are passed on, with isSystem boxed.
        return rmiTraverse(null, "", m_uid, m_action, m_sessionId, Boolean.valueOf(m_isSystem), m_user);
    }

    public static String rmiTraverse(RMISubstitute.RMIContext ctx, String from, String uid, String action,
            String sessionId, Boolean isSystem, String user) throws IOException, SQLException, IMException {
        String head = Dotcom.holderLine(uid);
        StringBuilder local = new StringBuilder();
        // When holderLine gives null, no lock is tried here and null is passed as the local
        // result.
        if (head != null) {
            IMSession is = new IMSession();
            is._sid = sessionId;
            is.regID = user;
            is.sessionVariables = new Properties();
            // The lock id is a name-based UUID of the session id, so the same session id always
            // yields the same IMLockID. A null session id is hashed as "null".
            is.sessionVariables.setProperty("IMLockID", UUID.nameUUIDFromBytes(String.valueOf(sessionId).getBytes()).toString());
            Properties result = new Properties();
            IMLock.lockStudy(is, uid, action, result);
            local.append(head);
            // Only IMLock-prefixed keys are kept, and runs of whitespace become "_" so each value
            // stays one token. For example "in use" becomes "in_use".
            for (String k : result.stringPropertyNames())
                if (k.startsWith("IMLock")) local.append(' ').append(k).append('=').append(result.getProperty(k).replaceAll("\\s+", "_"));
        }
        // The array repeats the parameters after ctx and from, in order. The last argument is a
        // line template with one %s.
        return Dotcom.traverse(ctx, from, LockStudyTraversal.class,
                new Object[] {uid, action, sessionId, isSystem, user}, local.length() == 0 ? null : local.toString(),
                "DEVICE=%s IMLock=FAILED IMLockError=unreachable");
    }
}

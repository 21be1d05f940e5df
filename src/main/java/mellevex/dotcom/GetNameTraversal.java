package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Asks every device which of them hold a study: tokens DEVICE=&lt;id&gt;, and OWNERD=&lt;id&gt; for the owner.
 */
public class GetNameTraversal {

    final String m_uid;

    public GetNameTraversal(String uid) {
        m_uid = uid;
    }

    public String doAndCall(IMSession is) throws IOException, SQLException, IMException {
        // An empty from means no neighbour is skipped.
        return rmiTraverse(null, "", m_uid);
    }

    /** One step of the walk: this device's answer plus those of the neighbours except from. */
    public static String rmiTraverse(RMISubstitute.RMIContext ctx, String from, String uid) throws SQLException, IMException {
        // failed is null, so a failing device is simply missing from the list.
        return Dotcom.traverse(ctx, from, GetNameTraversal.class, new Object[] {uid}, Dotcom.holderLine(uid), null);
    }
}

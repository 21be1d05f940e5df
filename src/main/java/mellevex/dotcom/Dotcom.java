package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Study ownership across devices, and the walk of the device tree that the traversals share.
 */
public class Dotcom {

    /**
     * The neighbour device to forward a study's changes to, or null when this device is the study's
     * owner (or no owner is recorded). The session and the flag are not used.
     */
    public static String getProxyID(IMSession is, String uid, boolean unused) throws IMException {
        String owner = getOwner(uid);
        // Null tells the caller to handle the study locally.
        if (owner == null || owner.equals(DotcomConfig.selfId())) return null;
        String server = DotcomConfig.getConfig().getServerNameTowards(owner);
        // A known owner without a route is an error rather than a local edit.
        if (server == null) throw new IMException("No route toward owner device " + owner + " of study " + uid);
        return server;
    }

    /** The study's StoreState OwnerDevice, or null when none is recorded. */
    static String getOwner(String uid) throws IMException {
        StoreState st = new StoreState(uid);
        st.load();
        String owner = st.getAttribute("OwnerDevice", "NULL");
        // The "NULL" default and a blank value both mean no recorded owner.
        return "NULL".equals(owner) || owner.trim().isEmpty() ? null : owner.trim();
    }

    /** This device's id as the traversals print it. */
    static String selfName() {
        String id = DotcomConfig.selfId();
        return id == null ? "local" : id;
    }

    /**
     * "OWNERD=&lt;self&gt;" when this device holds the study (a STUDYTBL row) and owns it (no other owner
     * recorded), "DEVICE=&lt;self&gt;" when it only holds it, null when it does not hold it.
     */
    static String holderLine(String uid) throws SQLException, IMException {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
            st.setString(1, uid);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) return null;
            }
        }
        String owner = getOwner(uid);
        // A study with no recorded owner counts as owned by the holder.
        boolean own = owner == null || owner.equals(DotcomConfig.selfId());
        return (own ? "OWNERD=" : "DEVICE=") + selfName();
    }

    /**
     * Joins the local answer with the answers of the same static method
     * rmiTraverse(RMIContext, String from, args...) on every neighbour except the one the call came
     * from (null arguments are sent as ""). A neighbour that fails is logged and, when failed is not
     * null, answers String.format(failed, its id) instead.
     */
    public static String traverse(RMISubstitute.RMIContext ctx, String from, Class<?> c, Object[] args, String local, String failed) {
        StringBuilder sb = new StringBuilder(local == null ? "" : local);
        String self = DotcomConfig.selfId();
        // Without a self id there are no neighbours, so only the local answer is returned.
        if (self == null) return sb.toString();
        Object[] params = new Object[args.length + 1];
        // The receiver gets this id as its from and does not ask back. In the tree that stops the
        // walk from looping.
        params[0] = self;
        for (int i = 0; i < args.length; i++) params[i + 1] = args[i] == null ? "" : args[i];
        for (String n : DotcomConfig.getConfig().getNeighbours()) {
            if (n.equals(from)) continue;
            Object answer;
            try {
                // Each neighbour gets its own copy of the device list, so what one call adds does
                // not reach the next.
                RMISubstitute.RMIContext copy = null;
                if (ctx != null) {
                    copy = new RMISubstitute.RMIContext();
                    copy.m_lDevices.addAll(ctx.m_lDevices);
                }
                answer = RMISubstitute.invokeThere(copy, n, c, "rmiTraverse", params);
            } catch (IOException | SQLException | IMException | ClassNotFoundException | RuntimeException e) {
                Helper.ERRORLOG("Dotcom.traverse", c.getName() + " to " + n + " failed: " + Helper.throwable2String(e));
                // With failed null, a failing neighbour adds nothing.
                answer = failed == null ? null : String.format(failed, n);
            }
            // Empty answers are dropped, and newlines go only between parts.
            if (answer != null && !answer.toString().isEmpty()) sb.append(sb.length() == 0 ? "" : "\n").append(answer);
        }
        return sb.toString();
    }
}

package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * Study edit locks. A study's lock lives on the device that owns the study (where its edits are
 * saved), in the file {@code $VAR/locks/<DirHash of the study>} (IMLockID, IMLockUser); on other
 * devices the action is forwarded there by RMI. A session's lock is the one whose id it holds.
 * Actions: IsLocked (OK = a lock other than the session's own is held), Break (take the lock, breaking
 * any other; a session that holds a lock id takes it under that id), Unlock (release the session's own
 * lock; FAILED for another's). The result gets IMLock=OK|FAILED, the lock's IMLockID and
 * IMLockUser when known, and IMLockError when the owner could not be reached.
 */
public class IMLock {

    private static File lockFile(String study) {
        return new File(IMEnvBase.getEnv("VAR") + "/locks/" + DirHash.getHashed(study));
    }

    /** The study's lock on this device: IMLockID, IMLockUser; empty when it is not locked. */
    public static synchronized Properties getLock(String study) throws IOException {
        Properties cur = new Properties();
        File f = lockFile(study);
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) { cur.load(in); }
        }
        return cur;
    }

    /** Performs the action where the study's lock lives; returns the lock id (Break: the new one), or null. */
    public static String lockStudy(IMSession is, String study, String action, Properties result) throws IOException {
        String user = is == null || is.regID == null ? "" : is.regID, mine = getLockIDFromIS(is, study);
        Properties r = rmiLockStudy(null, user, study, action, mine == null ? "" : mine);
        result.putAll(r);
        return r.getProperty("IMLockID");
    }

    /** lockStudy's remote leg: the user, and the lock id held ("" for none), travel as text. */
    public static Properties rmiLockStudy(RMISubstitute.RMIContext ctx, String user, String study, String action, String mine)
            throws IOException {
        try {
            String via = Dotcom.getProxyID(null, study, false);
            if (via != null)
                return (Properties)RMISubstitute.invokeThere(ctx, via, IMLock.class, "rmiLockStudy", new Object[] {user, study, action, mine});
        } catch (IMException | SQLException | ClassNotFoundException e) {
            Properties r = new Properties();
            r.setProperty("IMLock", "FAILED");
            r.setProperty("IMLockError", String.valueOf(e.getMessage()));
            return r;
        }
        return lockHere(user, study, action, mine.isEmpty() ? null : mine);
    }

    static synchronized Properties lockHere(String user, String study, String action, String mine) throws IOException {
        File f = lockFile(study);
        Properties cur = getLock(study), result = new Properties();
        String id = cur.getProperty("IMLockID");
        boolean ok = false;
        if ("IsLocked".equals(action)) {
            ok = id != null && !id.equals(mine);
        } else if ("Break".equals(action)) {
            cur.setProperty("IMLockID", mine != null ? mine : UUID.randomUUID().toString());
            cur.setProperty("IMLockUser", user);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { cur.store(out, null); }
            ok = true;
        } else if ("Unlock".equals(action)) {
            ok = id == null || id.equals(mine);
            if (ok && id != null) f.delete();
        }
        result.putAll(cur);
        result.setProperty("IMLock", ok ? "OK" : "FAILED");
        return result;
    }

    /** The lock id this session holds for the study: from the cLocks context values, else sessionVariables.IMLockID. */
    public static String getLockIDFromIS(IMSession is, String study) {
        if (is == null) return null;
        String[] locks = is.imRequest == null ? null : is.imRequest.getVals("cLocks");
        if (locks != null) {
            for (String l : locks) {
                java.util.List<String> p = Helper.decomposeEncodedList(l);
                if (p != null && p.size() == 2 && p.get(0).equals(study)) return p.get(1);
            }
        }
        return is.sessionVariables == null ? null : is.sessionVariables.getProperty("IMLockID");
    }
}

package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * Study edit locks of this device, one file {@code $VAR/locks/<DirHash of the study>} (IMLockID,
 * IMLockUser). Actions: IsLocked (OK = a lock other than the session's own is held), Break (take the
 * lock, breaking any other), Unlock (release it unless another session's lock replaced the
 * session's). The result gets IMLock=OK|FAILED plus the lock's IMLockID and IMLockUser when known.
 * The other devices holding a study are locked through LockStudyTraversal.
 */
public class IMLock {

    private static File lockFile(String study) {
        return new File(IMEnvBase.getEnv("VAR") + "/locks/" + DirHash.getHashed(study));
    }

    /** The current lock of the study: IMLockID, IMLockUser; empty when it is not locked. */
    public static synchronized Properties getLock(String study) throws IOException {
        Properties cur = new Properties();
        File f = lockFile(study);
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) { cur.load(in); }
        }
        return cur;
    }

    /** Performs the action; returns the lock id (Break: the new one), or null. */
    public static synchronized String lockStudy(IMSession is, String study, String action, Properties result) throws IOException {
        File f = lockFile(study);
        Properties cur = getLock(study);
        String id = cur.getProperty("IMLockID"), mine = getLockIDFromIS(is, study);
        boolean ok = false;
        if ("IsLocked".equals(action)) {
            ok = id != null && !id.equals(mine);
        } else if ("Break".equals(action)) {
            cur.setProperty("IMLockID", id = UUID.randomUUID().toString());
            cur.setProperty("IMLockUser", is == null || is.regID == null ? "" : is.regID);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { cur.store(out, null); }
            ok = true;
        } else if ("Unlock".equals(action)) {
            ok = id == null || mine == null || mine.equals(id);
            if (ok && id != null) f.delete();
        }
        result.setProperty("IMLock", ok ? "OK" : "FAILED");
        for (String k : cur.stringPropertyNames()) result.setProperty(k, cur.getProperty(k));
        return id;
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

package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import mellevex.imsession.IMSession;

/**
 * Study edit locks, one file {@code $VAR/locks/<DirHash of the study>} (IMLockID, IMLockUser).
 * Actions: IsLocked (OK = someone holds a lock), Break (take the lock, breaking others), Unlock.
 * The result gets IMLock=OK|FAILED plus the lock's IMLockID and IMLockUser when known.
 */
public class IMLock {

    private static File lockFile(String study) {
        return new File(mellevex.imsession.IMEnvBase.getEnv("VAR") + "/locks/" + DirHash.getHashed(study));
    }

    /** Performs the action; returns the lock id (Break: the new one), or null. */
    public static synchronized String lockStudy(IMSession is, String study, String action, Properties result) throws IOException {
        File f = lockFile(study);
        Properties cur = new Properties();
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) { cur.load(in); }
        }
        String id = cur.getProperty("IMLockID");
        boolean ok;
        if ("IsLocked".equals(action)) {
            ok = id != null;
        } else if ("Break".equals(action)) {
            id = UUID.randomUUID().toString();
            cur.setProperty("IMLockID", id);
            cur.setProperty("IMLockUser", is == null || is.regID == null ? "" : is.regID);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { cur.store(out, null); }
            ok = true;
        } else if ("Unlock".equals(action)) {
            String mine = getLockIDFromIS(is, study);
            ok = id == null || mine == null || mine.equals(id);
            if (ok && id != null) f.delete();
        } else {
            ok = false;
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

package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Multi-site helpers: who may call this device, and keeping files in step on all devices.
 */
public class DotcomToolbox {

    /**
     * Accepts a caller whose address is the host of a device of the tree (a TARGETTBL row of TYPE 'C'
     * or 'P'): returns that device's id; null refuses the call.
     */
    public static String checkIPAddress(String ip, IMSession unused) {
        // A null address is refused.
        if (ip == null) return null;
        try {
            // For a literal address getByName does no lookup; for a host name it resolves the
            // name.
            InetAddress addr = InetAddress.getByName(ip);
            try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                    "select ID, HOST from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE in ('C','P')");
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String host = rs.getString("HOST");
                    if (host == null) continue;
                    host = host.trim();
                    // Exactly one colon means host:port, e.g. "host:104" becomes "host". Two or
                    // more colons (an IPv6 literal) are kept whole.
                    if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':'))
                        host = host.substring(0, host.indexOf(':'));
                    try {
                        // Every address of the host is compared, so a device with several
                        // addresses matches on any of them.
                        for (InetAddress a : InetAddress.getAllByName(host))
                            if (a.equals(addr)) return rs.getString("ID");
                    } catch (IOException e) {
                        // An unresolvable host skips only its own row.
                        Helper.DEBUG("DotcomToolbox", "cannot resolve " + host);
                    }
                }
            }
        } catch (Throwable e) {
            // Any other failure, e.g. no database, refuses the call.
            Helper.ERRORLOG("DotcomToolbox.checkIPAddress", Helper.throwable2String(e));
        }
        return null;
    }

    /**
     * Copies the file's presence and content to every other device of the tree. Only files under the
     * installation folder are sent, by their path relative to it.
     */
    public static void proliferateFile(String absPath) throws IOException, IMException {
        String rel = relativePath(absPath);
        if (rel == null) {
            Helper.DEBUG("DotcomToolbox", "not proliferated (outside the installation): " + absPath);
            return;
        }
        File f = new File(absPath);
        // A missing file is sent as absent with empty content, and receivers then delete their
        // copy.
        byte[] content = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        // Sends rel rather than absPath. Each receiver prepends its own INSTALL.
        Dotcom.traverse(null, "", DotcomToolbox.class, new Object[] {rel, Boolean.valueOf(f.isFile()), content}, null, null);
    }

    /** The receiving step of proliferateFile: writes (or deletes) the file here and passes it on. */
    public static String rmiTraverse(RMISubstitute.RMIContext ctx, String from, String rel, Boolean exists, byte[] content)
            throws IOException {
        // Absolute paths and any text containing "..", even "a..b", are refused.
        if (rel.startsWith("/") || rel.contains("..")) throw new IOException("Refused path " + rel);
        File f = new File(IMEnvBase.getEnv("INSTALL") + "/" + rel);
        if (exists.booleanValue()) {
            // Missing parent folders are created before writing.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), content);
        } else {
            Files.deleteIfExists(f.toPath());
        }
        // Passes the same arguments on only after the local write. A failed write throws first, so
        // the walk stops at this device.
        return Dotcom.traverse(ctx, from, DotcomToolbox.class, new Object[] {rel, exists, content}, null, null);
    }

    static String relativePath(String absPath) throws IOException {
        // Canonical paths resolve links and ".." before the prefix test. The trailing separator
        // stops a sibling such as INSTALL2 from matching, and INSTALL itself gives null.
        String base = new File(IMEnvBase.getEnv("INSTALL")).getCanonicalPath() + File.separator;
        String p = new File(absPath).getCanonicalPath();
        return p.startsWith(base) ? p.substring(base.length()) : null;
    }
}

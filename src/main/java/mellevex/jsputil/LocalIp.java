package mellevex.jsputil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import mellevex.imsession.IMEnvBase;

/**
 * Matches a client address against a local-IP list: one exact address or network
 * {@code a.b.c.d/nn} a line; lines starting with "#" are headers. Only literal addresses count.
 */
public class LocalIp {

    /** True if clientIp matches an entry of cfgText (the content of {@code <id>_localIPs.cfg}; null = false). */
    public static boolean isLocalCore(String clientIp, String cfgText) {
        if (clientIp == null || cfgText == null) return false;
        // Host names are not resolved, so a client given by name never matches.
        byte[] ip = literal(clientIp.trim());
        if (ip == null) return false;
        for (String l : cfgText.split("\n")) {
            l = l.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            int slash = l.indexOf('/');
            // An IPv4 entry only compares with an IPv4 client (4 bytes), and an IPv6 entry only
            // with an IPv6 client (16 bytes).
            byte[] net = literal(slash < 0 ? l : l.substring(0, slash).trim());
            if (net == null || net.length != ip.length) continue;
            // Without a prefix the whole address must match, e.g. all 32 bits for IPv4.
            int bits = net.length * 8;
            try {
                if (slash >= 0) bits = Integer.parseInt(l.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                // A prefix that is not a number skips only this line.
                continue;
            }
            if (sameNet(ip, net, bits)) return true;
        }
        return false;
    }

    /** True if the client is on this server's local network ({@code $CONF/localIPs.cfg}, same format). */
    public static boolean isLocal(String clientIp) {
        try {
            File f = new File(IMEnvBase.getEnv("CONF"), "localIPs.cfg");
            // A missing file or a read error means not local.
            return f.isFile() && isLocalCore(clientIp, new String(Files.readAllBytes(f.toPath())));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean sameNet(byte[] a, byte[] b, int bits) {
        for (int i = 0; i < a.length * 8 && i < bits; i++) {
            // This is the mask of bit i within its byte, most significant first: i = 9 gives 0x40
            // in byte 1.
            int m = 0x80 >> (i % 8);
            if ((a[i / 8] & m) != (b[i / 8] & m)) return false;
        }
        return true;
    }

    private static byte[] literal(String s) {
        // Only digits and dots, or hex digits with colons (brackets and % allowed), pass.
        // getByName is therefore only given literal-looking text.
        if (!s.matches("[0-9.]+") && !(s.contains(":") && s.matches("[0-9a-fA-F:.%\\[\\]]+"))) return null;
        try {
            return InetAddress.getByName(s).getAddress();
        } catch (Exception e) {
            return null;
        }
    }
}

package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hashed sub-path of an id: {@code <h1h2>/<h3h4>/<id>} where h are the first hex digits of the
 * MD5 of the id (UTF-8). stubs/bin/refcount computes the same path.
 */
public class DirHash {
    public static String getHashed(String id) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
            return String.format("%02x/%02x/", d[0] & 0xff, d[1] & 0xff) + id;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

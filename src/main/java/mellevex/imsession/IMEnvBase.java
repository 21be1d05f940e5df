package mellevex.imsession;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings: one KEY=VALUE file, named by the system property {@code mellevex.settings} or the
 * environment variable MELLEVEX_SETTINGS, else the classpath resource /mellevex.properties.
 * {@code ${x}} in a value expands to the system property x (else the environment variable x, else "").
 * Works without a servlet context and never calls Helper.
 */
public class IMEnvBase {
    /**
     * Loaded once on first use and never reloaded.
     */
    private static Map<String, String> s_settings;

    /** The expanded value of key, or null when the settings have no such key. */
    public static String getEnv(String key) {
        String v = key == null ? null : settings().get(key);
        // Expansion happens on every read, so later changes to system properties take effect.
        return v == null ? null : expand(v);
    }

    /**
     * Only one thread loads. A failed or missing file still stores the map, possibly empty, so
     * there is no retry.
     */
    private static synchronized Map<String, String> settings() {
        if (s_settings == null) {
            Map<String, String> m = new HashMap<String, String>();
            String path = System.getProperty("mellevex.settings");
            // The system property wins over the environment variable.
            if (path == null || path.isEmpty()) path = System.getenv("MELLEVEX_SETTINGS");
            InputStream in = null;
            try {
                in = (path != null && !path.isEmpty()) ? new FileInputStream(path)
                        : IMEnvBase.class.getResourceAsStream("/mellevex.properties");
                if (in != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String l; (l = r.readLine()) != null; ) {
                        l = l.trim();
                        int eq = l.indexOf('=');
                        // Comment lines and lines without a key are skipped. The value may contain
                        // '=', and a later duplicate key overrides an earlier one.
                        if (l.startsWith("#") || eq <= 0) continue;
                        m.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
                    }
                } else {
                    System.err.println("IMEnvBase: no settings file found");
                }
            } catch (Exception e) {
                System.err.println("IMEnvBase: cannot read settings " + path + ": " + e);
            } finally {
                try { if (in != null) in.close(); } catch (Exception e) { }
            }
            s_settings = m;
        }
        return s_settings;
    }

    private static String expand(String v) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int i; (i = v.indexOf("${", pos)) >= 0; ) {
            int e = v.indexOf('}', i + 2);
            // An unterminated "${" stays literal together with the rest of the value.
            if (e < 0) break;
            String name = v.substring(i + 2, e);
            String x = System.getProperty(name);
            if (x == null) x = System.getenv(name);
            // With A=/opt, "${A}/x" gives "/opt/x"; with A unset it gives "/x". Substituted text
            // is not expanded again.
            sb.append(v, pos, i).append(x == null ? "" : x);
            pos = e + 1;
        }
        return sb.append(v.substring(pos)).toString();
    }
}

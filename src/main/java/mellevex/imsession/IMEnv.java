package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import mellevex.util.IMProperties;

/** Settings plus the database connection and config-file look-ups. */
public class IMEnv extends IMEnvBase {
    /** The GUI config file (IMProperties format; keys RadiologistGroups, TranscriptionistGroups). */
    public static final String GUI_CONF = getEnv("CONF") + "/gui.cfg";

    /**
     * One connection shared by all callers; getDB's lock guards replacing it.
     */
    private static Connection s_db;

    /** The one long-lived autocommit connection (DB_URL, DB_USER, DB_PASSWORD); reopened when no longer valid. */
    public static synchronized Connection getDB() throws SQLException {
        // Waits at most 5 s for the check. A closed or broken connection is replaced before it is
        // returned.
        if (s_db == null || !s_db.isValid(5)) {
            s_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
            s_db.setAutoCommit(true);
        }
        return s_db;
    }

    /** The value of key in the config file (IMProperties format), or dflt. */
    public static String getConfigProperty(String file, String key, String dflt) {
        IMProperties p = new IMProperties();
        // The file is read again on every call; nothing is cached.
        p.recRead(file);
        return p.getProperty(key, dflt);
    }

    /** The value of key in the config file, or null. */
    public static String getConfigProperty(String file, String key) {
        return getConfigProperty(file, key, null);
    }

    /** The value of key in the first of the files that has it, or null. */
    public static String getConfigProperty(String[] files, String key) {
        if (files == null) return null;
        // Earlier files take precedence. A file without the key, or one that cannot be read, moves
        // on to the next.
        for (String f : files) {
            String v = getConfigProperty(f, key, null);
            if (v != null) return v;
        }
        return null;
    }
}

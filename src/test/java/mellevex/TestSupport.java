package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

/** Shared test set-up: the schema loaded into the MariaDB `test` database, files under the installation folder. */
public class TestSupport {
	private static boolean s_loaded = false;

	/** Loads src/main/resources/sql/schema.sql once per JVM. */
	public static synchronized void loadSchema() throws Exception {
		// The flag is set only after a load succeeds, so a failed load is tried again on the next
		// call.
		if (s_loaded) return;
		loadSchema(IMEnv.getDB());
		s_loaded = true;
	}

	/** Loads src/main/resources/sql/schema.sql into the database of a connection. */
	public static void loadSchema(Connection db) throws Exception {
		try (InputStream in = TestSupport.class.getResourceAsStream("/sql/schema.sql")) {
			// Whole "--" comment lines are removed first, so a ";" inside a comment cannot end a
			// statement. Statements are then split at a ";" that ends a line. A ";" in the middle
			// of a line does not split.
			String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			sql(db, sql.split(";\\s*\\n"));
		}
	}

	/** Runs statements on the test database. */
	public static void sql(String... stmts) throws Exception {
		sql(IMEnv.getDB(), stmts);
	}

	/** Runs the non-blank statements on a database. */
	public static void sql(Connection db, String... stmts) throws Exception {
		try (Statement st = db.createStatement()) {
			// Skips the blank pieces, such as the one after the last ";" or a stripped comment.
			for (String s : stmts) if (s.trim().length() > 0) st.execute(s);
		}
	}

	/** A path under the directory named by a settings key, its parent directories created. */
	public static File file(String key, String rel) {
		File f = new File(IMEnvBase.getEnv(key), rel);
		f.getParentFile().mkdirs();
		return f;
	}
}

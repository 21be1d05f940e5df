package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

/** Shared test set-up: the schema loaded into the MariaDB `test` database, files under the installation folder. */
public class TestSupport {
	private static boolean s_loaded = false;

	/** Loads src/main/resources/sql/schema.sql once per JVM. */
	public static synchronized void loadSchema() throws Exception {
		if (s_loaded) return;
		try (InputStream in = TestSupport.class.getResourceAsStream("/sql/schema.sql")) {
			String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			try (Statement st = IMEnv.getDB().createStatement()) {
				for (String stmt : sql.split(";\\s*\\n")) {
					if (stmt.trim().length() > 0) st.execute(stmt);
				}
			}
		}
		s_loaded = true;
	}

	/** Runs statements on the test database. */
	public static void sql(String... stmts) throws Exception {
		try (Statement st = IMEnv.getDB().createStatement()) {
			for (String s : stmts) st.execute(s);
		}
	}

	/** A path under the directory named by a settings key, its parent directories created. */
	public static File file(String key, String rel) {
		File f = new File(IMEnvBase.getEnv(key), rel);
		f.getParentFile().mkdirs();
		return f;
	}
}

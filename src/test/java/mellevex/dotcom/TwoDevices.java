package mellevex.dotcom;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.util.StoreState;

/**
 * The integration tests' two devices, each its own Jetty of the webapp: A (the parent, at jetty.http.port,
 * whose installation folder and database this test process shares) and its child B (the second Jetty that
 * the pom starts, with its own port, installation folder and database: device.b.port, .install, .db).
 */
public class TwoDevices {
	public static final String HOST_A = "127.0.0.1:" + System.getProperty("jetty.http.port");
	public static final String HOST_B = "127.0.0.1:" + System.getProperty("device.b.port");
	private static Connection s_dbB;

	public static void setUp() throws Exception {
		TestSupport.loadSchema();
		// A lists B as type 'C' and B lists A as type 'P'. Each side's Dctarget rows are replaced
		// entirely.
		TestSupport.sql("delete from Dctarget", "insert into Dctarget (ID, HOST, TYPE) values ('B','" + HOST_B + "','C')");
		sqlB("delete from Dctarget", "insert into Dctarget (ID, HOST, TYPE) values ('A','" + HOST_A + "','P')");
		config("");
	}

	public static void tearDown() throws Exception {
		// Only study UIDs starting "1.2.9." are removed, which is the prefix study() gives.
		String[] rows = {"delete from Dcstudy where STYIUID like '1.2.9.%'", "delete from Dcobject where STYIUID like '1.2.9.%'"};
		TestSupport.sql(rows);
		sqlB(rows);
		TestSupport.sql("delete from Dctarget where ID='B'");
		sqlB("delete from Dctarget where ID='A'");
		// The config files are deleted so that tests run later see neither device configured.
		TestSupport.file("CONF", "dotcom.cfg").delete();
		fileB("CONF", "dotcom.cfg").delete();
	}

	/** Writes dotcom.cfg on both devices: the tree of A and its child B, then the further lines. */
	public static void config(String more) throws Exception {
		// Both files hold the same tree and differ only in Self.
		Files.write(TestSupport.file("CONF", "dotcom.cfg").toPath(), ("Self=A\nA.Parent=\nB.Parent=A\n" + more).getBytes());
		Files.write(fileB("CONF", "dotcom.cfg").toPath(), ("Self=B\nA.Parent=\nB.Parent=A\n" + more).getBytes());
	}

	/** Device B's database (its schema loaded on first use). */
	public static synchronized Connection dbB() throws Exception {
		if (s_dbB == null) {
			String url = IMEnvBase.getEnv("DB_URL"), name = System.getProperty("device.b.db");
			// The database is created through A's connection, so A's database user needs that
			// right.
			TestSupport.sql("create database if not exists " + name);
			s_dbB = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + name, IMEnvBase.getEnv("DB_USER"),
					IMEnvBase.getEnv("DB_PASSWORD"));
			TestSupport.loadSchema(s_dbB);
		}
		return s_dbB;
	}

	/** Runs statements on device B's database. */
	public static void sqlB(String... stmts) throws Exception {
		TestSupport.sql(dbB(), stmts);
	}

	/** A path in device B's installation folder, as TestSupport.file gives it in A's. */
	public static File fileB(String key, String rel) {
		File f = new File(onB(IMEnvBase.getEnv(key)), rel);
		f.getParentFile().mkdirs();
		return f;
	}

	/** The path in B's installation folder of a path in A's. */
	static String onB(String path) {
		// String.replace changes every occurrence. A path outside mellevex.install comes back
		// unchanged.
		return path.replace(System.getProperty("mellevex.install"), System.getProperty("device.b.install"));
	}

	/**
	 * A new study owned by A, with n objects (the first one a report) and the given store state lines, the same on
	 * both devices.
	 */
	public static String study(int n, String state) throws Exception {
		// nanoTime keeps UIDs distinct between calls. The "1.2.9." prefix is what tearDown
		// removes.
		String uid = "1.2.9." + System.nanoTime();
		StringBuilder sql = new StringBuilder("insert into Dcobject (SOPIUID, STYIUID, SOPCLUID, FNAME) values ");
		for (int i = 0; i < n; i++) {
			// Object i gets SOPIUID uid.i, and only object 0 has the report class. The long FNAME
			// makes a large answer; RMISubstituteIT needs over 32 KiB from 400 objects.
			sql.append(i == 0 ? "" : ",").append("('").append(uid).append('.').append(i).append("','").append(uid)
					.append("','").append(i == 0 ? IMEnvBase.getEnv("PBREPORT_SOPCLASS") : "1.2.840.10008.5.1.4.1.1.7")
					.append("','series/with/a/rather/long/path/to/make/the/answer/large/object").append(i).append(".dcm')");
		}
		// With n == 0 the second statement is "", which sql skips.
		String[] rows = {"insert into Dcstudy (STYIUID, PNAME, STAT) values ('" + uid + "', 'Doe^John', 3)", n > 0 ? sql.toString() : ""};
		TestSupport.sql(rows);
		sqlB(rows);
		// The same store state file is written on A and, through onB, on B. It always starts with
		// OwnerDevice=A.
		for (String path : new String[] {StoreState.getFileName(uid), onB(StoreState.getFileName(uid))}) {
			File f = new File(path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), ("OwnerDevice=A\n" + state).getBytes());
		}
		return uid;
	}
}

package mellevex.dotcom;

import java.io.File;
import java.nio.file.Files;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.util.StoreState;

/**
 * The integration tests' two devices on the one running Jetty: A (the parent, this test process) and
 * B (its child); both Dctarget rows point to 127.0.0.1 at HTTP_PORT, and "Self=A B" lets the server
 * answer as B when a call addresses B.
 */
public class TwoDevices {

	public static void setUp() throws Exception {
		TestSupport.loadSchema();
		TestSupport.sql("delete from Dctarget",
				"insert into Dctarget (ID, HOST, TYPE) values ('A','127.0.0.1','P'), ('B','127.0.0.1','C')");
		Files.write(TestSupport.file("CONF", "dotcom.cfg").toPath(), "Self=A B\nB.Parent=A\n".getBytes());
		new File(IMEnvBase.getEnv("TMP")).mkdirs();
	}

	public static void tearDown() throws Exception {
		TestSupport.sql("delete from Dctarget where ID in ('A','B')", "delete from Dcstudy where STYIUID like '1.2.9.%'",
				"delete from Dcobject where STYIUID like '1.2.9.%'");
		TestSupport.file("CONF", "dotcom.cfg").delete();
	}

	/** A new study owned by A, with n objects (the first one a report) and the given store state lines. */
	public static String study(int n, String state) throws Exception {
		String uid = "1.2.9." + System.nanoTime();
		TestSupport.sql("insert into Dcstudy (STYIUID, PNAME, STAT) values ('" + uid + "', 'Doe^John', 3)");
		StringBuilder sql = new StringBuilder("insert into Dcobject (SOPIUID, STYIUID, SOPCLUID, FNAME) values ");
		for (int i = 0; i < n; i++) {
			sql.append(i == 0 ? "" : ",").append("('").append(uid).append('.').append(i).append("','").append(uid)
					.append("','").append(i == 0 ? IMEnvBase.getEnv("PBREPORT_SOPCLASS") : "1.2.840.10008.5.1.4.1.1.7")
					.append("','series/with/a/rather/long/path/to/make/the/answer/large/object").append(i).append(".dcm')");
		}
		if (n > 0) TestSupport.sql(sql.toString());
		File f = new File(StoreState.getFileName(uid));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("OwnerDevice=A\n" + state).getBytes());
		return uid;
	}
}

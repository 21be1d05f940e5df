/*
 * Runs the scheduler's start-up upkeep twice against the loaded schema and checks that it is
 * idempotent. The table holds exactly one blocking procedure, every test device ends up with one
 * blocking device-procedure row that points at it, and repeating the start-up adds no rows.
 */
package mellevex.scheduler;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.imsession.IMEnv;

import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start-up upkeep of the blocking procedure (SchedulerInterface's static block; no page). */
public class SchedulerStartupTest {

	/**
	 * The schema is loaded once for the class, before the scheduler class is first touched by a
	 * test.
	 */
	@BeforeClass
	public static void schema() throws Exception {
		TestSupport.loadSchema();
	}

	/**
	 * Returns the first column of the first row as text, or null when the query yields no row, so
	 * a missing record shows up as a failed assertNotNull.
	 */
	static String one(String sql) throws Exception {
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Repeats the three start-up steps in the order the static block is expected to run them: make
	 * the procedure, repair existing device links, then add the missing links.
	 */
	static void start() {
		SchedulerInterface.createBlockingProcedure();
		SchedulerInterface.fixDevProcBlocking();
		SchedulerInterface.createBlockingDevProcRecordWhereNeeded();
	}

	@Test
	public void blockingProcedureAndDevprocsOnceEach() throws Exception {
		// Calling any static method initializes SchedulerInterface and runs its static block, so
		// the blocking procedure can be looked up on the next line.
		SchedulerInterface.getAdminVersion();
		String blocking = one("SELECT PROCEDUREID FROM Schprocedure WHERE PROCBLOCKING='yes' AND PROCNAME='Blocking'");
		assertNotNull(blocking);
		// Device 9191 starts with no device-procedure row and 9192 with a non-blocking one. This
		// exercises both the repair path and the create path.
		TestSupport.sql("DELETE FROM Schdevproc WHERE DEVICEID IN (9191, 9192)", "DELETE FROM Schdevice WHERE DEVICEID IN (9191, 9192)",
				"INSERT INTO Schdevice (DEVICEID, DEVICENAME) VALUES (9191, 'MR'), (9192, 'US')",
				"INSERT INTO Schdevproc (DEVICEID, PROCEDUREID, DEVPROCBLOCKING) VALUES (9192, " + blocking + ", 'no')");
		// The second pass proves idempotence: it must neither add a second blocking procedure nor
		// duplicate the rows the first pass made.
		for (int i = 0; i < 2; i++) {
			start();
			assertEquals("1", one("SELECT COUNT(*) FROM Schprocedure WHERE PROCBLOCKING='yes'"));
			// With a blocking procedure id of 7, the expected text is "9191 7,9192 7", rows
			// ordered by device id.
			assertEquals("9191 " + blocking + ",9192 " + blocking, one("SELECT GROUP_CONCAT(CONCAT(DEVICEID, ' ', PROCEDUREID) ORDER BY DEVICEID) "
					+ "FROM Schdevproc WHERE DEVICEID IN (9191, 9192) AND DEVPROCBLOCKING='yes'"));
			// Two rows in total means the 'no' row of 9192 was turned to 'yes' in place rather
			// than joined by a new one.
			assertEquals("2", one("SELECT COUNT(*) FROM Schdevproc WHERE DEVICEID IN (9191, 9192)"));
		}
	}
}

/*
 * Runs the static helpers of SchedulerInterface against the database using a fixture of one
 * device, procedure, device-procedure link and order, all with ids in the 92xx range. The checks
 * cover request values copied into a record, the change-log text, change reasons, the admin
 * version, the count of scheduled orders, device and procedure look-ups, the back-URL context,
 * date arithmetic and the scan version file. Single values are read through
 * SchedulerStartupTest.one.
 */
package mellevex.scheduler;

import static mellevex.scheduler.SchedulerStartupTest.one;
import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.http.IMRequest;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The helpers SchedulerInterface offers the order, device and procedure pages of the larger program. */
public class SchedulerHelpersTest {
	/**
	 * These statements run before the inserts, so rows left by an aborted run cannot collide with
	 * the fixed ids, and again after the class. The Schdevproc delete must run before the
	 * Schdevice delete because its subquery finds the devices, including the 'Helper PET' device
	 * whose id the database assigns, through Schdevice rows.
	 */
	static final String[] CLEAN = { "DELETE FROM Schorder WHERE ORDERID=9201", "DELETE FROM Schlog WHERE LOGORDERID IN ('9201', '9202', '9203', '9204')",
			"DELETE FROM Schdevproc WHERE DEVPROCID=9203 OR DEVICEID IN (SELECT DEVICEID FROM Schdevice WHERE DEVICEID=9201 OR DEVICENAME='Helper PET')",
			"DELETE FROM Schdevice WHERE DEVICEID=9201 OR DEVICENAME='Helper PET'", "DELETE FROM Schprocedure WHERE PROCEDUREID=9202" };

	@BeforeClass
	public static void fixture() throws Exception {
		TestSupport.loadSchema();
		TestSupport.sql(CLEAN);
		// The devproc duration is stored as the string '004500', which getDevProcTime returns
		// unchanged.
		TestSupport.sql("INSERT INTO Schdevice (DEVICEID, DEVICENAME) VALUES (9201, 'MR2')",
				"INSERT INTO Schprocedure (PROCEDUREID, PROCNAME) VALUES (9202, 'Helper MR')",
				"INSERT INTO Schdevproc (DEVPROCID, DEVICEID, PROCEDUREID, DURATION) VALUES (9203, 9201, 9202, '004500')",
				"INSERT INTO Schorder (ORDERID, PROCEDUREID, DEVPROCID, ACCESSION, CHANGEREASON) VALUES (9201, 9202, 9203, 'A9201', 'Old')");
	}

	@AfterClass
	public static void clean() throws Exception {
		TestSupport.sql(CLEAN);
	}

	/**
	 * Points at one Schorder field, by colid, of the record with the given id.
	 */
	static FieldInstancePointer fip(String colid, String id) {
		return new FieldInstancePointer("Schorder", colid, List.of(id));
	}

	/** An order edited from the request: the log text of its changes, the reason, the admin version, the count of scheduled orders. */
	@Test
	public void orderEditLogAndCount() throws Exception {
		DBLayoutDataSource dbl = DBLayoutFactory.getDefaultDBLDS(null, "schOrder");
		DBLDSEntry e = new DBLDSEntry(dbl);
		// The entry holds order 9201 as read from the database before any request values are
		// applied.
		e.initFromDB("9201");
		IMRequest r = new IMRequest();
		r.setProperty("0ZNO", "Lunch");
		r.setProperty("0ZRC", "New");
		// The expected log shows 0ZAN still holding A9201 after this empty request value.
		r.setProperty("0ZAN", "");
		SchedulerInterface.setFieldsFromRequest(e.getRootRecord(), r, "schOrder");
		Properties p = new Properties();
		// The pointer to record 9299 yields no log line, and the log follows the set's insertion
		// order: 0ZRC, then 0ZNO, then 0ZAN.
		Set<FieldInstancePointer> ch = new LinkedHashSet<FieldInstancePointer>(List.of(fip("0ZRC", "9201"), fip("0ZNO", "9201"), fip("0ZAN", "9201"), fip("0ZRC", "9299")));
		SchedulerInterface.logChangedFields(ch, p, e);
		// 0ZNO had no stored value, so only its new value is logged.
		assertEquals("Changed fields: \nColid: 0ZRC , Old Value: Old , New Value: New  \n Colid: 0ZNO , New Value: Lunch  \n "
				+ "Colid: 0ZAN , Old Value: A9201 , New Value: A9201 ", p.getProperty("0LIN"));

		HashMap form = new HashMap();
		// appendReason only adds the reason to the form map; the column is written by
		// applyFormData.
		SchedulerInterface.appendReason(dbl, form, "Late", "9201");
		dbl.applyFormData(form);
		assertEquals("Late", one("SELECT CHANGEREASON FROM Schorder WHERE ORDERID=9201"));

		// The version has the form of a day-time string, so the test waits until the clock has
		// moved past it; otherwise a new version could equal the old one.
		String v = SchedulerInterface.getAdminVersion();
		while (v.equals(Helper.calcDayTimeStr(new GregorianCalendar()))) Thread.sleep(50);
		// No changed field is in the colid list, so the version stays; adding 0ZNO to the list
		// makes it change.
		SchedulerInterface.setNewAdminVersionIfNeeded(new String[] { "0ZSS" }, Set.of(fip("0ZNO", "9201")), null, "schOrder");
		assertEquals(v, SchedulerInterface.getAdminVersion());
		SchedulerInterface.setNewAdminVersionIfNeeded(new String[] { "0ZSS", "0ZNO" }, Set.of(fip("0ZNO", "9201")), null, "schOrder");
		assertNotEquals(v, SchedulerInterface.getAdminVersion());

		// distinct orders, target Order, action Schedule, both ends of the range included
		TestSupport.sql("INSERT INTO Schlog (LOGORDERID, LOGTARGET, LOGACTION, LOGEVENTDATE) VALUES ('9201', 'Order', 'Schedule', '20240601_000000'),"
				+ " ('9201', 'Order', 'Schedule', '20240601_120000'), ('9202', 'Order', 'Reschedule', '20240601_120000'),"
				+ " ('9203', 'Device', 'Schedule', '20240601_120000'), ('9204', 'Order', 'Schedule', '20240602_000000'), ('9203', 'Order', 'Schedule', '20240602_000001')");
		// Worked example: 9201 counts once despite two rows, 9202 is a Reschedule, the Device row
		// is excluded, 9204 at the upper bound counts, and 9203 at 000001 past the bound does not,
		// giving 2.
		assertEquals(2, SchedulerInterface.getOrderNum("20240601_000000", "20240602_000000"));
	}

	/** A device made from one value gets its blocking devproc; devproc, reference and field look-ups. */
	@Test
	public void devicesProceduresAndLookups() throws Exception {
		// Creates a device record from the single 0DNA value; its id is then found by name.
		SchedulerInterface.setValueInDB(DBLayoutFactory.getDefaultDBLDS(null, "schDevice"), "0DNA", "Helper PET");
		String dev = one("SELECT DEVICEID FROM Schdevice WHERE DEVICENAME='Helper PET'");
		// The device is linked to the procedure marked PROCBLOCKING='yes', and the new devproc
		// carries DEVPROCBLOCKING yes.
		SchedulerInterface.createBlockingDevProcRecord(dev);
		String dp = SchedulerInterface.getDeviceProcedureID(dev, one("SELECT PROCEDUREID FROM Schprocedure WHERE PROCBLOCKING='yes'"));
		assertEquals(dev + " yes", one("SELECT CONCAT_WS(' ', DEVICEID, DEVPROCBLOCKING) FROM Schdevproc WHERE DEVPROCID=" + dp));
		// A device and procedure without a devproc give null, and so does an unknown devproc id
		// for the duration.
		assertNull(SchedulerInterface.getDeviceProcedureID(dev, "9202"));
		assertEquals("004500", SchedulerInterface.getDevProcTime("9203"));
		assertNull(SchedulerInterface.getDevProcTime("9299"));
		// Device 9201 appears as DEVICEID in Schdevproc through devproc 9203; a column that does
		// not exist gives false rather than an error.
		assertTrue(SchedulerInterface.isReferenced("DEVICEID", "9201", List.of("Schdevproc", "Schorder")));
		assertFalse(SchedulerInterface.isReferenced("DEVICEID", dev, List.of("Schdevproc", "Schorder")));
		assertFalse(SchedulerInterface.isReferenced("NOSUCH", "9201", List.of("Schorder")));
		assertEquals("Helper MR", SchedulerInterface.getFieldByID("Schprocedure", "0HID", "9202", "0HNA"));
		// An unknown table gives null.
		assertNull(SchedulerInterface.getFieldByID("Nosuch", "0HID", "9202", "0HNA"));
	}

	@Test
	public void backContextTimesAndScanVersion() throws Exception {
		// The context is found whether or not the back URL is URL-encoded, and null is returned
		// when there is no cContext.
		assertEquals("ab12", SchedulerInterface.getContextFromBack(Helper.URLEncode("/scheduler/orders.jsp?cContext=ab12&cOp=x")));
		assertEquals("ab12", SchedulerInterface.getContextFromBack("/scheduler/orders.jsp?cContext=ab12"));
		assertNull(SchedulerInterface.getContextFromBack("/scheduler/orders.jsp"));
		// Adding 45 seconds to 23:59:30 on the last day of the year rolls over the day, month and
		// year.
		assertEquals("20240101_000015", SchedulerInterface.addToDateTime("20231231_235930", 45));
		File f = TestSupport.file("SCHEDULER_HOME", "htdocs/scanocxversion.txt");
		f.delete();
		// Without the file, a default version string is returned; with the file present, its text
		// is returned, and the finally block removes it again.
		assertEquals("VERSION=1,0,0,1", SchedulerInterface.getScanVersion());
		try {
			Files.writeString(f.toPath(), "VERSION=2,0,0,7");
			assertEquals("VERSION=2,0,0,7", SchedulerInterface.getScanVersion());
		} finally {
			f.delete();
		}
	}
}

/*
 * Drives the scheduler pages of a running server through ITSupport and checks both their text
 * replies and the database rows left behind. The class fixture backs up admin's Dcaccess row,
 * gives admin rights 'c' in group schgrp, clears every scheduler row with an id of 9100 or more,
 * and inserts two devices, four procedures, a combined procedure 9112 made of 9113 and 9114, three
 * devprocs and a patient. Tests insert orders through order() and read results back with one() and
 * log(). Replies start with a "#Result=" line, and order replies carry a tab-separated table
 * between "#Columns=", "#Table=" and "#Tableend". restore() puts the admin row back and removes
 * the PACS order config.
 */
package mellevex.scheduler;

import static org.junit.Assert.*;

import mellevex.ITSupport;
import mellevex.TestSupport;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.validator.Validator;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduler's jobs through its pages: /scheduler/index.jsp, getstate.jsp, deleteblocks.jsp, pacs.jsp, ... */
public class SchedulerIT {
	/**
	 * This time window is appended to each schedule, unschedule, block and block-delete call.
	 */
	static final String T = "&timeFrom=20240102&timeTo=20240103";

	@BeforeClass
	public static void fixture() throws Exception {
		TestSupport.loadSchema();
		// admin's row is copied before it is overwritten so restore() can put it back; if there
		// was no row, the copy is empty and restore() only deletes.
		TestSupport.sql("CREATE TEMPORARY TABLE SchITaccess SELECT * FROM Dcaccess WHERE ID='admin'",
				"INSERT INTO Dcaccess (ID, RIGHTS, AGROUP) VALUES ('admin', 'c', 'schgrp') ON DUPLICATE KEY UPDATE RIGHTS='c', AGROUP='schgrp'",
				"DELETE FROM Schorder WHERE ORDERID>=9100", "DELETE FROM Schdevproc WHERE DEVPROCID>=9100 OR DEVICEID>=9100",
				"DELETE FROM Schdevice WHERE DEVICEID>=9100", "DELETE FROM Schprocedure WHERE PROCEDUREID>=9100",
				"DELETE FROM Schpatient WHERE PATIENTID>=9100", "DELETE FROM Schcombproc WHERE PROCEDUREID>=9100",
				"DELETE FROM Schlog WHERE LOGORDERID>=9100", "DELETE FROM Dcstudy WHERE STYIUID LIKE 'SCH.91%' OR STYIUID='1.2.9160'",
				"INSERT INTO Schdevice (DEVICEID, AETITLE, DEVICENAME) VALUES (9101, 'CT1', 'CT'), (9105, 'MR1', 'MR')",
				"INSERT INTO Schprocedure (PROCEDUREID, PROCNAME, PROCMODALITY, CPT4) VALUES (9102, 'CT Head', 'CT', '70450'),"
						+ " (9112, 'Knee combo', 'MR', NULL), (9113, 'MR Knee', 'MR', '73721'), (9114, NULL, NULL, NULL)",
				"INSERT INTO Schcombproc (PROCEDUREID, COMPPROCID) VALUES (9112, 9113), (9112, 9114)",
				"INSERT INTO Schdevproc (DEVPROCID, DEVICEID, PROCEDUREID, DURATION) VALUES (9103, 9101, 9102, '003000'), (9104, 9101, 9112, '003000'), (9106, 9105, 9102, '003000')",
				"INSERT INTO Schpatient (PATIENTID, PATNAME, PATUID) VALUES (9104, 'Doe^John', 'P4')");
	}

	@AfterClass
	public static void restore() throws Exception {
		// The admin row is deleted before the backup is copied back, so the reinsert cannot hit
		// the existing key.
		TestSupport.sql("DELETE FROM Dcaccess WHERE ID='admin'", "DELETE FROM Dcstudy WHERE STYIUID LIKE 'SCH.91%' OR STYIUID='1.2.9160'",
				"INSERT INTO Dcaccess SELECT * FROM SchITaccess", "DROP TEMPORARY TABLE SchITaccess");
		TestSupport.file("SCHEDULER_CONFIG", "SendOrdersToPACS.cfg").delete();
	}

	/**
	 * Any status other than 200 fails the test with the body as the message.
	 */
	static String get(String page, String query) throws Exception {
		ITSupport.Response r = ITSupport.get("/scheduler/" + page + "?" + query);
		assertEquals(r.body, 200, r.code);
		return r.body;
	}

	static String one(String sql) throws Exception {
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql)) {
			// Returns the first column of the first row, or null when there is no row; a
			// GROUP_CONCAT over no rows also gives null.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Every order belongs to patient 9104 and procedure 9102, with accession "A" plus its id.
	 * State -80, which unSchedule leaves behind, gets no devproc; any other state gets devproc
	 * 9103.
	 */
	static void order(int id, int state, String start, String end, String version) throws Exception {
		TestSupport.sql("INSERT INTO Schorder (ORDERID, PATIENTID, PROCEDUREID, ACCESSION, STATE, STARTTIME, ENDTIME, VERSION, DEVPROCID) VALUES (" + id
				+ ", 9104, 9102, 'A" + id + "', " + state + ", " + q(start) + ", " + q(end) + ", " + q(version) + ", " + (state == -80 ? "NULL" : "9103") + ")");
	}

	static String q(String s) {
		return s == null ? "NULL" : "'" + s + "'";
	}

	static String schedule(int id, String version, String devProc, String start, String end, String more) throws Exception {
		return get("index.jsp", "cOp=schedule&id=" + id + "&version=" + version + "&devProcId=" + devProc + "&startTime=" + start + "&endTime=" + end + more + T);
	}

	/**
	 * Returns the actions joined by commas in LOGID order, for example "Schedule,Reschedule", or
	 * null when nothing was logged.
	 */
	static String log(int id) throws Exception {
		return one("SELECT GROUP_CONCAT(LOGACTION ORDER BY LOGID) FROM Schlog WHERE LOGORDERID='" + id + "'");
	}

	/** The rows of the order table in body, by colid. */
	static List<Map<String, String>> rows(String body) {
		// Column names are read from the line after "#Columns=", and the table lines from between
		// "#Table=" and "#Tableend". The split with -1 keeps trailing empty fields such as the
		// 0EPI of an unscheduled order. A line whose field count differs still adds an empty map,
		// so indexes stay in line with the table lines.
		String[] cols = body.replaceFirst("(?s).*#Columns=", "").split("\n", 2)[0].split("\t");
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (String line : body.replaceFirst("(?s).*#Table=\n", "").replaceFirst("(?s)#Tableend.*", "").split("\n")) {
			String[] v = line.split("\t", -1);
			Map<String, String> r = new HashMap<String, String>();
			for (int i = 0; i < cols.length && v.length == cols.length; i++) r.put(cols[i], v[i]);
			l.add(r);
		}
		return l;
	}

	/**
	 * Returns -1 when no row has that 0ZID, which the ordering checks compare against.
	 */
	static int index(List<Map<String, String>> rows, String id) {
		for (int i = 0; i < rows.size(); i++) if (id.equals(rows.get(i).get("0ZID"))) return i;
		return -1;
	}

	static void write(String key, String rel, String text) throws Exception {
		Files.writeString(TestSupport.file(key, rel).toPath(), text);
	}

	@Test
	public void orderTableAndOtherTables() throws Exception {
		// 9121 starts on the day before the window and ends inside it, 9123 lies a week later, and
		// 9122 and 9124 are unscheduled.
		order(9120, -40, "20240102_100000", "20240102_103000", "v");
		order(9121, -40, "20240101_233000", "20240102_003000", "v");
		order(9122, -80, null, null, "v");
		order(9123, -40, "20240110_100000", "20240110_103000", "v");
		order(9124, -80, null, null, "v");
		String b = get("getstate.jsp", "timeFrom=20240102&timeTo=20240103");
		assertTrue(b, b.startsWith("#Columns=") && b.endsWith("\n#Tableend\n"));
		List<Map<String, String>> rows = rows(b);
		Map<String, String> r = rows.get(index(rows, "9120"));
		assertEquals("20240102_100000 -40 Doe^John 9101 CT 9102 CT Head 9102 A9120", String.join(" ", r.get("0ZSS"), r.get("0ZST"), r.get("0NAM"),
				r.get("0EDI"), r.get("0DNA"), r.get("0EPI"), r.get("0HNA"), r.get("0ZRI"), r.get("0ZAN")));
		assertEquals("", rows.get(index(rows, "9122")).get("0EPI"));
		// The expected order puts 9120 before 9121 even though 9121 starts earlier, with the
		// unscheduled 9122 after both.
		assertTrue(b, index(rows, "9120") >= 0 && index(rows, "9120") < index(rows, "9121") && index(rows, "9121") < index(rows, "9122"));
		assertEquals(-1, index(rows, "9123"));
		// With an unparseable timeTo, the later order 9123 is listed too.
		assertTrue(index(rows(get("getstate.jsp", "timeFrom=20240102&timeTo=abc")), "9123") >= 0);
		// The saved list filters on accession A9122: the unscheduled 9124 drops out while the
		// scheduled 9120 still appears. The file is deleted right after the request so later calls
		// see no list.
		write("USERS_DATA", "admin/filters/3/SC-unsched.lst", "qf_0ZAN=A9122\n");
		rows = rows(get("getstate.jsp", "timeFrom=20240102&timeTo=20240103&cListName=SC-unsched&cListState=saved"));
		TestSupport.file("USERS_DATA", "admin/filters/3/SC-unsched.lst").delete();
		assertTrue(index(rows, "9122") >= 0 && index(rows, "9120") >= 0 && index(rows, "9124") < 0);
		// sendOtherTable returns only the requested colids of the named layout table, filtered by
		// the qf_ parameters.
		assertEquals("#Result=OK\n#Columns=0DID\t0DNA\t0DAE\n#Table=\n9101\tCT\tCT1\n#Tableend\n", get("index.jsp",
				"cOp=sendOtherTable&colids=0DID&colids=0DNA&colids=0DAE&layoutTableName=schDevice&qf_0DID=9101"));
		assertEquals("#Result=OK\n#Columns=0EID\t0DNA\t0HNA\n#Table=\n9103\tCT\tCT Head\n#Tableend\n", get("index.jsp",
				"cOp=sendOtherTable&colids=0EID&colids=0DNA&colids=0HNA&layoutTableName=schDevProc&qf_0EID=9103"));
		// Both components of combo 9112 are listed with the combo's procedure name, sorted
		// ascending by 0CPC.
		assertEquals("#Result=OK\n#Columns=0CPC\t0HNA\n#Table=\n9113\tKnee combo\n9114\tKnee combo\n#Tableend\n", get("index.jsp",
				"cOp=sendOtherTable&colids=0CPC&colids=0HNA&sort=a_0CPC&layoutTableName=schCombProc&qf_0CID=9112"));
		ITSupport.Response e = ITSupport.get("/scheduler/index.jsp?cOp=sendOtherTable&colids=0EID&layoutTableName=schNone");
		// An unknown layout type gives status 500 naming the type.
		assertTrue(e.body, e.code == 500 && e.body.contains("Unknown layout type: schNone"));
	}

	@Test
	public void scheduleAndReschedule() throws Exception {
		// Other tests also schedule orders, so the count is taken first and only the one order
		// added here is expected on top of it.
		int orders = SchedulerInterface.getOrderNum("20000101_000000", "29991231_000000");
		order(9130, -80, null, null, "v0");
		assertTrue(schedule(9130, "v0", "9103", "20240102_090000", "20240102_093000", "").startsWith("#Result=OK\n#Columns="));
		// CONCAT_WS skips NULL, so the string shows state, devproc and start in that order.
		assertEquals("-40 9103 20240102_090000", one("SELECT CONCAT_WS(' ', STATE, DEVPROCID, STARTTIME) FROM Schorder WHERE ORDERID=9130"));
		assertEquals("Order admin 9104 Doe^John CT Head 9101 -40", one("SELECT CONCAT_WS(' ', LOGTARGET, LOGUSER, LOGPATIENTID, LOGPATNAME, LOGDESCRIPTION, LOGDEVICEID, LOGSTATE) FROM Schlog WHERE LOGORDERID='9130'"));
		// Each write gives the order a new version, so a request with the old version "v0" gets
		// NOTCURRENT.
		String v = one("SELECT VERSION FROM Schorder WHERE ORDERID=9130");
		assertNotEquals("v0", v);
		assertTrue(schedule(9130, "v0", "9103", "20240102_100000", "20240102_103000", "").startsWith("#Result=NOTCURRENT\n#Columns="));
		// The reason arrives URL-encoded and is stored on both the order and the Reschedule log
		// row.
		assertTrue(schedule(9130, v, "9103", "20240102_100000", "20240102_103000", "&reason=Patient%27s+wish").startsWith("#Result=OK\n"));
		assertEquals("Patient's wish 20240102_100000", one("SELECT CONCAT_WS(' ', CHANGEREASON, STARTTIME) FROM Schorder WHERE ORDERID=9130"));
		assertEquals("Schedule,Reschedule", log(9130));
		assertEquals("Patient's wish", one("SELECT LOGREASON FROM Schlog WHERE LOGORDERID='9130' AND LOGACTION='Reschedule'"));
		order(9134, -80, null, null, "v");
		// A devproc id that is not a number ends in a java.sql error, and the order keeps state
		// -80.
		assertTrue(schedule(9134, "v", "x", "20240102_100000", "20240102_103000", "").startsWith("#Result=ERROR\n#Error=java.sql."));
		assertEquals("-80", one("SELECT STATE FROM Schorder WHERE ORDERID=9134"));
		assertTrue(schedule(999999, "v", "9103", "20240102_100000", "20240102_103000", "").startsWith("#Result=ERROR\n#Error=No matching order found\n#Columns="));
		assertEquals(orders + 1, SchedulerInterface.getOrderNum("20000101_000000", "29991231_000000"));
	}

	/** A validator of the user: errors, warnings passed over with ignoreWarns (logged), a failing validator. */
	@Test
	public void scheduleWithValidator() throws Exception {
		// The validator's hour comes from characters 9 to 10 of 0ZSS (yyyyMMdd_HHmmss). Hour 05
		// throws, hours before 07 add an error naming the device, and 17 or later adds a warning.
		// The source is compiled against the classpath of the Validator class into the validator
		// directory, and the compiler returns 0 on success.
		File src = new File(Validator.getValidatorSourceFileName("schOrder", "Hours.java"));
		Files.writeString(src.toPath(), "package schOrder;\npublic class Hours extends mellevex.layout.validator.Validator {\n public void validate() {\n"
				+ "  String h = m_dataSource.getValue(new mellevex.layout.datasource.pointer.FieldPointer(m_dataSource.getTable(), \"0ZSS\")).substring(9, 11);\n"
				+ "  if (h.equals(\"05\")) throw new IllegalStateException(\"broken\");\n  if (h.compareTo(\"07\") < 0) addError(\"Too early on \" + m_dataSource.getValue(\"0DNA\"));\n"
				+ "  if (h.compareTo(\"17\") >= 0) addWarning(\"Late\");\n }\n}\n");
		String cp = new File(Validator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", Validator.getBaseValidatorDir("schOrder"), src.getPath()));
		// Only admin's validator is set, and the finally block clears it.
		Validator.setUserValidatorName("schOrder", "admin", "Hours");
		try {
			order(9131, -80, null, null, "v");
			// Devproc 9103 belongs to device CT and 9106 to device MR, which the error text names.
			assertTrue(schedule(9131, "v", "9103", "20240102_060000", "20240102_063000", "").startsWith("#Result=ERROR\n#Error=Too early on CT\n#Columns="));
			order(9133, -40, "20240102_060000", "20240102_063000", "v");
			assertTrue(schedule(9133, "v", "9106", "20240102_060000", "20240102_063000", "").startsWith("#Result=ERROR\n#Error=Too early on MR\n"));
			assertTrue(schedule(9131, "v", "9103", "20240102_050000", "20240102_053000", "").startsWith("#Result=ERROR\n#Error=java.lang.IllegalStateException: broken\n#Columns="));
			// A warning alone leaves the order unscheduled; ignoreWarns schedules it and logs a
			// PassWarning with the warning text as the reason.
			assertTrue(schedule(9131, "v", "9103", "20240102_180000", "20240102_183000", "").startsWith("#Result=WARNING\n#Warning=Late\n#Columns="));
			assertEquals("-80", one("SELECT STATE FROM Schorder WHERE ORDERID=9131"));
			assertTrue(schedule(9131, "v", "9103", "20240102_180000", "20240102_183000", "&ignoreWarns=true").startsWith("#Result=OK\n"));
			assertEquals("Schedule,PassWarning", log(9131));
			assertEquals("Late", one("SELECT LOGREASON FROM Schlog WHERE LOGORDERID='9131' AND LOGACTION='PassWarning'"));
			order(9132, -40, "20240102_050000", "20240102_053000", "v");
			// unSchedule runs the validator as well, so order 9132 at 05:00 hits the throwing
			// branch.
			assertTrue(get("index.jsp", "cOp=unSchedule&id=9132&version=v" + T).startsWith("#Result=ERROR\n#Error=java.lang.IllegalStateException: broken\n#Columns="));
			// Overwriting the compiled class with text makes loading fail with a message naming
			// the layout type.
			Files.writeString(new File(Validator.getValidatorClassFileName("schOrder", "Hours")).toPath(), "not a class");
			assertTrue(schedule(9132, "v", "9103", "20240102_060000", "20240102_063000", "").startsWith("#Result=ERROR\n#Error=The validator of schOrder could not be loaded.\n"));
		} finally {
			Validator.clearUserValidatorName("schOrder", "admin");
			src.delete();
			new File(Validator.getValidatorClassFileName("schOrder", "Hours")).delete();
		}
	}

	@Test
	public void unschedule() throws Exception {
		order(9140, -40, "20240102_080000", "20240102_083000", "v1");
		// State -35 survives unSchedule while both times become "_"; 9142 has a NULL version and
		// is unscheduled with any version given.
		order(9141, -35, "20240102_080000", "20240102_083000", "v1");
		order(9142, -40, "20240102_080000", "20240102_083000", null);
		assertTrue(get("index.jsp", "cOp=unSchedule&id=9140&version=v1&reason=Patient+ill" + T).startsWith("#Result=OK\n#Columns="));
		// DEVPROCID is NULL after unscheduling, so CONCAT_WS leaves only state and reason.
		assertEquals("-80 Patient ill", one("SELECT CONCAT_WS(' ', STATE, DEVPROCID, CHANGEREASON) FROM Schorder WHERE ORDERID=9140"));
		assertEquals("Unschedule", log(9140));
		assertTrue(get("index.jsp", "cOp=unSchedule&id=9140&version=v1" + T).startsWith("#Result=NOTCURRENT\n"));
		assertTrue(get("index.jsp", "cOp=unSchedule&id=9141&version=v1" + T).startsWith("#Result=OK\n"));
		assertEquals("-35 _ _", one("SELECT CONCAT_WS(' ', STATE, STARTTIME, ENDTIME) FROM Schorder WHERE ORDERID=9141"));
		assertTrue(get("index.jsp", "cOp=unSchedule&id=9142&version=any" + T).startsWith("#Result=OK\n"));
		assertEquals("-80", one("SELECT STATE FROM Schorder WHERE ORDERID=9142"));
	}

	static String block(String mode, String start, String end, String more) throws Exception {
		return get("index.jsp", "cOp=createBlock&devProcIds=9103&timeMode=" + mode + "&blockStart=" + start + "&blockEnd=" + end + "&blockNote=Lunch" + more + T);
	}

	/**
	 * Lists live blocks, meaning BLOCK yes and not deleted, whose start falls within the dates;
	 * the "_999999" suffix takes in the whole last day. Returns null when there are none.
	 */
	static String blocks(String from, String to) throws Exception {
		return one("SELECT GROUP_CONCAT(CONCAT(STARTTIME, '-', ENDTIME) ORDER BY STARTTIME) FROM Schorder WHERE BLOCK='yes' AND Schorder_D='no' AND STARTTIME BETWEEN '"
				+ from + "' AND '" + to + "_999999'");
	}

	@Test
	public void blocksWithCollisionsAndGroupDeletion() throws Exception {
		// 9150 is an ordinary scheduled order at 09:00, and 9151 has state -30 at 11:00.
		order(9150, -40, "20240305_090000", "20240305_093000", "v");
		order(9151, -30, "20240305_110000", "20240305_113000", "v");
		// Without allowOverwrite, no block is created. With allowOverwrite and
		// unscheduleOverwritten, the block is created and 9150 is unscheduled, though the result
		// still reads OCCUPIED.
		assertTrue(block("once", "20240305_090000", "20240305_100000", "").startsWith("#Result=OCCUPIED\n#Columns="));
		assertNull(blocks("20240305", "20240305"));
		assertTrue(block("once", "20240305_090000", "20240305_100000", "&allowOverwrite=true&unscheduleOverwritten=true").startsWith("#Result=OCCUPIED\n"));
		assertEquals("20240305_090000-20240305_100000", blocks("20240305", "20240305"));
		assertEquals("-80 Unschedule", one("SELECT STATE FROM Schorder WHERE ORDERID=9150") + " " + log(9150));
		assertEquals("Lunch Block created", one("SELECT CONCAT_WS(' ', NOTE, LOGINFO) FROM Schorder JOIN Schlog ON LOGORDERID=ORDERID WHERE STARTTIME='20240305_090000' AND BLOCK='yes'"));
		// The -30 order gives HEAVILYOCCUPIED, and no block is added even with allowOverwrite.
		assertTrue(block("once", "20240305_110000", "20240305_120000", "&allowOverwrite=true").startsWith("#Result=HEAVILYOCCUPIED\n"));
		assertEquals("20240305_090000-20240305_100000", blocks("20240305", "20240305"));
		// The date parts of blockStart and blockEnd are not used. A 23:00 to 01:00 block ends on
		// the following day for each of the 6th, 7th and 8th.
		assertTrue(block("daily", "20240101_230000", "20240101_010000", "&fromDateRecurr=20240306&toDateRecurr=20240308").startsWith("#Result=OK\n"));
		assertEquals("20240306_230000-20240307_010000,20240307_230000-20240308_010000,20240308_230000-20240309_010000", blocks("20240306", "20240308"));
		// The expected weekly series over the 11th to the 24th has just two blocks, on the 12th
		// and the 19th.
		assertTrue(block("weekly", "20240101_080000", "20240101_090000", "&fromDateRecurr=20240311&toDateRecurr=20240324").startsWith("#Result=OK\n"));
		assertEquals("20240312_080000-20240312_090000,20240319_080000-20240319_090000", blocks("20240311", "20240324"));
		assertTrue(block("monthly", "x", "y", "").startsWith("#Result=Error\n#Error=Illegal mode:monthly"));
		String group = one("SELECT GROUPID FROM Schorder WHERE STARTTIME='20240306_230000'");
		// Deleting the daily group from the 7th removes the blocks of the 7th and 8th and keeps
		// the one of the 6th.
		assertTrue(get("deleteblocks.jsp", "groupID=" + group + "&deleteFrom=20240307&deleteTo=20240331" + T).startsWith("#Result=OK\n#Columns="));
		assertEquals("20240306_230000-20240307_010000", blocks("20240306", "20240308"));
		assertEquals("Block deleted by Group", one("SELECT LOGINFO FROM Schlog JOIN Schorder ON LOGORDERID=ORDERID WHERE STARTTIME='20240308_230000' AND LOGACTION='Delete'"));
		assertTrue(get("deleteblocks.jsp", "deleteFrom=20240301" + T).startsWith("#Result=Error\n#Error=groupID not found in deleteblocks\n"));
		String id = one("SELECT ORDERID FROM Schorder WHERE STARTTIME='20240306_230000'");
		String v = one("SELECT VERSION FROM Schorder WHERE ORDERID=" + id);
		// A block can be unscheduled like an order with its current version, after which it no
		// longer counts as live.
		assertTrue(get("index.jsp", "cOp=unSchedule&id=" + id + "&version=" + v + T).startsWith("#Result=OK\n"));
		assertNull(blocks("20240306", "20240308"));
		assertEquals("Create,Delete", log(Integer.parseInt(id)));
	}

	@Test
	public void changesFromThePacs() throws Exception {
		order(9160, -40, "20240102_120000", "20240102_123000", "v");
		order(9161, -40, "20240102_130000", "20240102_133000", "v");
		// 9160 gets CUMSTATE 5 and a PACS study with its accession, which getExistingOrders links
		// to later.
		TestSupport.sql("UPDATE Schorder SET CUMSTATE=5 WHERE ORDERID=9160",
				"INSERT INTO Dcstudy (STYIUID, SRCSTUDY, ACCNO, STAT) VALUES ('1.2.9160', '1.2.9160', 'A9160', 0)");
		// Expected: after 0ZST=-20 the state stays -40, after 0ZST=0 it becomes 5, the CUMSTATE
		// set above, and each call logs two entries as user PACS.
		assertEquals("#Result=OK\n", get("pacs.jsp", "cOp=orderChangeState&id=9160&0ZST=-20"));
		assertEquals("-40", one("SELECT STATE FROM Schorder WHERE ORDERID=9160"));
		assertEquals("#Result=OK\n", get("pacs.jsp", "cOp=orderChangeState&id=9160&0ZST=0"));
		assertEquals("5", one("SELECT STATE FROM Schorder WHERE ORDERID=9160"));
		assertEquals("PACSStateChange,PACSStateChangeOverride,PACSStateChange,PACSStateChangeOverride", log(9160));
		assertEquals("PACS", one("SELECT DISTINCT LOGUSER FROM Schlog WHERE LOGORDERID='9160'"));
		assertEquals("#Result=OK\n", get("pacs.jsp", "cOp=orderChangeState&id=9161&0ZST=-30"));
		assertEquals("-30", one("SELECT STATE FROM Schorder WHERE ORDERID=9161"));
		// A request without an id gives ERROR.
		assertEquals("#Result=ERROR\n", get("pacs.jsp", "cOp=orderChangeState&0ZST=-30"));
		assertEquals("#Result=OK\n", get("pacs.jsp", "cOp=orderDelete&id=9161"));
		assertEquals("yes PACSStateChange,PACSDelete", one("SELECT Schorder_D FROM Schorder WHERE ORDERID=9161") + " " + log(9161));
		// A deleted order is not listed and gets no SCH study, while 9160 gets study SCH.9160.0
		// with STAT -5, and the existing study with the same accession gets ORDERNUM 9160.
		assertEquals("#Result=OK\n#Orders=\n", get("pacs.jsp", "cOp=getExistingOrders&accession=A9161&importToPacs=true"));
		assertNull(one("SELECT STYIUID FROM Dcstudy WHERE STYIUID LIKE 'SCH.9161.%'"));
		assertEquals("#Result=OK\n#Orders=9160\n", get("pacs.jsp", "cOp=getExistingOrders&accession=A9160&importToPacs=true"));
		assertEquals("-5 A9160 9160 Doe^John P4 CT 20240102 120000", one("SELECT CONCAT_WS(' ', STAT, ACCNO, ORDERNUM, PNAME, PID, MODALITY, THEDATE, THETIME) FROM Dcstudy WHERE STYIUID='SCH.9160.0'"));
		assertEquals("9160", one("SELECT ORDERNUM FROM Dcstudy WHERE STYIUID='1.2.9160'"));
	}

	@Test
	public void orderMessagesToThePacs() throws Exception {
		order(9170, -80, null, null, "v");
		order(9171, -80, null, null, "v");
		order(9172, -80, null, null, "v");
		TestSupport.sql("UPDATE Schorder SET PROCEDUREID=9112 WHERE ORDERID=9172");
		// Without SendOrdersToPACS.cfg, scheduling creates no study; with the "Scheduled" line,
		// scheduling creates SCH.<id>.0 and unscheduling removes it.
		TestSupport.file("SCHEDULER_CONFIG", "SendOrdersToPACS.cfg").delete();
		schedule(9170, "v", "9103", "20240102_140000", "20240102_143000", "");
		assertNull(one("SELECT STYIUID FROM Dcstudy WHERE STYIUID LIKE 'SCH.9170.%'"));
		write("SCHEDULER_CONFIG", "SendOrdersToPACS.cfg", "Scheduled\n");
		try {
		schedule(9171, "v", "9103", "20240102_150000", "20240102_153000", "");
		assertEquals("-40 A9171 9171 P4 Doe^John CT CT Head 20240102 150000", one("SELECT CONCAT_WS(' ', STAT, ACCNO, ORDERNUM, PID, PNAME, MODALITY, STYDESCR, THEDATE, THETIME) FROM Dcstudy WHERE STYIUID='SCH.9171.0'"));
		String v = one("SELECT VERSION FROM Schorder WHERE ORDERID=9171");
		get("index.jsp", "cOp=unSchedule&id=9171&version=" + v + T);
		assertNull(one("SELECT STYIUID FROM Dcstudy WHERE STYIUID LIKE 'SCH.9171.%'"));
		// Devproc 9104 links device CT to combo 9112, yet the studies take modality MR from the
		// procedure, one per component numbered from .0. The 9114 study shows only its id because
		// its fields are NULL.
		schedule(9172, "v", "9104", "20240102_160000", "20240102_163000", "");
		assertEquals("SCH.9172.0 MR MR Knee,SCH.9172.1", one("SELECT GROUP_CONCAT(CONCAT_WS(' ', STYIUID, MODALITY, STYDESCR) ORDER BY STYIUID) FROM Dcstudy WHERE STYIUID LIKE 'SCH.9172.%'"));
		} finally {
			TestSupport.file("SCHEDULER_CONFIG", "SendOrdersToPACS.cfg").delete();
		}
	}

	@Test
	public void versionTimeFormatsListsLabelsReasons() throws Exception {
		// A stale admin version gets the current one in yyyyMMdd_HHmmss form, and sending that
		// version back gives an empty reply.
		String b = get("index.jsp", "cOp=checkAdminVersion&adminVersion=0");
		Matcher m = Pattern.compile("#Result=ADMINVERSIONPROBLEM\n#AdminVersionNeeded=(\\d{8}_\\d{6})\n").matcher(b);
		assertTrue(b, m.matches());
		assertEquals("", get("index.jsp", "cOp=checkAdminVersion&adminVersion=" + m.group(1)));
		assertTrue(get("index.jsp", "cOp=sendServerTime").matches("#Servertime=\\d{8}_\\d{6}\n"));
		assertTrue(get("index.jsp", "cOp=sendFormats").matches("#Result=OK\n#NameListFormat=\n[^#]+#NameCommonFormat=\n[^#]+#DateFormat=.+\n#TimeFormat=hh:mm\n"));
		// The list folders of admin and of group schgrp, named with a leading '#', are emptied so
		// that only "default" is reported.
		for (String d : new String[] { "admin", "#schgrp" }) {
			File[] l = new File(IMEnvBase.getEnv("USERS_DATA"), d + "/filters/3").listFiles();
			for (int i = 0; l != null && i < l.length; i++) l[i].delete();
			new File(IMEnvBase.getEnv("USERS_DATA"), d + "/filters/3").delete();
		}
		assertEquals("#Lists=default\n", get("index.jsp", "cOp=sendLists"));
		write("USERS_DATA", "admin/filters/3/b.lst", "");
		write("USERS_DATA", "admin/filters/3/default.lst", "");
		write("USERS_DATA", "#schgrp/filters/3/g.lst", "");
		// User lists come first and group lists follow, prefixed with the group folder; the
		// unnamed state adds "--- Unnamed ---" as the first and selected entry.
		assertEquals("#Lists=b\tdefault\t#schgrp/g\n", get("index.jsp", "cOp=sendLists"));
		assertEquals("#Lists=--- Unnamed ---\tb\tdefault\t#schgrp/g\n#ListSelected=--- Unnamed ---\n", get("index.jsp", "cOp=sendLists&cListState=unnamed"));
		assertTrue(get("index.jsp", "cOp=putLabel&headerTo=Order&labelOp=CheckIn1").contains("Check In&nbsp;Order</font>"));
		// A Print label gives an empty body.
		assertEquals("", get("index.jsp", "cOp=putLabel&headerTo=Order&labelOp=Print"));
		write("CONF", "0ZRC.lst", "Patient ill\nDevice down\n");
		try {
			// Each reason from CONF/0ZRC.lst is followed by a tab, including the last.
			assertEquals("#Reasons=Patient ill\tDevice down\t\n", get("index.jsp", "cOp=sendReasons"));
		} finally {
			TestSupport.file("CONF", "0ZRC.lst").delete();
		}
	}

	@Test
	public void configFilesAndCalendarSettings() throws Exception {
		try {
			write("SCHEDULER_CONFIG", "bubble.config", "# shown on hover\n0NAM,,w=100\n0ZAN,Acc,w=50\n");
			// The comment line is dropped, an empty label for 0NAM is filled with "Patient Name",
			// and a label that is given is kept.
			assertEquals("0NAM,Patient Name,w=100\n0ZAN,Acc,w=50\n", get("index.jsp", "cOp=sendConfig&cFileName=bubble.config"));
			write("SCHEDULER_CONFIG", "properties.config", "TITLE=Calendar\nMENU.ITEMS = 3\nMENU.1.NAME = Edit Order\nMENU.2.NAME = Check In\n"
					+ "MENU.2.TIP = Check the patient in\nMENU.3.NAME = Cancel Order\nMENU.3.TIP = Cancel it\n");
			// Expected: Edit Order and Cancel Order are dropped, Check In becomes item 1 with its
			// tip, and MENU.ITEMS becomes 1.
			assertEquals("TITLE=Calendar\nMENU.ITEMS = 1\n\nMENU.1.NAME = Check In\nMENU.1.TIP = Check the patient in\n",
					get("index.jsp", "cOp=sendConfig&cFileName=properties.config"));
			assertEquals("", get("index.jsp", "cOp=sendConfig&cFileName=x.config"));
			write("USERS_DATA", "admin/style.cfg", "Skin=Dark\n");
			write("MAIN_DATA", "Stylesheets/Dark/ui.config", "bg=black\n");
			// ui.config is read from the Stylesheets folder of the skin named in admin's
			// style.cfg, while an unknown file gives an empty body.
			assertEquals("bg=black\n", get("index.jsp", "cOp=sendConfig&cFileName=ui.config"));
			// The old settings file is removed so the reply holds only the one value just set.
			TestSupport.file("USERS_DATA", "admin/calendarSettings.cfg").delete();
			assertEquals("#Result=OK\n", get("setcalendarsettings.jsp", "dayStart=0800"));
			assertEquals("dayStart\t0800\n", get("index.jsp", "cOp=sendCalendarSettings"));
		} finally {
			TestSupport.file("USERS_DATA", "admin/style.cfg").delete();
			TestSupport.file("MAIN_DATA", "Stylesheets/Dark/ui.config").delete();
			TestSupport.file("SCHEDULER_CONFIG", "bubble.config").delete();
			TestSupport.file("SCHEDULER_CONFIG", "properties.config").delete();
		}
	}

	@Test
	public void correctionOfAStudyWithoutOrder() throws Exception {
		ITSupport.Response r = ITSupport.get("/scheduler/correction.jsp?ACCN=A9&PANM=Doe%5EJohn&STNM=CT1&DSCR=CT+Head&cBack=/qc/x.jsp");
		// The first call answers 302 with a new cContext in Location, and later calls pass that
		// context.
		assertEquals(302, r.code);
		String ctx = r.header("Location").replaceFirst(".*cContext=", "");
		String b = get("correction.jsp", "cContext=" + ctx);
		// The DICOM-style name Doe^John is shown as "Doe, John", and devices are offered as name /
		// AE title.
		assertTrue(b, b.contains("Patient Name: Doe, John<br>") && b.contains("Accession Number: A9<br>"));
		assertTrue(b, b.contains("<select name=\"Device\" ") && b.contains("<option value=\"9101\">CT / CT1</option>") && b.contains("<a href=\"/qc/x.jsp\">"));
		// The parameters come back HTML-escaped, and the quote appended to the context stays
		// URL-encoded in the generated links.
		b = get("correction.jsp", "cContext=" + ctx + "%27&0ZAN=A%3Cb%3E&DeviceName=C%3Cb%3E");
		assertTrue(b, b.contains("Accession Number: A&lt;b&gt;<br>") && b.contains("Device Selected: C&lt;b&gt;<br>"));
		assertTrue(b, b.contains("cContext=" + ctx + "%27&DeviceSelect=Apply&Device=\"+l;'") && b.contains("cContext=" + ctx + "%27&DeviceSelect=Apply&Device=\"+escape("));
		// The Procedure step lists the procedures of device 9101's devprocs; marking devproc 9103
		// deleted drops CT Head, and the finally block clears the mark.
		b = get("correction.jsp", "cContext=" + ctx + "&cOp=Procedure&0DID=9101");
		assertTrue(b, b.contains("<option value=\"9102\">CT Head</option></select>") && b.contains("BackFromProcedure=Apply"));
		assertTrue(b, b.contains("valueSelectorPopupTable.jsp?cTable=Schprocedure&amp;cIDField=0HID&amp;cInputID=xxx"));
		TestSupport.sql("UPDATE Schdevproc SET Schdevproc_D='yes' WHERE DEVPROCID=9103");
		try {
			assertFalse(get("correction.jsp", "cContext=" + ctx + "&cOp=Procedure&0DID=9101").contains(">CT Head</option>"));
		} finally {
			TestSupport.sql("UPDATE Schdevproc SET Schdevproc_D='no' WHERE DEVPROCID=9103");
		}
	}

	@Test
	public void otherCheckInsOfTheDay() throws Exception {
		order(9180, -40, "20240402_090000", "20240402_093000", "v");
		order(9181, -40, "20240402_110000", "20240402_113000", "v");
		order(9182, -40, "20240403_110000", "20240403_113000", "v");
		// Orders 9180 and 9181 share a day and 9182 falls on the next; the request names 9180 and
		// its start time.
		String q = "cOp=generateOtherCheckInOrders&c0ZID=9180&c0ZPI=9104&cBack=/scheduler/index.jsp&c0ZSS=";
		// Only the other order of that day, 9181, is offered, neither the named order nor the next
		// day's.
		String b = get("index.jsp", q + "20240402_090000");
		assertTrue(b, b.contains("<b>Accession No.:</b> A9181 <b>Procedure:</b> CT Head<br>") && b.contains("cOp=MultiCheckIn&cBack=%2Fscheduler%2Findex.jsp&c0ZID=9181\""));
		assertTrue(b, b.contains("<img src=\"/art/b/CheckIn.gif\" border=\"0\" alt=\"Check In Orders\" title=\"Check In Orders\">"));
		assertFalse(b, b.contains("A9182") || b.contains("A9180"));
		// Without a start time the reply is empty.
		assertEquals("", get("index.jsp", q));
		// A cBack with a query holding a double quote comes back HTML-escaped inside the link.
		b = get("index.jsp", q.replace("&c0ZSS", "%3Fa%3D%22&c0ZSS") + "20240402_090000");
		assertTrue(b, b.contains("<a href=\"/scheduler/index.jsp?a=&quot;\">"));
	}
}

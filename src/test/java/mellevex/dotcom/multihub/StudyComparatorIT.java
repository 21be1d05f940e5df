/*
 * Drives StudyComparator against two live devices prepared by TwoDevices: A in this JVM and B in a
 * second server. Each test creates its own study with a fresh UID and its own session names, so
 * the tests share no rows or locks. setUp writes the device tables and dotcom.cfg on both sides,
 * and tearDown removes them. The tests compare study fields, objects and scores, take and release
 * locks per session on every device, report an unreachable device, and answer obsolescence locally
 * and on B.
 */
package mellevex.dotcom.multihub;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestSupport;
import mellevex.dotcom.TwoDevices;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

/** One study compared, locked and asked about on devices A (this process) and B (the second Jetty). */
public class StudyComparatorIT {
	/**
	 * One session serves all tests; setUp gives it regID before any comparator uses it.
	 */
	static final IMSession CONN = new IMSession();

	@BeforeClass
	public static void setUp() throws Exception {
		TwoDevices.setUp();
		CONN.regID = "admin";
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TwoDevices.tearDown();
	}

	@Test
	public void comparesTheStudyOnBothDevices() throws Exception {
		String uid = TwoDevices.study(3, "");
		// B's copy gets another patient name and status and loses object .2, so PNAME and STAT
		// conflict and B lacks that object.
		TwoDevices.sqlB("update Dcstudy set PNAME='Roe^John', STAT=5 where STYIUID='" + uid + "'", "delete from Dcobject where SOPIUID='" + uid + ".2'");
		StudyComparator sc = new StudyComparator("s" + System.nanoTime(), uid);
		// With false the data come from the devices; the next test shows true reading
		// studydata.<session>.<device> files instead.
		assertTrue(sc.collectStudyData(CONN, false));
		assertEquals(Arrays.asList("A", "B"), Arrays.asList(sc.getDevices(CONN)));
		// A's score is the sum of three parts and B's is a single part; the next test shows the
		// same parts shared out differently.
		assertEquals(200 + 151 + 133, sc.getScores("A"));
		assertEquals(142, sc.getScores("B"));
		assertEquals(5, sc.getCumulatedStatus("B"));
		assertEquals(1, sc.getNumberOfInterpretations("B"));
		assertEquals(2, sc.getImages("B").size());
		assertEquals("Roe^John", sc.getFieldValue("B", "PNAME"));
		assertEquals(new TreeSet<String>(Arrays.asList("PNAME", "STAT")), sc.getConflictFields());
		// A lacks nothing that B has (an empty set for B), while B lacks object uid.2 from A.
		assertEquals(Collections.singletonMap("B", Collections.emptySet()), sc.getImagesMissing("A"));
		assertEquals("{A=[" + uid + ".2]}", sc.getImagesMissing("B").toString());
	}

	@Test
	public void conflictsMissingImagesAndADeviceWithoutData() throws Exception {
		String uid = TwoDevices.study(0, ""), session = "s" + System.nanoTime();
		// The file format has one line per item: FIELD name=value, OBJECT uid file, or STATUS n.
		Files.write(TestSupport.file("TMP", "studydata." + session + ".A").toPath(), "FIELD PNAME=Doe\nOBJECT 1.1 f1\n".getBytes());
		Files.write(TestSupport.file("TMP", "studydata." + session + ".B").toPath(),
				"FIELD PNAME=Roe\nFIELD ACCNO=77\nOBJECT 1.1 f1\nOBJECT 1.2 f2\nSTATUS 5\n".getBytes());
		StudyComparator sc = new StudyComparator(session, uid);
		assertTrue(sc.collectStudyData(CONN, true));
		// ACCNO counts as a conflict although only B's file gives it.
		assertEquals(new TreeSet<String>(Arrays.asList("ACCNO", "PNAME")), sc.getConflictFields());
		Map<String, Set<ObjectData>> missing = sc.getImagesMissing("A");
		assertEquals("{B=[1.2]}", missing.toString());
		assertEquals(200 + 133, sc.getScores("A"));
		assertEquals(151 + 142, sc.getScores("B"));

		// Without B's file collectStudyData returns false, all four score parts go to A, only
		// PNAME conflicts, and B has no missing-image map at all.
		TestSupport.file("TMP", "studydata." + session + ".B").delete();
		sc = new StudyComparator(session, uid);
		assertFalse(sc.collectStudyData(CONN, true));
		assertEquals(200 + 151 + 142 + 133, sc.getScores("A"));
		assertEquals(Collections.singleton("PNAME"), sc.getConflictFields());
		assertEquals(Collections.emptyMap(), sc.getImagesMissing("A"));
		assertNull(sc.getImagesMissing("B"));
	}

	@Test
	public void locksOnEveryDeviceAndReportsFailures() throws Exception {
		String uid = TwoDevices.study(0, "");
		StudyComparator sc = new StudyComparator("s" + System.nanoTime(), uid);
		Vector<Properties> failed = new Vector<Properties>();
		// On a fresh study IsLocked fails on both devices, giving one Properties per device in
		// order A, B with IMLock=FAILED.
		assertFalse(sc.lock("IsLocked", "admin", false, CONN, failed));
		assertEquals(2, failed.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0 ? "A" : "B", failed.get(i).getProperty("DEVICE"));
			assertEquals("FAILED", failed.get(i).getProperty("IMLock"));
		}
		failed.clear();
		// Break succeeds here on an unlocked study; a comparator with another session then finds
		// the study locked on both devices.
		assertTrue(sc.lock("Break", "admin", false, CONN, failed));
		sc = new StudyComparator("o" + System.nanoTime(), uid);
		assertTrue(sc.lock("IsLocked", "admin", false, CONN, failed));
		assertEquals(0, failed.size());
		try {
			// Port 1 makes B unreachable, so only B is reported, with IMLockError=unreachable; the
			// finally block restores B's host for the later tests.
			TestSupport.sql("update Dctarget set HOST='127.0.0.1:1' where ID='B'");
			assertFalse(sc.lock("IsLocked", "admin", false, CONN, failed));
			assertEquals(1, failed.size());
			assertEquals("B", failed.get(0).getProperty("DEVICE"));
			assertEquals("unreachable", failed.get(0).getProperty("IMLockError"));
		} finally {
			TestSupport.sql("update Dctarget set HOST='" + TwoDevices.HOST_B + "' where ID='B'");
		}
		// B is still listed from Dctarget while it cannot be reached.
		assertArrayEquals(new String[] {"A", "B"}, sc.getDevices(CONN));
	}

	@Test
	public void obsolescenceAnsweredHereAndOneDeviceAway() throws Exception {
		String uid = TwoDevices.study(0, "Obsolete=yes\n");
		// TwoDevices.study wrote Obsolete=yes on both devices; the question is answered on A
		// itself and one device away on B.
		assertTrue(StudyComparator.rmiIsStudyObsoleteAt(null, uid, "A"));
		assertTrue(StudyComparator.rmiIsStudyObsoleteAt(null, uid, "B"));
		assertFalse(StudyComparator.rmiIsStudyObsoleteAt(null, TwoDevices.study(0, ""), "B"));
		try {
			// An unknown device ends in IMException with the no-route message.
			StudyComparator.rmiIsStudyObsoleteAt(null, uid, "Z");
			fail();
		} catch (IMException e) {
			assertEquals("No route toward target device Z", e.getMessage());
		}
		try {
			TestSupport.sql("update Dctarget set HOST='127.0.0.1:1' where ID='B'");
			// With B unreachable the call throws instead of returning false.
			StudyComparator.rmiIsStudyObsoleteAt(null, uid, "B");
			fail();
		} catch (IMException e) {
			assertTrue(e.getMessage().contains("could not be get from B"));
		} finally {
			TestSupport.sql("update Dctarget set HOST='" + TwoDevices.HOST_B + "' where ID='B'");
		}
	}

	@Test
	public void aLockBelongsToTheSessionThatTookIt() throws Exception {
		String uid = TwoDevices.study(0, "");
		StudyComparator mine = new StudyComparator("s" + System.nanoTime(), uid), other = new StudyComparator("o" + System.nanoTime(), uid);
		Vector<Properties> failed = new Vector<Properties>();
		assertTrue(mine.lock("Break", "admin", false, CONN, failed));
		// IsLocked is false for the session that holds the lock and true for any other session.
		assertFalse(mine.lock("IsLocked", "admin", false, CONN, failed));
		failed.clear();
		// Unlock from a session that does not hold the lock fails on both devices and leaves the
		// lock in place.
		assertFalse(other.lock("Unlock", "admin", false, CONN, failed));
		assertEquals(2, failed.size());
		assertTrue(other.lock("IsLocked", "admin", false, CONN, failed));
		assertTrue(mine.lock("Unlock", "admin", false, CONN, failed));
		assertFalse(other.lock("IsLocked", "admin", false, CONN, failed));
	}
}

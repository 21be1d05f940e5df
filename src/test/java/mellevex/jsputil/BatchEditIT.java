/*
 * Drives the batch edit page over HTTP as the admin user, first through the checks of step 1, then
 * through the lock handling that step 1 offers, and last through the step 2 save that uses the
 * context token step 1 hands back. The fixture seeds studies 9.1 to 9.7 and deletes their lock
 * files, so the class starts with none of them locked. The tests share these rows and any locks
 * left behind. The two-device test adds a second device and sets study ownership through
 * storestate files, so part of the save has to go to another device.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.ITSupport;
import mellevex.TestSupport;
import mellevex.dotcom.TwoDevices;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.IMLock;

import java.io.File;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Batch edit through /cases/batchEdit.jsp: the checks of step 1, the save of step 2 here and on another device. */
public class BatchEditIT {
	static final String PAGE = "/cases/batchEdit.jsp";

	@BeforeClass
	public static void fixture() throws Exception {
		// The viewer is started once for the class, and admin gets rights A before any request is
		// made; restore ends what start set up.
		ViewerITSupport.start();
		ViewerITSupport.admin("A", null);
		// 9.3 has SRCSTUDY 9.1, which makes it the shortcut that step 1 rejects, and 9.4 has STAT
		// -5, the row the mixed orders and studies check trips on. LIKE '9._' matches one
		// character after the dot, so only these short uids are removed.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '9._'",
				"INSERT INTO Dcstudy (STYIUID, SRCSTUDY, PNAME, MODALITY, STAT, STYDESCR) VALUES ('9.1', '9.1', 'Doe^A', 'CT', 20, 'be'),"
						+ "('9.2', '9.2', 'Doe^B', 'MR', 20, 'be'), ('9.3', '9.1', 'Doe^C', 'CT', 20, 'be'),"
						+ "('9.4', '9.4', 'Doe^D', 'CT', -5, 'be'), ('9.5', '9.5', 'Doe^E', 'CT', 20, 'be'), ('9.6', '9.6', 'Doe^F', 'CT', 20, 'be'),"
						+ "('9.7', '9.7', 'Doe^G', 'CT', 20, 'be')");
		// Locks live as files under VAR/locks at the hashed uid path, so deleting them unlocks all
		// seven studies before any test runs.
		for (int i = 1; i <= 7; i++) TestSupport.file("VAR", "locks/" + DirHash.getHashed("9." + i)).delete();
	}

	@AfterClass
	public static void restore() throws Exception {
		ViewerITSupport.end();
	}

	/**
	 * Fails with the body as message unless the reply is HTTP 200, so error pages must also come
	 * back as 200 for their content checks to run.
	 */
	static String post(String form) throws Exception {
		ITSupport.Response r = ITSupport.post(PAGE, form);
		assertEquals(r.body, 200, r.code);
		return r.body;
	}

	/** The cContext of the step 2 form that step 1 prints when all checks pass. */
	static String context(String body) {
		// The token must be word characters only; find takes the first cContext hidden field in
		// the page.
		Matcher m = Pattern.compile("name=\"cContext\" value=\"(\\w+)\"").matcher(body);
		assertTrue(body, m.find());
		return m.group(1);
	}

	@Test
	public void checksOfStep1() throws Exception {
		// Selecting 9.1 together with its shortcut 9.3 gives a page that lists the shortcut row as
		// "Doe, C" and offers a skip link with a fresh context plus a back link to the decoded
		// cBack value.
		String body = post("cGr=9.1&cGr=9.3&cBack=%2Fback");
		assertTrue(body.contains("Cannot edit the following sortcut, batch editing shortcuts is not supported."));
		assertTrue(body.contains("<td>Doe, C</td>"));
		assertTrue(body.contains("<a href=\"" + PAGE + "?cContext="));
		assertTrue(body.contains("title=\"SkipThem\"") && body.contains("<a href=\"/back\">"));
		// Each pair is the posted form and the expected error: mixing in the -5 row, selecting no
		// study at all, and naming uid 9.9, which has no row.
		for (String[] c : new String[][] {{"cGr=9.1&cGr=9.4", "Batch editing orders and studies mixed is not supported."},
				{"cBack=%2Fback", "At least one study should be selected."}, {"cGr=9.1&cGr=9.9", "Could not find study 9.9 in database."}}) {
			body = post(c[0]);
			assertTrue(body, body.contains("<th>Batch Error</th>") && body.contains(c[1]));
		}
	}

	@Test
	public void lockedStudiesSkippedOrBrokenThenSavedHere() throws Exception {
		// A second session with regID "other" takes 9.2 through the Break action, so admin finds
		// 9.2 locked by someone else.
		IMSession other = new IMSession();
		other.regID = "other";
		IMLock.lockStudy(other, "9.2", "Break", new Properties());
		String body = post("cGr=9.1&cGr=9.2");
		assertTrue(body, body.contains("The followin study is locked, you may break the lock, or skip it."));
		// The href escapes & as &amp;, so the captured group stops before the escaped cSkip, and
		// the GET adds it back unescaped.
		Matcher m = Pattern.compile("<a href=\"(" + Pattern.quote(PAGE) + "\\?cContext=\\w+)&amp;cSkip=true\">").matcher(body);
		assertTrue(body, m.find() && body.contains("title=\"Break\""));
		// Skipping leaves 9.2 with other, gives admin 9.1, and returns a step 2 context.
		context(ITSupport.get(m.group(1) + "&cSkip=true").body);
		assertEquals("other", IMLock.getLock("9.2").getProperty("IMLockUser"));
		assertEquals("admin", IMLock.getLock("9.1").getProperty("IMLockUser"));
		// Posting again now finds both studies locked, so only the break link is offered.
		body = post("cGr=9.1&cGr=9.2");
		assertTrue(body, body.contains("The followin studies are locked, you may break the locks."));
		m = Pattern.compile("<a href=\"(" + Pattern.quote(PAGE) + "\\?cContext=\\w+)&amp;cBreak=true\">").matcher(body);
		assertTrue(body, m.find());
		// Breaking moves 9.2 to admin; the context from this reply is the one used for the save.
		String ctx = context(ITSupport.get(m.group(1) + "&cBreak=true").body);
		assertEquals("admin", IMLock.getLock("9.2").getProperty("IMLockUser"));

		// %5E decodes to ^, so PANM becomes New^Batch; the result has one name/modality line per
		// study, and the save releases both locks.
		body = post("cContext=" + ctx + "&cSave=true&PANM=New%5EBatch");
		assertTrue(body, body.contains("<th>Batch edit results</th>"));
		assertTrue(body, body.contains("<pre>Doe, A/CT -> SAVED.\nDoe, B/MR -> SAVED.\n</pre>"));
		assertEquals("New^Batch", StudyToolbox.getStudyProperties("9.2", new String[] {"PANM"}, null).getProperty("PANM"));
		assertTrue(IMLock.getLock("9.1").isEmpty() && IMLock.getLock("9.2").isEmpty());
		// Posting the same context with no field values yields "Nothing changed." rather than a
		// second save.
		assertTrue(post("cContext=" + ctx + "&cSave=true").contains("Nothing changed."));
	}

	@Test
	public void savedOnTheOwnerDeviceByRmi() throws Exception {
		TwoDevices.setUp();
		TwoDevices.config("C.Parent=B\n");
		// Device B gets its own rows for 9.5 and 9.6, so the copy on B can be checked apart from
		// the local one.
		TwoDevices.sqlB("INSERT INTO Dcstudy (STYIUID, SRCSTUDY, PNAME, MODALITY, STAT, STYDESCR) VALUES ('9.5', '9.5', 'Doe^E', 'CT', 20, 'be'),"
				+ "('9.6', '9.6', 'Doe^F', 'CT', 20, 'be')");
		// Even indexes are the 9.5 files and name B as owner; odd indexes are the 9.6 files and
		// name C. This sends 9.5 to B and 9.6 to C, here and on B alike.
		File[] states = {TestSupport.file("VAR", "storestate/" + DirHash.getHashed("9.5")), TestSupport.file("VAR", "storestate/" + DirHash.getHashed("9.6")),
				TwoDevices.fileB("VAR", "storestate/" + DirHash.getHashed("9.5")), TwoDevices.fileB("VAR", "storestate/" + DirHash.getHashed("9.6"))};
		for (int i = 0; i < states.length; i++) Helper.writeTextFile(states[i].getPath(), i % 2 == 0 ? "OwnerDevice=B\n" : "OwnerDevice=C\n");
		try {
			// cBreak=true in step 1 takes every lock at once, so the reply already holds a step 2
			// context.
			String ctx = context(post("cGr=9.7&cGr=9.5&cGr=9.6&cBreak=true"));
			Properties lock = new Properties();
			// Asked with IsLocked, 9.5 reports admin as its holder, while 9.6 has no local lock.
			IMLock.lockStudy(null, "9.5", "IsLocked", lock);
			assertEquals("admin", lock.getProperty("IMLockUser"));
			assertTrue(IMLock.getLock("9.6").isEmpty());
			String body = post("cContext=" + ctx + "&cSave=true&PANM=Remote%5EName");
			// 9.7 is saved here and 9.5 on B, in cGr order. The call to C fails, so 9.6 is
			// reported by uid and name as FAILED.
			assertTrue(body, body.startsWith("<pre>Doe, G/CT -> SAVED.\nDoe, E/CT -> SAVED.\n", body.indexOf("<pre>")));
			assertTrue(body, body.contains("Failed to call device \"C\": "));
			assertTrue(body, body.contains("9.6(Doe, F/CT) -> FAILED.\n"));
			// Only B's row has the new name; the local rows of 9.5 and 9.6 keep their old names.
			try (ResultSet rs = TwoDevices.dbB().createStatement().executeQuery("SELECT PNAME FROM Dcstudy WHERE STYIUID='9.5'")) {
				assertTrue(rs.next() && rs.getString(1).equals("Remote^Name"));
			}
			assertEquals("Doe^E", StudyToolbox.getStudyProperties("9.5", new String[] {"PANM"}, null).getProperty("PANM"));
			assertEquals("Doe^F", StudyToolbox.getStudyProperties("9.6", new String[] {"PANM"}, null).getProperty("PANM"));
		} finally {
			// Runs even after a failed assertion, so the state files and B's rows do not reach the
			// other tests.
			for (File f : states) f.delete();
			TwoDevices.sqlB("DELETE FROM Dcstudy WHERE STYIUID IN ('9.5', '9.6')");
			TwoDevices.tearDown();
		}
	}

	@Test
	public void aSaveWithoutTheLockLeavesAnotherSessionsLock() throws Exception {
		IMSession other = new IMSession();
		other.regID = "other";
		// The other session keeps its lock id in its session variables while holding 9.3.
		other.sessionVariables.setProperty("IMLockID", IMLock.lockStudy(other, "9.3", "Break", new Properties()));
		// A save posted straight with cSave and no context holds no lock on 9.3, so it reports the
		// lock stolen and leaves the other session's lock in place.
		String body = post("cSave=true&cGr=9.3&PANM=New%5EC");
		assertTrue(body, body.contains("<pre>Doe, C/CT -> FAILED: Lock has been stolen.\n</pre>"));
		assertEquals("other", IMLock.getLock("9.3").getProperty("IMLockUser"));
		// The owning session unlocks 9.3, so the other tests find it free.
		IMLock.lockStudy(other, "9.3", "Unlock", new Properties());
		assertTrue(IMLock.getLock("9.3").isEmpty());
	}
}

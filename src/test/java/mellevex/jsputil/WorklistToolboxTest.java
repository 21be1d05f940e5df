/*
 * Checks the look-ups that the prefetch worklist relies on, each against data written just for
 * that test. It covers the blocked hours in preftime.txt, signed-in sessions in Dcsession, type P
 * and A rows in Dctarget, and the prefetch and .fwd list files under USERS_DATA. The tests restore
 * what they touch: the preftime file is deleted and the Dctarget rows are removed.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Helper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/** The prefetch look-ups: blocked hours, online users, parent and archive targets, list files and their content. */
public class WorklistToolboxTest {

	@BeforeClass
	public static void schema() throws Exception {
		TestSupport.loadSchema();
	}

	@Test
	public void blockedHoursOfPreftime() throws Exception {
		// The file has seven lines of the form "day start end". A range of 0 to 24 on every line
		// blocks prefetch completely, and 0 to 0 blocks nothing.
		File f = TestSupport.file("CONF", "preftime.txt");
		try {
			Helper.writeTextFile(f.getPath(), String.join("\n", Collections.nCopies(7, "Xx 0 24")));
			assertFalse(WorklistToolbox.prefetchEnabled());
			Helper.writeTextFile(f.getPath(), String.join("\n", Collections.nCopies(7, "Xx 0 0")));
			assertTrue(WorklistToolbox.prefetchEnabled());
			// One line with an unreadable start hour is enough for prefetch to count as enabled.
			Helper.writeTextFile(f.getPath(), "Mo x 24\n" + String.join("\n", Collections.nCopies(6, "Xx 0 24")));
			assertTrue(WorklistToolbox.prefetchEnabled());
		} finally {
			f.delete();
		}
		// With no preftime.txt at all, prefetch is enabled.
		assertTrue(WorklistToolbox.prefetchEnabled());
	}

	@Test
	public void onlineUsersParentAndArchive() throws Exception {
		TestSupport.sql("DELETE FROM Dcsession WHERE USERID='u66'",
				"INSERT INTO Dcsession (USERID, IPADDR, SIGNSTAT) VALUES ('u66', '10.0.0.5', 'Yes'), ('u66', '10.0.0.6', 'N')",
				"DELETE FROM Dctarget WHERE ID IN ('v66p', 'v66a')");
		assertTrue(WorklistToolbox.isUserOnline("u66", "10.0.0.5"));
		assertFalse(WorklistToolbox.isUserOnline("u66", "10.0.0.6"));
		assertFalse(WorklistToolbox.isUserOnline("u66", "10.0.0.7"));
		// The earlier answers are kept because other P or A rows may already exist. After the test
		// rows are removed, both checks must return those earlier answers.
		boolean parent = WorklistToolbox.hasParent(), archive = WorklistToolbox.hasArchive();
		try {
			TestSupport.sql("INSERT INTO Dctarget (ID, HOST, TYPE, AE) VALUES ('v66p', 'p.invalid', 'P', 'PARENT'), ('v66a', 'a.invalid', 'A', 'ARCH')");
			assertTrue(WorklistToolbox.hasParent());
			assertTrue(WorklistToolbox.hasArchive());
		} finally {
			TestSupport.sql("DELETE FROM Dctarget WHERE ID IN ('v66p', 'v66a')");
		}
		assertEquals(parent, WorklistToolbox.hasParent());
		assertEquals(archive, WorklistToolbox.hasArchive());
	}

	@Test
	public void listFilesOfUsersGroupsAndForwards() throws Exception {
		// u66 belongs to group g66, and w66 has no group.
		TestSupport.sql("DELETE FROM Dcaccess WHERE ID IN ('u66', 'w66')",
				"INSERT INTO Dcaccess (ID, USERNAME, RIGHTS, AGROUP) VALUES ('u66', 'u66', 'V', 'g66'), ('w66', 'w66', 'V', NULL)");
		File group = TestSupport.file("USERS_DATA", "#g66/filters/0/prefetch.lst");
		File own = TestSupport.file("USERS_DATA", "u66/filters/0/prefetch.lst");
		own.delete();
		Helper.writeTextFile(group.getPath(), "");
		// Without an own list file, the group's list under "#g66" is returned. Once u66 has its
		// own file, that file is used instead. Passing true as the second argument gives null
		// here.
		assertEquals(Arrays.asList("#g66", "prefetch"), Arrays.asList(WorklistToolbox.getPrefetchListFor("u66", false)));
		Helper.writeTextFile(own.getPath(), "qf_STDE=wt-66\n");
		assertEquals(Arrays.asList("u66", "prefetch"), Arrays.asList(WorklistToolbox.getPrefetchListFor("u66", false)));
		assertNull(WorklistToolbox.getPrefetchListFor("u66", true));
		// Both rows match the list's qf_STDE filter, wt-66. 6.9.1 comes back first even though it
		// was inserted second.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYDESCR='wt-66'", "INSERT INTO Dcstudy (STYIUID, SRCSTUDY, STYDESCR) VALUES "
				+ "('6.9.2', '6.9.2', 'wt-66'), ('6.9.1', '6.9.1', 'wt-66')");
		IMSession is = new IMSession();
		is.imRequest = new IMRequest();
		WorklistResult r = WorklistToolbox.getListContentForAction(is, "u66", "prefetch");
		assertTrue(r.next() && "6.9.1".equals(r.getValue("SYUI")) && r.next() && "6.9.2".equals(r.getValue("SYUI")) && !r.next());

		String dir = TestSupport.file("USERS_DATA", "w66/filters/0/x").getParent() + "/";
		// Each .fwd list needs a .fwd.cfg beside it. "day" targets two addresses, "lite" targets
		// one with PREFETCHLITE=yes, and "bad" has no TARGET.
		for (String l : new String[] {"day", "lite", "bad"}) Helper.writeTextFile(dir + l + ".127.0.0.1.fwd", "");
		Helper.writeTextFile(dir + "day.127.0.0.1.fwd.cfg", "TARGET=10.0.0.5 10.0.0.6\n");
		Helper.writeTextFile(dir + "lite.127.0.0.1.fwd.cfg", "TARGET=10.0.0.5\nPREFETCHLITE=yes\n");
		Helper.writeTextFile(dir + "bad.127.0.0.1.fwd.cfg", "PREFETCHLITE=no\n");
		assertEquals(Arrays.asList("w66", "day"), WorklistToolbox.getFwdPrefetchLists("w66", "10.0.0.6", false));
		assertEquals(Arrays.asList("w66", "lite"), WorklistToolbox.getFwdPrefetchLists("w66", "10.0.0.5", true));
		assertTrue(WorklistToolbox.getFwdPrefetchLists(null, "10.0.0.5", false).containsAll(Arrays.asList("w66", "day")));
	}
}

/*
 * Calls /cases/index.jsp as the prefetch client and counts the packed study blocks in each reply.
 * Studies are grouped by STYDESCR, and list files in user folders pick them through qf_STDE. The
 * fixture gives admin rights V and group pfg, which has a list for pfg, and adds user pfw with a
 * list for pff. Tests write admin's own lists, a forward file of pfw and preftime.txt, and remove
 * them in finally so the group list applies again afterwards.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.ITSupport;
import mellevex.TestSupport;
import mellevex.util.Helper;

import java.io.File;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Prefetch to a workstation through /cases/index.jsp. */
public class PrefetchIT {
	static final String LISTS = "/filters/0/";

	/** Studies 8.<stde>.<i> with one image each and STYDESCR stde. */
	static void studies(String stde, int n) throws Exception {
		// Study uids are 8.<stde>.<i> and object uids 8.o.<stde>.<i>, each object one 8x8 image;
		// each table gets a single multi-row insert.
		StringBuilder s = new StringBuilder(), o = new StringBuilder();
		for (int i = 0; i < n; i++) {
			String uid = "'8." + stde + "." + i + "'";
			s.append(i == 0 ? "" : ",").append("(" + uid + ", " + uid + ", 'Doe^Pf', 'CT', 20, '" + stde + "')");
			o.append(i == 0 ? "" : ",").append("(" + uid.replace("'8.", "'8.o.") + ", " + uid + ", 'a', 8, 8)");
		}
		// Old rows of the same description go first, so repeated runs see the same studies.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYDESCR='" + stde + "'", "DELETE FROM Dcobject WHERE STYIUID LIKE '8." + stde + ".%'",
				"INSERT INTO Dcstudy (STYIUID, SRCSTUDY, PNAME, MODALITY, STAT, STYDESCR) VALUES " + s,
				"INSERT INTO Dcobject (SOPIUID, STYIUID, FNAME, IROWS, ICOLUMNS) VALUES " + o);
	}

	/**
	 * A null stde deletes the list; otherwise the list holds one filter line.
	 */
	static void list(String owner, String name, String stde) {
		File f = TestSupport.file("USERS_DATA", owner + LISTS + name);
		if (stde == null) f.delete();
		else Helper.writeTextFile(f.getPath(), "qf_STDE=" + stde + "\n");
	}

	@BeforeClass
	public static void fixture() throws Exception {
		ViewerITSupport.start();
		ViewerITSupport.admin("V", "pfg");
		TestSupport.sql("DELETE FROM Dcaccess WHERE ID='pfw'", "INSERT INTO Dcaccess (ID, USERNAME, RIGHTS) VALUES ('pfw', 'pfw', 'V')");
		studies("pfu", 2);
		studies("pfg", 1);
		studies("pff", 1);
		// 41 and 501 studies are one more than the caps of 40 and 500 checked below.
		studies("pfc", 41);
		studies("pfl", 501);
		// The group list lives in the folder "#pfg".
		list("#pfg", "prefetch.lst", "pfg");
		list("pfw", "fw.lst", "pff");
	}

	@AfterClass
	public static void restore() throws Exception {
		list("admin", "prefetch.lst", null);
		list("admin", "prefetch-lite.lst", null);
		list("pfw", "fw.127.0.0.1.fwd", null);
		TestSupport.sql("DELETE FROM Dcaccess WHERE ID='pfw'");
		ViewerITSupport.end();
	}

	/**
	 * The block printed for a study of one image; it ends in a blank line.
	 */
	static String block(String uid) {
		String url = ITSupport.BASE + "/cases/herpa.jsp?f=" + uid + "&nImgs=1&t=0";
		return "# Packed: " + url + "\n# StudyURL: " + url + "\n# PackedNo: 1\n\n";
	}

	static int count(String text, String part) {
		// Limit -1 keeps trailing empty parts, so a match at the end counts: "aXbX" split on X
		// gives three parts, count 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	static String prefetch(String query) throws Exception {
		ITSupport.Response r = ITSupport.get("/cases/index.jsp" + query);
		assertEquals(r.body, 200, r.code);
		// CRLF becomes \n so blocks compare with the strings built by block().
		return r.body.replace("\r\n", "\n");
	}

	@Test
	public void usersAndGroupsListsWithOneLogEntryPerClientAndStudy() throws Exception {
		// Dropping the prefflag folder clears the flags of earlier runs, so the first prefetch
		// below logs again.
		Helper.removeDirectoryRecursively(TestSupport.file("TMP", "prefflag/x").getParent());
		File log = TestSupport.file("LOG", "local1.log");
		String entry = "STUDY prefetch USER=\"admin\" STUDY=\"8.pfu.0\" PNAME=\"Doe^Pf\" MODALITY=\"CT\" HOST=\"127.0.0.1\"";
		int before = count(String.valueOf(Helper.readTextFile(log.getPath())), entry);
		list("admin", "prefetch.lst", "pfu");
		// Both calls return the same two studies but add one log entry, and a flag file per client
		// address and study marks what was sent.
		for (int i = 0; i < 2; i++) {
			String body = prefetch("");
			assertEquals(2, count(body, "# Packed: "));
			assertTrue(body, body.contains(block("8.pfu.0")) && body.contains(block("8.pfu.1")));
		}
		assertEquals(before + 1, count(Helper.readTextFile(log.getPath()), entry));
		assertTrue(TestSupport.file("TMP", "prefflag/127.0.0.1.8.pfu.1").isFile());
		list("admin", "prefetch.lst", null);
		// With admin's own list gone, the group list pfg applies.
		assertEquals(block("8.pfg.0"), prefetch(""));
	}

	@Test
	public void forwardedLists() throws Exception {
		list("admin", "prefetch.lst", null);
		ViewerITSupport.admin("V", null);
		Helper.writeTextFile(TestSupport.file("USERS_DATA", "pfw" + LISTS + "fw.127.0.0.1.fwd.cfg").getPath(), "TARGET=10.9.9.9 127.0.0.1\n");
		list("pfw", "fw.127.0.0.1.fwd", "");
		try {
			assertEquals(block("8.pff.0"), prefetch(""));
			assertEquals("", prefetch("?cPrefetchLite=true").trim());
		} finally {
			ViewerITSupport.admin("V", "pfg");
			list("pfw", "fw.127.0.0.1.fwd", null);
		}
	}

	@Test
	public void capsOf40And500() throws Exception {
		list("admin", "prefetch.lst", "pfc");
		list("admin", "prefetch-lite.lst", "pfl");
		try {
			// The full list stops at 40 studies and the lite list at 500.
			assertEquals(40, count(prefetch(""), "# Packed: "));
			assertEquals(500, count(prefetch("?cPrefetchLite=true"), "# Packed: "));
		} finally {
			list("admin", "prefetch.lst", null);
			list("admin", "prefetch-lite.lst", null);
		}
	}

	@Test
	public void blockedHours() throws Exception {
		list("admin", "prefetch.lst", "pfu");
		File f = TestSupport.file("CONF", "preftime.txt");
		// Seven copies of "Xx 0 24" make the reply empty; once the file is gone, the group list is
		// served again.
		Helper.writeTextFile(f.getPath(), String.join("\n", Collections.nCopies(7, "Xx 0 24")));
		try {
			assertEquals("", prefetch("").trim());
		} finally {
			f.delete();
			list("admin", "prefetch.lst", null);
		}
		assertEquals(block("8.pfg.0"), prefetch(""));
	}
}

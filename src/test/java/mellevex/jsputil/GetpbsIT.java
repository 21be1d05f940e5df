/*
 * Opens studies through /cases/getpbs.jsp and checks the named lines of the returned study
 * description. The fixture seeds 7.1 to 7.3 as one patient under STYDESCR gp-nav, plus 7.4 as a
 * packed study whose source is 7.1. A first request supplies the session id and host. Each later
 * request signs its uids with IMKey.genStudyKey over that session id, so every test depends on the
 * fixture's session. The tests cover single and several studies, expansion with priors, previous
 * and next links, dictation links and error pages.
 */
package mellevex.jsputil;

import static mellevex.jsputil.ViewerITSupport.line;
import static org.junit.Assert.*;

import mellevex.ITSupport;
import mellevex.TestSupport;
import mellevex.util.Helper;
import mellevex.util.IMKey;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Opening studies through /cases/getpbs.jsp. */
public class GetpbsIT {
	static String s_sid, s_host;

	@BeforeClass
	public static void fixture() throws Exception {
		ViewerITSupport.start();
		ViewerITSupport.admin("A", null);
		// 7.3 has status 30, and 7.1 has one object while 7.2 has two; these counts become the
		// nImgs and PackedNo values checked below.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '7._'", "DELETE FROM Dcobject WHERE STYIUID LIKE '7._'",
				"INSERT INTO Dcstudy (STYIUID, SRCSTUDY, PNAME, PID, MODALITY, THEDATE, THETIME, STAT, STYDESCR) VALUES "
						+ "('7.1', '7.1', 'Doe^Pat', 'PG7', 'CT', '20200101', '101010', 20, 'gp-nav'),"
						+ "('7.2', '7.2', 'Doe^Pat', 'PG7', 'MR', '20210101', '111111', 20, 'gp-nav'),"
						+ "('7.3', '7.3', 'Doe^Pat', 'PG7', 'CT', '20220101', '121212', 30, 'gp-nav'),"
						+ "('7.4', '7.1', 'Roe^Pat', 'PG8', 'CT', '20220101', '121212', 20, 'gp-pack')",
				"INSERT INTO Dcobject (SOPIUID, STYIUID, FNAME, IROWS, ICOLUMNS) VALUES ('7.1.1', '7.1', 'a', 8, 8),"
						+ "('7.2.1', '7.2', 'a', 8, 8), ('7.2.2', '7.2', 'b', 8, 8), ('7.4.1', '7.4', 'a', 8, 8), ('7.4.2', '7.4', 'r', 0, 0)");
		// This first reply supplies the session id used in keys and the host prefix of the
		// expected URLs.
		ITSupport.Response r = ITSupport.get("/cases/getpbs.jsp?cGr=7.2");
		s_sid = line(r.body, "SessionID");
		s_host = line(r.body, "Host");
	}

	@AfterClass
	public static void restore() throws Exception {
		ViewerITSupport.end();
	}

	/**
	 * The key binds the uid to the fixture's session and is URL-encoded for use in a query.
	 */
	static String key(String uid) {
		return Helper.URLEncode(IMKey.genStudyKey(uid, s_sid));
	}

	static ITSupport.Response open(String query) throws Exception {
		ITSupport.Response r = ITSupport.get("/cases/getpbs.jsp?" + query);
		assertEquals(r.body, 200, r.code);
		return r;
	}

	@Test
	public void oneStudyWithItsKeyAndItsVidFile() throws Exception {
		// A plain cKey applies to the single cGr, and ThisURL rewrites it as cKey_7.2 with a fresh
		// context.
		ITSupport.Response r = open("cGr=7.2&cKey=" + key("7.2"));
		assertTrue(r.header("Content-Type").startsWith("application/pb-study"));
		assertEquals("cw1", line(r.body, "Compression"));
		assertEquals("Yes", line(r.body, "MultiPart"));
		assertEquals("MR", line(r.body, "Modality"));
		assertEquals("2", line(r.body, "PackedNo"));
		assertEquals(s_host + "/cases/herpa.jsp?f=7.2&nImgs=2&t=0&cKey=" + key("7.2"), line(r.body, "StudyURL"));
		assertTrue(line(r.body, "ThisURL").matches("/cases/getpbs.jsp\\?cContext=\\w+&cGr=7.2&cKey_7.2=" + key("7.2") + "&cClone=false"));
		// The view session file in LOGIN_TMP records the status, object count and last time of
		// each opened study.
		File vid = TestSupport.file("LOGIN_TMP", line(r.body, "ViewSessionID") + ".vid");
		assertEquals("[7.2]\nStatus=20\nObjects=2\nLastTime=0\n", Helper.readTextFile(vid.getPath()));
	}

	@Test
	public void severalStudiesAndAPackedOne() throws Exception {
		// Two study blocks come back; 7.1, the source of 7.4, is given as SourceStudyURL with one
		// packed object, and the body holds "PackedNo: 1" twice.
		ITSupport.Response r = open("cGr=7.1&cGr=7.4&cKey_7.1=" + key("7.1") + "&cKey_7.4=" + key("7.4"));
		assertEquals(2, r.body.split("# Modality: ").length - 1);
		assertTrue(line(r.body, "ThisURL").contains("&cGr=7.1&cKey_7.1=" + key("7.1") + "&cGr=7.4&cKey_7.4="));
		assertEquals(s_host + "/cases/herpa.jsp?f=7.1&nImgs=1&t=0&cKey=" + key("7.1"), line(r.body, "SourceStudyURL"));
		assertEquals("1", line(r.body, "SourceStudyPackedNo"));
		assertEquals(2, r.body.split("\n# PackedNo: 1\n", -1).length - 1);
	}

	@Test
	public void expandedStudyWithItsPriors() throws Exception {
		// Expanding 7.3 with all priors under gp-nav adds 7.1 and 7.2, and ThisURL carries
		// cExpMain instead of cGr; with gp-none only 7.3 remains.
		ITSupport.Response r = open("cExpMain=7.3&cKey_7.3=" + key("7.3") + "&cExpMode=all+priors&qf_STDE=gp-nav");
		assertEquals(3, r.body.split("# StudyURL: ").length - 1);
		for (String uid : new String[] {"7.1", "7.2", "7.3"}) assertTrue(r.body.contains("herpa.jsp?f=" + uid + "&"));
		assertTrue(line(r.body, "ThisURL").endsWith("&cExpMain=7.3&cClone=false"));
		assertFalse(line(r.body, "ThisURL").contains("cGr="));
		r = open("cExpMain=7.3&cKey_7.3=" + key("7.3") + "&cExpMode=all+priors&qf_STDE=gp-none");
		assertEquals(1, r.body.split("# StudyURL: ").length - 1);
	}

	@Test
	public void previousAndNextInTheWorklist() throws Exception {
		// Sorted ascending by uid within gp-nav, 7.2 sits between 7.1 and 7.3, and 7.3, the last
		// study, gets no NextURL.
		ITSupport.Response r = open("cGr=7.2&cKey=" + key("7.2") + "&cPrevNext=true&qf_STDE=gp-nav&cSort=a_SYUI");
		assertTrue(line(r.body, "PrevURL").matches("/cases/getpbs.jsp\\?cGr=7.1&cContext=\\w+&cPrevNext=true&cClone=false"));
		assertTrue(line(r.body, "NextURL").startsWith("/cases/getpbs.jsp?cGr=7.3&cContext="));
		r = open("cGr=7.3&cKey=" + key("7.3") + "&cPrevNext=true&qf_STDE=gp-nav&cSort=a_SYUI");
		assertNull(line(r.body, "NextURL"));
		assertNotNull(line(r.body, "PrevURL"));
	}

	@Test
	public void dictateEditReportAndTranscribe() throws Exception {
		// Dictation mode gives a DictationURL and patient details in place of StudyURL.
		ITSupport.Response r = open("cGr=7.2&cKey=" + key("7.2") + "&cDictate=true");
		assertEquals("Doe^Pat 20210101", line(r.body, "PatientsName") + " " + line(r.body, "StudyDate"));
		assertTrue(line(r.body, "DictationURL").endsWith("herpa.jsp?f=7.2&nImgs=2&t=0&cKey=" + key("7.2")));
		assertTrue(line(r.body, "Dictate").contains("herpa.jsp?f=7.2&"));
		assertNull(line(r.body, "StudyURL"));
		r = open("cGr=7.2&cKey=" + key("7.2") + "&cEditReport=true");
		assertTrue(line(r.body, "EditReportURL").endsWith("&cEditReport=true"));
		assertEquals("111111 PG7", line(r.body, "StudyTime") + " " + line(r.body, "PatientID"));
		r = open("cGr=7.2&cKey=" + key("7.2") + "&cTranscribe=true");
		assertTrue(line(r.body, "TranscribeURL").endsWith("&cTranscribe=true"));
	}

	@Test
	public void errorPages() throws Exception {
		// Each case pairs a query with the expected Error header; a key made for 7.1 does not open
		// 7.2. Rights V cannot transcribe, and the last case runs with empty rights; the finally
		// restores A for the other tests.
		String[][] cases = {{"cClone=false", "No studies has been selected."},
				{"cGr=7.2&cKey=" + key("7.1"), "The key of the study 7.2 is not valid."},
				{"cGr=7.2&cKey_7.2=" + key("7.2") + "&cTranscribe=true", "You have no right to transcribe reports."},
				{"cGr=7.2&cKey=" + key("7.2"), "You have no right to open studies."}};
		ViewerITSupport.admin("V", null);
		try {
			for (String[] c : cases) {
				if (c[1].contains("open studies")) ViewerITSupport.admin("", null);
				ITSupport.Response r = open(c[0]);
				assertEquals(c[1], r.header("Error"));
				assertTrue(r.header("Content-Type").startsWith("text/html"));
				assertTrue(r.body, r.body.contains("<font color=\"red\">" + c[1] + "</font>"));
			}
		} finally {
			ViewerITSupport.admin("A", null);
		}
	}
}

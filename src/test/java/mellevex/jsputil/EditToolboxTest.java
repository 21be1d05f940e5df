/*
 * Tests the study edit helpers against a test schema and against DICOM files built with the
 * external dump2dcm tool. The fixture creates studies 6.6.1 to 6.6.4, each with a report object
 * r.dcm, and then drops the object rows of 6.6.2 and 6.6.3. It writes files only for 6.6.4 and
 * 6.6.1; the file of 6.6.1 carries a two-item sequence and a private sequence with report text,
 * which the dump tests read back. The tests share these rows, and the batch save test rewrites the
 * name and file of 6.6.4.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.dcprocessing.EditStudy;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.layout.datasource.MultiStudyDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The study edit helpers: field catalogue, form values, locked-down studies, reports in files, the local batch save. */
public class EditToolboxTest {

	/** Writes the DICOM file fname of study uid (made by dump2dcm from the dump lines) and returns it. */
	public static File dicom(String uid, String fname, String... lines) throws Exception {
		// The file goes into the study's data repository, and any older .bak is removed, so a
		// backup found later can only come from the code under test.
		File f = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, uid), fname);
		f.getParentFile().mkdirs();
		new File(f.getPath() + ".bak").delete();
		File dump = TestSupport.file("TMP", "viewer/" + fname + ".dump");
		// Every dump starts with the SOP class and the instance uid uid+".9", which matches the
		// SOPIUID that study() inserts; the caller's element lines follow.
		Helper.writeTextFile(dump.getPath(), "(0008,0016) UI =BasicTextSRStorage\n(0008,0018) UI [" + uid + ".9]\n"
				+ String.join("\n", lines) + "\n");
		// dump2dcm must be present at /usr/bin and exit with 0, or the caller fails.
		assertEquals(0, Helper.runCommandEx(new String[] {"/usr/bin/dump2dcm", dump.getPath(), f.getPath()}).getExitCode());
		return f;
	}

	/** A study row (PID P66, CT) with a report object r.dcm. */
	static void study(String uid, String pname, int stat) throws Exception {
		// Deleting first lets each run recreate the rows with the given values; the object row has
		// a fixed SOP class uid and the file name r.dcm.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYIUID='" + uid + "'", "DELETE FROM Dcobject WHERE STYIUID='" + uid + "'",
				"INSERT INTO Dcstudy (STYIUID, SRCSTUDY, PNAME, PID, MODALITY, STAT, STYDESCR) VALUES ('" + uid + "', '" + uid
						+ "', '" + pname + "', 'P66', 'CT', " + stat + ", 'ed-test')",
				"INSERT INTO Dcobject (SOPIUID, STYIUID, SOPCLUID, FNAME) VALUES ('" + uid + ".9', '" + uid
						+ "', '1.2.840.10008.5.1.4.1.1.7.1001', 'r.dcm')");
	}

	/**
	 * The file of 6.6.1, used by the file dump tests.
	 */
	static File s_report;

	@BeforeClass
	public static void fixture() throws Exception {
		TestSupport.loadSchema();
		// The statuses are 20, 50, 5 and 5; after the next delete, only 6.6.1 and 6.6.4 keep
		// report objects.
		for (String[] s : new String[][] {{"1", "Doe^John", "20"}, {"2", "Roe^Ann", "50"}, {"3", "Poe^Ed", "5"}, {"4", "Loe^Al", "5"}})
			study("6.6." + s[0], s[1], Integer.parseInt(s[2]));
		TestSupport.sql("DELETE FROM Dcobject WHERE STYIUID IN ('6.6.2', '6.6.3')");
		dicom("6.6.4", "r.dcm", "(0010,0010) PN [Loe^Al]", "(0010,4000) LT [Comment A]");
		// 6.6.1 gets two items with 0008,1155 values 1.1 and 1.2 in a sequence of undefined
		// length, then a private group whose sequence carries report text.
		s_report = dicom("6.6.1", "r.dcm", "(0010,0010) PN [Dicom^Name]", "(0010,4000) LT [Comment A]",
				"(0008,1115) SQ (Sequence with undefined length)", "(fffe,e000) na", "(0008,1155) UI [1.1]", "(fffe,e00d) na",
				"(fffe,e000) na", "(0008,1155) UI [1.2]", "(fffe,e00d) na", "(fffe,e0dd) na",
				"(f215,0010) LO [PB group A]", "(f215,1031) SQ (Sequence with undefined length)", "(fffe,e000) na",
				"(0040,a160) UT [Report text]", "(fffe,e00d) na", "(fffe,e0dd) na");
	}

	/**
	 * The cGr values are set on the request only when given, so session() with no arguments
	 * carries no studies at all.
	 */
	static IMSession session(String... cGr) {
		IMSession is = new IMSession();
		is.regID = "admin";
		is._sid = "s66";
		is.imRequest = new IMRequest();
		if (cGr.length > 0) is.imRequest.setProperty("cGr", cGr);
		return is;
	}

	@Test
	public void fieldCatalogue() {
		// Patient, comment, modality and report date fields can be edited, while uid, object and
		// file name fields cannot; PCMT is editable but is not a database column, and fromDicom
		// marks it as read from the file.
		assertTrue(EditToolbox.allEditColids.containsAll(Arrays.asList("PANM", "PAID", "PCMT", "MODA", "RPDT")));
		for (String c : new String[] {"SYUI", "SSUI", "SONR", "SOPI", "FNAM"}) assertFalse(c, EditToolbox.allEditColids.contains(c));
		assertTrue(EditToolbox.allDbColids.containsAll(Arrays.asList("PANM", "MODA", "RPDT")));
		assertFalse(EditToolbox.allDbColids.contains("PCMT"));
		assertTrue(EditToolbox.fromDicom("PCMT"));
		assertFalse(EditToolbox.fromDicom("PANM"));
	}

	@Test
	public void formValuesOfOneAndOfSeveralStudies() throws Exception {
		IMSession is = session();
		DicomItem item = StudyDataSource.staticGetDicomItem(null, "6.6.1");
		WorklistResult wlr = StudyDataSource.staticGetWLR(is, "6.6.1");
		assertTrue(wlr.next());
		SingleStudyDataSource ds = new SingleStudyDataSource(is, false, false, false, false, item, wlr, null);
		// PCMT comes from the DICOM item, while PANM and STAT come from the worklist row, so the
		// file's Dicom^Name does not show.
		assertEquals("Comment A", ds.getValue(new FieldPointer("", "PCMT")));
		assertEquals("Doe^John", ds.getValue(new FieldPointer("", "PANM")));
		assertEquals("20", ds.getValue(new FieldPointer("", "STAT")));
		// With the first flag set, SCHD reads as eight digits, an underscore and six digits.
		assertTrue(new SingleStudyDataSource(is, true, false, false, false, item, wlr, null)
				.getValue(new FieldPointer("", "SCHD")).matches("\\d{8}_\\d{6}"));

		MultiStudyDataSource multi = new MultiStudyDataSource(session("6.6.1", "6.6.2", "6.6.3"), null);
		// Across the three studies, STAT reads 50, the status of 6.6.2; a get that names a uid
		// reads that one study's column.
		assertEquals("50", multi.getValue(new FieldPointer("", "STAT")));
		assertEquals("Roe^Ann", multi.getValue("6.6.2", new FieldPointer("", "PANM")));
		try {
			// With no cGr, the constructor throws a RuntimeException with the message "No
			// studies."
			new MultiStudyDataSource(session(), null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("No studies.", e.getMessage());
		}
	}

	@Test
	public void lockedDownStudiesAreNotEditable() throws Exception {
		File state = TestSupport.file("VAR", "storestate/" + DirHash.getHashed("6.6.2"));
		try {
			// With no storestate file the study passes, and no exception is thrown.
			EditToolbox.isStudyEditable(session(), "6.6.2", "Roe^Ann", "/back");
			Helper.writeTextFile(state.getPath(), "DontEdit=yes\nRetrieved=yes\n");
			// On the first pass, DontEdit with Retrieved gives the prior study error; the file is
			// then rewritten without Retrieved, so the second pass gives edit disabled. Both
			// passes keep the back url.
			for (String title : new String[] {"Edit Error (Prior study)", "Edit Error (Edit disabled)"}) {
				try {
					EditToolbox.isStudyEditable(session(), "6.6.2", "Roe^Ann", "/back");
					fail();
				} catch (IMGeneralException e) {
					assertEquals(title, e.getTitle());
					assertEquals("/back", e.getBackUrl());
				}
				Helper.writeTextFile(state.getPath(), "DontEdit=yes\n");
			}
		} finally {
			// Removed even on failure, since the file would leave 6.6.2 not editable for the other
			// tests.
			state.delete();
		}
	}

	@Test
	public void reportsAndDumpsOfFiles() throws Exception {
		// hasReport gives false for a null path.
		assertTrue(EditToolbox.hasReport(s_report.getPath()));
		assertFalse(EditToolbox.hasReport(null));
		// Keys are group,element. With false, elements inside items are included, and 0008,1155
		// reads 1.1, the value of the first item.
		Properties p = EditToolbox.callHerelo(s_report.getPath(), false);
		assertEquals("Dicom^Name", p.getProperty("0010,0010"));
		assertEquals("1.1", p.getProperty("0008,1155"));
		assertEquals("true", p.getProperty("HasReport"));
		// With true, only top-level elements come back, so the item value is absent.
		Properties top = EditToolbox.callHerelo(s_report.getPath(), true);
		assertEquals("Comment A", top.getProperty("0010,4000"));
		assertNull(top.getProperty("0008,1155"));
		// A file that is not DICOM yields only HasReport=false.
		assertEquals("{HasReport=false}", EditToolbox.callHerelo("/etc/hostname", false).toString());
		String base = System.getProperty("mellevex.basedir");
		// callHerelo returns null when mellevex.basedir points at a missing directory; the finally
		// restores the property for the later tests.
		System.setProperty("mellevex.basedir", "/nonexistent");
		try {
			assertNull(EditToolbox.callHerelo(s_report.getPath(), false));
		} finally {
			System.setProperty("mellevex.basedir", base);
		}
	}

	@Test
	public void localBatchSaveWithItsFailures() throws Exception {
		IMSession is = session();
		Properties locks = new Properties();
		// Admin's lock id for 6.6.4 is passed keyed by uid; 6.6.2 has no entry, so it comes out as
		// lock stolen.
		locks.setProperty("6.6.4", IMLock.lockStudy(is, "6.6.4", "Break", new Properties()));
		// The config names this device A, and 6.6.3's state names owner ZZ, which the config does
		// not define, so finding the owner of 6.6.3 fails.
		File cfg = TestSupport.file("CONF", "dotcom.cfg");
		File state = TestSupport.file("VAR", "storestate/" + DirHash.getHashed("6.6.3"));
		Helper.writeTextFile(cfg.getPath(), "Self=A\n");
		Helper.writeTextFile(state.getPath(), "OwnerDevice=ZZ\n");
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("PANM", "New^Name");
		values.put("PCMT", "Comment B");
		String log;
		try {
			// In SOFT mode the changed file keeps a .bak copy, which is checked below.
			log = EditToolbox.saveBatchEdit(null, "admin", new String[] {"6.6.4", "6.6.2", "6.6.3"}, values,
					EditStudy.EditMode.SOFT, locks);
		} finally {
			cfg.delete();
			state.delete();
		}
		// Saved and stolen lines name the study as "Last, First/modality", while the line for
		// 6.6.3 starts with its uid.
		assertTrue(log, log.contains("Loe, Al/CT -> SAVED.\n"));
		assertTrue(log, log.contains("Roe, Ann/CT -> FAILED: Lock has been stolen.\n"));
		assertTrue(log, log.contains("6.6.3 -> FAILED: Acquiring owher failed: "));
		assertEquals("New^Name", StudyToolbox.getStudyProperties("6.6.4", new String[] {"PANM"}, is).getProperty("PANM"));
		File f = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, "6.6.4"), "r.dcm");
		Properties dump = EditToolbox.callHerelo(f.getPath(), false);
		// The database name and both elements of r.dcm are changed.
		assertEquals("New^Name Comment B", dump.getProperty("0010,0010") + " " + dump.getProperty("0010,4000"));
		// The soft save's backup is deleted here, so the hard save below can be checked for
		// writing none.
		assertTrue(new File(f.getPath() + ".bak").delete());
		values.remove("PANM");
		values.put("PCMT", "Comment C");
		// With PANM removed, only PCMT changes; the log already shows the new name, and HARD mode
		// leaves no backup.
		assertEquals("New, Name/CT -> SAVED.\n", EditToolbox.saveBatchEdit(null, "admin", new String[] {"6.6.4"}, values, EditStudy.EditMode.HARD, locks));
		assertEquals("Comment C", EditToolbox.callHerelo(f.getPath(), false).getProperty("0010,4000"));
		assertFalse(new File(f.getPath() + ".bak").exists());
		String ops = Helper.readTextFile(TestSupport.file("LOG", "local1.log").getPath());
		// The operations log records the user, the study with its name before the edit, and the
		// changed fields; HOST is empty in these calls, which pass null first.
		assertTrue(ops, ops.contains("STUDY edit USER=\"admin\" STUDY=\"6.6.4\" PNAME=\"Loe^Al\" MODALITY=\"CT\" HOST=\"\" FIELDS=\"PANM,PCMT\""));
	}

	@Test
	public void nonAsciiValuesReadBackInFilesOfAnyCharacterSet() throws Exception {
		// 6.6.5 gets a second object, l.dcm, whose file declares ISO_IR 100, while r.dcm declares
		// no character set.
		study("6.6.5", "Moe^Jo", 5);
		TestSupport.sql("INSERT INTO Dcobject (SOPIUID, STYIUID, FNAME) VALUES ('6.6.5.8', '6.6.5', 'l.dcm')");
		File[] files = {dicom("6.6.5", "r.dcm", "(0010,4000) LT [x]"), dicom("6.6.5", "l.dcm", "(0008,0005) CS [ISO_IR 100]")};
		Properties locks = new Properties();
		locks.setProperty("6.6.5", IMLock.lockStudy(session(), "6.6.5", "Break", new Properties()));
		HashMap<String, String> values = new HashMap<String, String>();
		// The value holds non-ASCII letters, and after a hard save each file must give the same
		// string back through DicomParser.
		values.put("PCMT", "Gr\u00fc\u00dfe");
		assertEquals("Moe, Jo/CT -> SAVED.\n", EditToolbox.saveBatchEdit(null, "admin", new String[] {"6.6.5"}, values, EditStudy.EditMode.HARD, locks));
		for (File f : files) assertEquals("Gr\u00fc\u00dfe", new DicomParser(f.getPath()).getDataset().getElementValue(0x10, 0x4000));
	}
}

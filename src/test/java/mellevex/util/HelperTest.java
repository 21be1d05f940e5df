/*
 * Covers the Helper utility's areas one test each: exception logging under a lock file, string and
 * list tools, HTML, SQL and URL encodings, text dumps, file and process handling, lock files,
 * reference counting, dates, log filters, passwords, user names and generated numbers. Several
 * tests depend on the directories TestSupport sets up and on the loaded schema, and the process
 * tests run /bin programs. The timeouts turn a hang in diffStrings or in process output handling
 * into a test failure.
 */
package mellevex.util;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Helper's purposes (logging, strings, encodings, files, programs, locks, references, dates, passwords, DICOM, numbers). */
public class HelperTest {

	@BeforeClass
	public static void schema() throws Exception {
		TestSupport.loadSchema();
	}

	@Test
	public void exceptionLogAppendsUnderItsLockUnlessTheLockIsTaken() throws Exception {
		File log = TestSupport.file("LOG", "capture.log");
		File lock = TestSupport.file("LOCK_VAR", "capture_log.lock");
		// The log is deleted first so that the "@@@" check sees only this call's entry.
		log.delete();
		Helper.EXCEPTIONLOG(new Exception("first"));
		assertTrue(Helper.readTextFile(log.getPath()).contains("@@@"));
		// The logger removes its lock file after writing.
		assertFalse(lock.exists());
		assertTrue(Helper.createLockFile(lock.getPath()));
		long len = log.length();
		// While the lock is held by someone else, the entry is dropped, not appended: the file
		// length stays the same.
		Helper.EXCEPTIONLOG(new Exception("second"));
		assertEquals(len, log.length());
		Helper.removeLockFile(lock.getPath());
	}

	@Test
	public void stringTools() {
		assertEquals("a/b", Helper.replace("a.b", ".", "/"));
		assertEquals("", Helper.replace(null, ".", "/"));
		// "0..9" is read as a character range. A character outside it, including a non-ASCII one,
		// makes the check fail.
		assertTrue(Helper.containsOnly("123", "0..9"));
		assertFalse(Helper.containsOnly("12a", "0..9"));
		assertFalse(Helper.containsOnly("12\u20ac", "0..9"));
		assertTrue(Helper.containsOnly("b\u20aca", "\u20acab"));
		assertFalse(Helper.containsAny("\u20ac", "a"));
		assertTrue(Helper.containsAny("a\u20ac", "\u20ac"));
		// Each character becomes its decimal code joined by "_", and elements are separated by
		// "X": "1.2" gives 49_46_50 and "x" gives 120.
		assertEquals("49_46_50X120", Helper.encodeList(new String[] {"1.2", "x"}));
		// Empty elements at both ends survive the round trip.
		assertEquals(Arrays.asList("", "1.2", ""), Helper.decomposeEncodedList(Helper.encodeList(new String[] {"", "1.2", ""})));
		// Lines are treated as sets: the union is sorted and holds c only once.
		assertEquals("a\nb\nc\n", Helper.unionStrings("a\nc\n", "b\nc\n"));
		assertEquals("b\n", Helper.diffStrings("a\nb\nc\n", "a\nc\n"));
	}

	@Test(timeout = 5000)
	public void diffStringsKeepsTokensSortingAfterTheEndOfB() {
		// é sorts after every line of b, and it must still be reported as missing from b.
		assertEquals("\u00e9lan\n", Helper.diffStrings("a\n\u00e9lan\n", "a\n"));
	}

	@Test
	public void encodings() {
		// With both flags set, the space becomes &nbsp; and the newline becomes <BR>.
		assertEquals("&lt;a&amp;&#39;&quot;&gt;&nbsp;b<BR>c", Helper.htmlEncode("<a&'\"> b\nc", true, true));
		// With the flag set, _ and % are escaped as well as the quote and the backslash.
		assertEquals("O\\'Brien\\\\x\\_\\%", Helper.sqlEncode("O'Brien\\x_%", true));
		// ü is encoded as the single byte %FC.
		assertEquals("a+b%26c%FC", Helper.URLEncode("a b&c\u00fc"));
		assertEquals("a b&c\u00fc", Helper.URLDecode("a+b%26c%FC"));
		assertEquals("", Helper.decodeProcessable("___NULL___"));
		// Only known entities such as &lt; are decoded. &eacute; and a bare & are left as they
		// are.
		assertEquals("a & b; &eacute; <", Helper.htmlDecode("a & b; &eacute; &lt;"));
	}

	@Test
	public void textDumpsHtmlFragmentsAndPassedParameters() {
		// Bytes are printed unsigned, so (byte) 255 shows as 255.
		assertEquals("[1, 255]", Helper.toString(new byte[] {1, (byte) 255}));
		assertEquals("[[1, 255], x]", Helper.array2String(new Object[] {new byte[] {1, (byte) 255}, "x"}));
		assertEquals("NULL", Helper.props2String(null));
		assertTrue(Helper.errorBack("Bad").contains("Bad"));
		// A length of 3 over a one-element array is reported as an HTML comment and no exception
		// is thrown.
		assertEquals("<!-- passAsForm: vector length or index ERROR -->", Helper.passAsForm("x", new String[] {"1"}, 3, 1));
		IMRequest req = new IMRequest();
		req.setProperty("a", "1");
		req.setProperty("ParentSession", "old");
		req.setProperty("b", "x y");
		assertEquals("a=1&b=x+y", Helper.passParamsExcept(req, Collections.singleton("ParentSession")));
		// A null exclusion drops nothing, and parameters keep their insertion order.
		assertEquals("a=1&ParentSession=old&b=x+y", Helper.passParamsExcept(req, (String) null));
	}

	@Test(timeout = 20000)
	public void filesAndPrograms() throws Exception {
		File f = TestSupport.file("TMP", "helper/a/b.txt");
		// The helper directory is removed first, so the write below must create the missing
		// directory a.
		Helper.removeDirectoryRecursively(new File(IMEnvBase.getEnv("TMP"), "helper").getPath());
		Helper.writeTextFile(f.getPath(), "hi");
		assertEquals("hi", Helper.readTextFile(f.getPath()));
		assertNull(Helper.readTextFile("/nope/none"));
		// 1023 ASCII characters followed by a non-ASCII one, 1024 characters in all, must read
		// back unchanged.
		String text = "a".repeat(1023) + "\u00fc";
		Helper.writeTextFile(f.getPath(), text);
		assertEquals(text, Helper.readTextFile(f.getPath()));
		assertEquals(text, Helper.runCommandEx(new String[] {"/bin/cat", f.getPath()}).getOutput());
		RunCommandResult r = Helper.runCommandEx(new String[] {"/bin/echo", "hi"});
		assertEquals("hi\n", r.getOutput());
		assertEquals(0, r.getExitCode());
		// A program that cannot be started yields null.
		assertNull(Helper.runCommand(new String[] {"/nope/none"}));
		// About 40000 lines are written to stderr before the echo, and stdout must still be
		// exactly "hi\n" without the process blocking.
		String[] noisy = {"/bin/sh", "-c", "seq 40000 >&2; echo hi"};
		assertEquals("hi\n", Helper.runCommand(noisy));
		assertEquals("hi\n", Helper.runCommandEx(noisy).getOutput());
		String lock = TestSupport.file("LOCK_VAR", "t/l.lock").getPath();
		Helper.removeLockFile(lock);
		assertTrue(Helper.createLockFile(lock));
		// The false argument makes an existing lock a refusal.
		assertFalse(Helper.createLockFile(lock, false));
		Helper.removeLockFile(lock);
		assertTrue(Helper.createLockFile(lock, false));
		Helper.removeLockFile(lock);
		String basedir = System.getProperty("mellevex.basedir");
		System.setProperty("mellevex.basedir", "/nope");
		try {
			// With the base directory pointing nowhere, the lock program cannot run, so no lock is
			// created. The property is restored in the finally block.
			assertFalse("no lock program: no lock", Helper.createLockFile(lock, false));
		} finally {
			System.setProperty("mellevex.basedir", basedir);
		}
	}

	@Test
	public void referenceCounting() {
		// nanoTime makes the object name unique, so earlier runs leave no referrers on it.
		String obj = "1.2.3." + System.nanoTime();
		// In existing-only mode a reference is refused while the object has none.
		assertFalse(Helper.addReference("OBJECTFILE", obj, "x", Helper.REFERENCE_MODE_EXISTING_ONLY));
		assertTrue(Helper.addReference("OBJECTFILE", obj, "forward_core2"));
		List<String> refs = Helper.listReferrers("OBJECTFILE", obj);
		assertEquals(Arrays.asList("forward_core2"), refs);
		assertTrue(Helper.hasReference("OBJECTFILE", obj, "forward_core2"));
		assertTrue(Helper.removeReference("OBJECTFILE", obj, "forward_core2"));
		assertFalse(Helper.hasReference("OBJECTFILE", obj, "forward_core2"));
	}

	@Test
	public void datesAndTimes() {
		// Month 0 is January.
		assertEquals("20240105_070809", Helper.calcDayTimeStr(new GregorianCalendar(2024, 0, 5, 7, 8, 9)));
		// 23:59:59 plus two seconds wraps past midnight to 00:00:01.
		assertEquals("000001", Helper.addTimes("235959", "000002"));
		// 1 hour, 2 minutes and 3 seconds is 3600 + 120 + 3 = 3723 seconds.
		assertEquals(3723, Helper.getSecondsFromTime("010203"));
		// A malformed date still yields a calendar.
		assertNotNull(Helper.getCalendarFromDate("2024ab"));
	}

	@Test
	public void logFilterShiftIsInMinutes() {
		int plain = minutes(Helper.shiftLogDTFilter("20200101_000000-20200102_000000", 0));
		int shifted = minutes(Helper.shiftLogDTFilter("20200101_000000-20200102_000000", 60));
		// A shift of 60 must move the value by 60 minutes, allowing one minute either way.
		assertTrue(Math.abs(Math.abs(plain - shifted) - 60) <= 1);
	}

	private static int minutes(String filter) {
		// Reads the number that follows the first '-' and runs up to the next space.
		String beg = filter.substring(filter.indexOf('-') + 1);
		return Integer.parseInt(beg.substring(0, beg.indexOf(' ')));
	}

	@Test
	public void passwordsAndUserNames() throws Exception {
		String md5 = Helper.encodePwd("secret");
		// The digest for a given password is fixed, and checkPwd compares against it.
		assertEquals("5EBE2294ECD0E0F08EAB7690D2A6EE69", md5);
		assertTrue(Helper.checkPwd("secret", md5));
		assertFalse(Helper.checkPwd("wrong", md5));
		// A second stored form, 13 characters long and not hex, is also accepted for the same
		// password.
		assertTrue(Helper.checkPwd("secret", "abNANd1rDfiNc"));
		TestSupport.sql("DELETE FROM Dcaccess WHERE ID='huser'", "INSERT INTO Dcaccess (ID, USERNAME) VALUES ('huser', 'Helen User')");
		assertEquals("Helen User", Helper.getUserName("huser"));
		// An id with no Dcaccess row is returned as it is.
		assertEquals("nobody", Helper.getUserName("nobody"));
	}

	@Test
	public void generatedNumbers() throws Exception {
		// The table is emptied so the first call starts from nothing.
		TestSupport.sql("DELETE FROM Schgenerated");
		assertEquals(5, Helper.handleGeneratedNumber("GNI.x", 5));
		// Numbers never go back: asking for 3 after 5 gives the next one, 6.
		assertEquals(6, Helper.handleGeneratedNumber("GNI.x", 3));
	}
}

/*
 * Drives the layout admin page over HTTP against the running server and checks both the HTML
 * returned and the effects on disk and in the stored settings. builtIn runs before and after every
 * test, resetting the default layouts for System, group rad and user bob, deleting mine.xml and
 * clearing admin's validator. Because of this the three tests can run in any order. upload builds
 * multipart bodies by hand, and redirected checks the 302 answer that successful operations send
 * back.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.ITSupport;
import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.validator.Validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The layout admin page /imadmin/reportXML.jsp through the running Jetty, logged in as admin. */
public class ReportXmlIT {
	static final String PAGE = "/imadmin/reportXML.jsp";
	/**
	 * %s is filled with the layout type, so the same file can pass or fail the page's type check.
	 */
	static final String LAYOUT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<layoutroot layouttype=\"%s\" id=\"root\">\n"
		+ "  <areagroup id=\"main\">\n    <element id=\"e1\">\n      Findings\n    </element>\n  </areagroup>\n</layoutroot>\n";
	@BeforeClass
	public static void schema() throws Exception {
		TestSupport.loadSchema();
	}

	/** Each test starts from, and leaves, the built-in report layouts and validators, whatever ran before. */
	@Before
	@After
	public void builtIn() {
		// A null name resets both report and report.Edit to their built-in default at System
		// level.
		for (String t : Arrays.asList("report", "report.Edit")) LayoutXmlToolbox.setXmlName(t, "System", null, null);
		LayoutXmlToolbox.setXmlName("report", "Group", "rad", null);
		LayoutXmlToolbox.setXmlName("report", "User", "bob", null);
		new File(LayoutCache.getXmlFileName("report", "mine.xml")).delete();
		Validator.clearUserValidatorName("report", "admin");
	}

	/** A multipart POST as the page's upload forms send it: fields, then the file in "New". */
	static ITSupport.Response upload(String query, String fileName, String content, String... kv) throws Exception {
		// The boundary must not appear in any field value or file content, or the body would be
		// split at the wrong place.
		String b = "----layoutIT";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// kv holds name/value pairs, so its length must be even; an odd count reads past the end
		// of the array.
		for (int i = 0; i < kv.length; i += 2) {
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// The file part goes last, and the closing boundary carries the trailing "--".
		out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"New\"; filename=\"" + fileName
			+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The boundary in the Content-Type header must match the one written into the body.
		return ITSupport.call("POST", PAGE + query, out.toByteArray(), "multipart/form-data; boundary=" + b, "admin:admin");
	}

	static void redirected(ITSupport.Response r, String location) {
		// The response body is used as the failure message, so a page error is shown when the
		// status is not 302.
		assertEquals(r.body, 302, r.code);
		assertTrue(r.header("Location"), r.header("Location").endsWith(location));
	}

	@Test
	public void layoutsUploadDefaultsAndCopy() throws Exception {
		// Deleting VAR/Layouts/task first shows that the page still answers 200 for a layout type
		// whose directory does not yet exist.
		File fresh = new File(IMEnvBase.getEnv("VAR"), "Layouts/task");
		for (File f : fresh.isDirectory() ? fresh.listFiles() : new File[0]) f.delete();
		fresh.delete();
		assertEquals(200, ITSupport.get(PAGE + "?cLayoutType=task").code);
		ITSupport.Response r = ITSupport.get(PAGE);
		assertEquals(200, r.code);
		// After the reset, the layout list shows the built-in default as selected.
		for (String f : Arrays.asList("function doUpload()", "function doUploadImage()", "function doUploadValidator()", "function doRefresh()",
				"alt=\"Upload\" title=\"Upload\">", "name=\"uploadForm\"", "name=\"uploadImageForm\"", "name=\"uploadValidatorForm\"", "<option value=\"@builtin@\" selected>Built in default")) {
			assertTrue(f, r.body.contains(f));
		}

		String q = "?cLayoutType=report";
		// cFileName carries a browser-style path with C:\fakepath, yet the layout is stored as
		// mine.xml and the redirect keeps the layout type.
		redirected(upload(q, "mine.xml", String.format(LAYOUT, "report"), "op", "upload", "cLayoutType", "report", "cFileName", "C:\\fakepath\\mine.xml"), "reportXML.jsp?cLayoutType=report");
		assertTrue(new File(LayoutCache.getXmlFileName("report", "mine.xml")).isFile());
		// Empty content counts as no file selected.
		assertTrue(upload(q, "empty.xml", "", "op", "upload", "cFileName", "empty.xml").body.contains("Missing parameter: No valid file selected!"));
		// A layout whose layouttype differs from the page's type is refused and not stored, which
		// the later check on other.xml confirms.
		r = upload(q, "other.xml", String.format(LAYOUT, "pacsStudy"), "op", "upload", "cFileName", "other.xml");
		assertTrue(r.body.contains("Upload failed") && r.body.contains("The XML file seems to be a pacsStudy layout."));
		// Swapping <element> for <para> makes the parser reject the unknown class.
		assertTrue(upload(q, "bad.xml", String.format(LAYOUT, "report").replace("<element", "<para"), "op", "upload", "cFileName", "bad.xml")
			.body.contains("The XML file seems to contain error(s): unknown class: para"));
		assertFalse(new File(LayoutCache.getXmlFileName("report", "other.xml")).exists());
		// A directory with the target name blocks the write. It is removed right after the call,
		// before the assertion, so a failed assertion does not leave it behind.
		File dir = new File(LayoutCache.getXmlFileName("report", "dir.xml"));
		dir.mkdirs();
		r = upload(q, "dir.xml", String.format(LAYOUT, "report"), "op", "upload", "cFileName", "dir.xml");
		dir.delete();
		assertTrue(r.body, r.body.contains("Upload failed") && r.body.contains("The layout could not be stored as dir.xml."));

		// op=default sets the default at System level, or at group or user level when cGroup or
		// cUser is given, and the redirect keeps that parameter. %40system%40 is the URL-encoded
		// @system@ entry.
		redirected(ITSupport.post(PAGE + q, "op=default&cFileName=mine.xml"), "reportXML.jsp?cLayoutType=report");
		redirected(ITSupport.post(PAGE + q, "op=default&cGroup=rad&cFileName=%40system%40"), "reportXML.jsp?cLayoutType=report&cGroup=rad");
		redirected(ITSupport.post(PAGE + q, "op=default&cUser=bob&cFileName=mine.xml"), "reportXML.jsp?cLayoutType=report&cUser=bob");
		assertEquals("mine.xml", LayoutXmlToolbox.getXmlName("report", "System", null));
		assertEquals("@system@", LayoutXmlToolbox.getXmlName("report", "Group", "rad"));
		assertEquals("mine.xml", LayoutXmlToolbox.getXmlName("report", "User", "bob"));
		// An empty cFileName and an unknown op each give an error message in the page instead of a
		// redirect.
		assertTrue(ITSupport.post(PAGE + q, "op=default&cFileName=").body.contains("Missing parameter: cFileName!"));
		assertTrue(ITSupport.post(PAGE + q, "op=foo").body.contains("Unknown operation: foo"));

		// For user bob in group rad, each level's stored choice is shown as selected, and a link
		// to copy the System setting is offered.
		r = ITSupport.get(PAGE + q + "&cUser=bob&cGroup=rad");
		assertTrue(r.body.contains("<option value=\"mine.xml\" selected>mine.xml"));
		assertTrue(r.body.contains("<option value=\"@system@\" selected>System default"));
		String copy = "reportXML.jsp?cCopySetting=System&cLayoutType=report";
		assertTrue(r.body.contains(copy));

		// Following the link sets report.Edit's System default to mine.xml, and the link then no
		// longer appears.
		assertEquals(200, ITSupport.get("/imadmin/" + copy).code);
		assertEquals("mine.xml", LayoutXmlToolbox.getXmlName("report.Edit", "System", null));
		assertFalse(ITSupport.get(PAGE + q).body.contains(copy));
	}

	@Test
	public void imagesUploadAndDelete() throws Exception {
		// With no query string, the image operations still redirect to the report layout type.
		redirected(upload("", "logo.gif", "GIF89a", "op", "uploadImage", "cImageName", "C:\\fakepath\\logo.gif"), "reportXML.jsp?cLayoutType=report");
		assertTrue(Arrays.asList(AttachmentManager.getAdminNames()).contains("logo.gif"));
		assertTrue(ITSupport.get(PAGE).body.contains("<option value=\"logo.gif\""));
		redirected(ITSupport.post(PAGE, "op=delImage&cImageName=logo.gif"), "reportXML.jsp?cLayoutType=report");
		assertFalse(Arrays.asList(AttachmentManager.getAdminNames()).contains("logo.gif"));
		// A name starting with a dot is refused, and a delete without cImageName fails.
		assertTrue(upload("", ".logo.gif", "GIF89a", "op", "uploadImage", "cImageName", ".logo.gif").body.contains("Upload failed"));
		assertTrue(ITSupport.post(PAGE, "op=delImage").body.contains("Delete failed"));
	}

	@Test
	public void validatorsUploadCompileAndChoose() throws Exception {
		String q = "?cLayoutType=report";
		// A minimal Validator subclass whose empty validate method is enough to compile.
		String src = "package report;\npublic class MyCheck extends mellevex.layout.validator.Validator {\n  public void validate() {}\n}\n";
		// Uploading through validatorOp2 compiles the source, so a class file exists and the entry
		// is listed under compiled validators.
		ITSupport.Response r = upload(q, "MyCheck.java", src, "validatorOp2", "upload", "cValidatorName", "MyCheck.java");
		assertEquals(r.body, 200, r.code);
		assertTrue(new File(Validator.getValidatorClassFileName("report", "MyCheck.java")).isFile());
		assertTrue(r.body.contains("<optgroup label=\"compiled validators\">    <option value=\"MyCheck.java\""));

		// Source that does not compile is kept and listed under non-compiled validators, along
		// with the compile error.
		r = upload(q, "Broken.java", "package report;\npublic class Broken {\n", "validatorOp2", "upload", "cValidatorName", "Broken.java");
		assertTrue(r.body.contains("Compilation error") && r.body.contains("The compile command failed"));
		assertTrue(r.body.contains("<optgroup label=\"non-compiled validators\">    <option value=\"Broken.java\""));

		// validatorOp=default stores admin's validator choice, and the reserved @default@ value
		// clears it back to null.
		r = ITSupport.post(PAGE + q, "validatorOp=default&cValUser=admin&cValidatorName=MyCheck");
		assertEquals("MyCheck", Validator.getUserValidatorName("report", "admin"));
		assertTrue(r.body.contains("<option value=\"MyCheck\" selected>MyCheck"));
		ITSupport.post(PAGE + q, "validatorOp=default&cValUser=admin&cValidatorName=%40default%40");
		assertNull(Validator.getUserValidatorName("report", "admin"));

		// Deleting by source name removes the source file, and for MyCheck the compiled class file
		// as well.
		for (String v : Arrays.asList("MyCheck.java", "Broken.java")) {
			ITSupport.post(PAGE + q, "validatorOp=delete&cValidatorName=" + v);
			assertFalse(new File(Validator.getValidatorSourceFileName("report", v)).exists());
		}
		assertFalse(new File(Validator.getValidatorClassFileName("report", "MyCheck.java")).exists());
	}
}

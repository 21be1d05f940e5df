/*
 * Exercises the layout engine on XML written to temporary files. It parses the XML and checks it,
 * renders it in each operating mode against the data of a real study row, edits the part tree as
 * the XML editor does, writes it back and checks the type catalogue. request and session build
 * servlet requests from a dynamic proxy, so no container is needed. The data method inserts one
 * study and one patient with three insurer rows, which ds and the repeating-group test read.
 */
package mellevex.layout;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.macro.button.SaveButtonMacro;
import mellevex.scheduler.SchedulerInterface;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** The layout engine: parse and check, render per mode, XML editor operations, writing, the type catalogue. */
public class LayoutTest {
	/**
	 * The tests derive broken variants of this layout by string replacement, so substrings such as
	 * colcount=2, the comment and the closing tags must stay exactly as written. Unquoted values
	 * such as field=PANM must parse too.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<layoutroot layouttype=\"report.Edit\" id=\"root\">\n"
		+ "  <areagroup id=\"main\" parttype=\"normal\">\n"
		+ "    <layouttable id=\"t1\" colcount=2>\n"
		+ "      <element id=\"e1\" field=PANM>  <!-- the patient -->\n"
		+ "        Patient:\n"
		+ "        <macro class=\"button.SaveButtonMacro\" id=\"save\"/>\n"
		+ "      </element>\n"
		+ "      <element id=\"eo\" parttype=\"editonly\">\n"
		+ "        EDITONLY\n"
		+ "      </element>\n"
		+ "      <tabbar/>\n"
		+ "    </layouttable>\n"
		+ "  </areagroup>\n"
		+ "  <areagroup id=\"add\" parttype=\"addendum\">\n"
		+ "    <element id=\"e2\" field=\"TEXT\"/>\n"
		+ "  </areagroup>\n"
		+ "</layoutroot>\n";

	/** A request with the given parameters (name, value, ...) and a Linux user agent. */
	public static HttpServletRequest request(String... kv) {
		// A LinkedHashMap keeps getParameterNames in the order the pairs were given.
		Map<String, String[]> p = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], new String[] {kv[i + 1]});
		// Every method not listed returns null, so a method with a primitive return type called on
		// this proxy would throw a NullPointerException.
		return (HttpServletRequest) Proxy.newProxyInstance(LayoutTest.class.getClassLoader(),
			new Class<?>[] {HttpServletRequest.class}, (o, m, a) -> {
				switch (m.getName()) {
					case "getParameter": return p.containsKey(a[0]) ? p.get(a[0])[0] : null;
					case "getParameterNames": return Collections.enumeration(p.keySet());
					case "getParameterMap": return p;
					case "getHeader": return "user-agent".equalsIgnoreCase((String) a[0]) ? "Mozilla/5.0 (X11; Linux)" : null;
					case "getRequestURI": return "/cases/edit.jsp";
					default: return null;
				}
			});
	}

	public static IMSession session(String... kv) {
		IMSession is = new IMSession();
		is.regID = "admin";
		is.request = request(kv);
		is.imRequest = new IMRequest(is.request);
		return is;
	}

	@BeforeClass
	public static void data() throws Exception {
		TestSupport.loadSchema();
		// STAT 20 is the value the conditional group is later compared with. The middle insurer
		// row has a NULL INSURERID, so it renders with no value.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYIUID='t7.1'", "DELETE FROM Schpatient WHERE PATIENTID=9701",
				"DELETE FROM Schpatientinsurer WHERE PATIENTID=9701",
				"INSERT INTO Dcstudy (STYIUID, PID, PNAME, STAT) VALUES ('t7.1', 'P7', 'Doe^Jane', 20)",
				"INSERT INTO Schpatient (PATIENTID, PATNAME) VALUES (9701, 'Roe^Ann')",
				"INSERT INTO Schpatientinsurer (PATIENTID, INSURERID) VALUES (9701, 97011), (9701, NULL), (9701, 97013)");
	}

	/** The source of a report edit page: study t7.1 (PANM Doe^Jane, STAT 20). */
	static SingleStudyDataSource ds() {
		IMSession is = session();
		WorklistResult wlr = StudyDataSource.staticGetWLR(is, "t7.1");
		// Moves the result onto its single row before the data source reads it.
		assertTrue(wlr.next());
		return new SingleStudyDataSource(is, false, false, false, false, null, wlr, null);
	}

	static LayoutRoot parse(String xml, String type) throws Exception {
		// parseFile takes a path, so the XML goes through a temporary file, which is removed when
		// the JVM exits.
		File f = File.createTempFile("layout", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		LayoutRoot r = LayoutRoot.parseFile(f.getPath(), type);
		// Runs check after parsing, so invalid property values surface as exceptions as well as
		// syntax errors.
		r.check();
		return r;
	}

	static String error(String xml) {
		try {
			parse(xml, "report.Edit");
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	static int count(String s, String part) {
		// The -1 limit keeps trailing empty strings, so a match at the very end is counted. For
		// example, "a|b|" split on "|" gives three pieces, which means two matches. quote makes
		// part literal rather than a regex.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void parseAndCheck() throws Exception {
		LayoutRoot r = parse(XML, "report.Edit");
		assertEquals("report.Edit", r.getLayoutType());
		assertTrue(r.getShortXmlFileName().endsWith(".xml"));
		assertTrue(r.findMacro("save") instanceof SaveButtonMacro);
		assertEquals("2", r.getDescendant("t1").getProperty("colcount"));
		assertSame(r, r.getDescendant("e2").getRoot());
		assertFalse(r.getDescendant("e2").isInType("normal"));
		assertTrue(r.getDescendant("e2").isInType("addendum"));
		assertEquals("add", r.getDescendantByType("addendum").getID());

		// Each variant breaks one rule and checks the message: a non-numeric colcount, an unknown
		// property, an unknown tag, and a parttype not allowed in this place.
		assertEquals("Invalid value3 (abc) for property (colcount)! (in t1)", error(XML.replace("colcount=2", "colcount=abc")));
		assertTrue(error(XML.replace("colcount=2", "foo=1")).startsWith("Invalid property found"));
		assertTrue(error(XML.replace("<tabbar/>", "<foo/>")).startsWith("unknown class: foo"));
		assertTrue(error(XML.replace("parttype=\"addendum\"", "parttype=\"study\"")).startsWith("Invalid value3 (study)"));
		// the messages go into an HTML message box: tags come encoded
		assertEquals("Unexpected closing tag &lt;/areagroup&gt; inside &lt;layouttable&gt;", error(XML.replace("</layouttable>", "")));
		// Truncating the XML before a closing tag reports the innermost tag still open.
		assertEquals("Unexpected end of file: missing &lt;/layoutroot&gt;", error(XML.substring(0, XML.indexOf("</layoutroot>"))));
		assertEquals("Unexpected end of file: missing &lt;/element&gt;", error(XML.substring(0, XML.indexOf("</element>"))));
		assertTrue(error(XML.substring(XML.indexOf('\n') + 1)).startsWith("The file does not start with &lt;?xml version=&quot;1.0&quot;: "));
		assertTrue(error(XML.replace("<layoutroot", "<areagroup")).startsWith("The root element &lt;layoutroot&gt; is missing in "));
		assertTrue(error(XML.replace("<!-- the patient -->", "<!-- open")).startsWith("Unclosed comment"));
		assertTrue(error(XML.replace("button.SaveButtonMacro", "button.NoMacro")).startsWith("unknown macro class"));
	}

	@Test
	public void renderInEachMode() throws Exception {
		LayoutRoot r = parse(XML, "report.Edit");
		SingleStudyDataSource ds = ds();
		// Viewing hides the editonly part and renders no input fields.
		String view = r.getHtml("", LayoutPart.VIEWING, ds, "");
		assertTrue(view.contains("Patient:") && view.contains("Doe^Jane"));
		assertFalse(view.contains("EDITONLY"));
		assertFalse(view.contains("<input"));

		// Editing shows the editonly part, the save macro's script call, and an input for PANM
		// holding the study's value.
		String edit = r.getHtml("", LayoutPart.EDITING, ds, "");
		assertTrue(edit.contains("EDITONLY") && edit.contains("submitEdit(self.document.editForm,'Save');"));
		assertTrue(edit.contains("<input type=text name=\"PANM\" value=\"Doe^Jane\">"));

		// Print and fax output drop tables and editonly parts but keep the text and values.
		for (OperatingMode m : Arrays.asList(LayoutPart.PRINTFRIENDLY, LayoutPart.FAXFRIENDLY)) {
			String print = r.getHtml("", m, ds, "");
			assertFalse(print.contains("<table") || print.contains("EDITONLY"));
			assertTrue(print.contains("Patient:") && print.contains("Doe^Jane"));
		}

		// RENDERMAP is emptied first so the assertion after the render shows that the XML-editing
		// mode leaves it empty.
		LayoutPart.RENDERMAP.clear();
		String xml = r.getHtml("", LayoutPart.XMLEDITING, ds, "");
		// The tabbar has no id in the XML, so its generated ID is read from the tree as the third
		// child of t1. All seven parts need exactly one popup each, and the total count proves
		// there are no others.
		List<String> ids = new ArrayList<String>(Arrays.asList("main", "t1", "e1", "eo", "add", "e2", r.getDescendant("t1").getChildren().get(2).getID()));
		for (String id : ids) {
			assertEquals(id, 1, count(xml, "<div class=\"popup\" id=\"" + id + "_popup\">"));
			assertTrue(id, xml.contains("togglePopup(event, '" + id + "_popup')"));
		}
		assertEquals(ids.size(), count(xml, "class=\"popup\""));
		assertTrue(xml.contains("EDITONLY") && xml.contains("[PANM]") && xml.contains("&lt;macro"));
		assertTrue(LayoutPart.RENDERMAP.isEmpty());
	}

	@Test
	public void repeatingGroupRendersOncePerRow() throws Exception {
		// The areagroup's parttype names the Schpatientinsurer table, making it a repeating group
		// for a schPatient layout.
		LayoutRoot r = parse("<?xml version=\"1.0\"?>\n<layoutroot layouttype=\"schPatient\" id=\"root\">\n<element id=\"n\" field=\"0NAM\"/>\n"
			+ "<areagroup id=\"g\" parttype=\"Schpatientinsurer\">\n<element id=\"i\" field=\"0IID\">\nInsurer:\n</element>\n</areagroup>\n</layoutroot>\n", "schPatient");
		// The source is keyed on 0PAI = 9701. joinAll is called before rendering so the insurer
		// rows are available.
		DBLayoutDataSource ds = new DBLayoutDataSource(session(), null, "Schpatient", "0PAI", "9701");
		SchedulerInterface.joinAll(ds);
		String view = r.getHtml("", LayoutPart.VIEWING, ds, "");
		// once per row, each with its row's value (the second row has none)
		assertTrue(view.contains("Roe^Ann"));
		assertEquals(3, count(view, "Insurer:"));
		// 97011 must come before the second "Insurer:", and 97013 after the last one, which shows
		// that each copy shows its own row's value.
		assertTrue(view.indexOf("97011") < view.indexOf("Insurer:", view.indexOf("Insurer:") + 1));
		assertTrue(view.indexOf("97013") > view.lastIndexOf("Insurer:"));
	}

	@Test
	public void tabsConditionsAndNester() throws Exception {
		String xml = "<?xml version=\"1.0\"?>\n<layoutroot id=\"root\">\n<tabbar/>\n<tabarea id=\"one\" title=\"First\">\n<element id=\"a\">\nAAA\n</element>\n</tabarea>\n"
			+ "<tabarea id=\"two\">\n<conditionalareagroup id=\"c\" field=\"STAT\" value=\"9\">\n<element id=\"b\">\nBBB\n</element>\n</conditionalareagroup>\n</tabarea>\n"
			+ "<datasourcenester id=\"n\">\n<element id=\"d\">\nDDD\n</element>\n</datasourcenester>\n</layoutroot>\n";
		LayoutRoot r = parse(xml, "report");
		String view = r.getHtml("", LayoutPart.VIEWING, ds(), "");
		// The condition needs STAT 9, but the study has 20, so BBB is hidden. Tab links use the
		// title or, failing that, the ID. One of the two tab areas is rendered hidden.
		assertTrue(view.contains("AAA") && view.contains("DDD") && !view.contains("BBB"));
		assertTrue(view.contains(">First</a>") && view.contains(">two</a>"));
		assertEquals(1, count(view, "class=\"tabarea\" style=\"display:none\""));
		// The XML editor shows conditional content whatever the data. Changing the condition to 20
		// makes it visible in viewing mode.
		assertTrue(r.getHtml("", LayoutPart.XMLEDITING, ds(), "").contains("BBB"));
		r.getDescendant("c").setProperty("value", "20");
		assertTrue(r.getHtml("", LayoutPart.VIEWING, ds(), "").contains("BBB"));
		try {
			// The nester already holds one element, so adding another is refused.
			r.getDescendant("n").addChild("element", null, null);
			fail();
		} catch (IMException e) {
			assertTrue(e.getMessage().startsWith("No more children"));
		}
	}

	@Test
	public void xmlEditorOperations() throws Exception {
		LayoutRoot r = parse(XML, "report.Edit");
		IMSession is = session("cFileName", "mine.xml");
		LayoutPart e1 = r.getDescendant("e1");
		String form = e1.getPropertiesForm("", is);
		assertTrue(form.contains("name=\"rty_bgcolor\"") && form.contains("<textarea name=\"elementContent\""));
		assertTrue(form.contains("name=\"saveType\" value=\"save\""));

		// Form fields carry the rty_ prefix. A blank value removes the property. The returned
		// array holds one message per failed setting, so an empty array means everything was
		// applied.
		assertEquals(0, e1.processPropertiesForm(request("rty_bgcolor", "#FFEEDD", "rty_field", " ")).length);
		assertEquals("#FFEEDD", e1.getProperty("bgcolor"));
		assertNull(e1.getProperty("field"));
		assertEquals(Arrays.asList("Setting \"bgcolor\" to \"red!\" failed (invalid value)."),
			Arrays.asList(e1.processPropertiesForm(request("rty_bgcolor", "red!"))));
		// Taking an ID already used in the tree is refused, and the old ID stays.
		assertTrue(e1.processPropertiesForm(request("rty_id", "main"))[0].contains("ID \"main\" is not unique"));
		assertEquals("e1", e1.getID());
		// A new ID and new content are applied in one submit. The content's macros replace the old
		// ones, so save is gone and c is found.
		assertEquals(0, e1.processPropertiesForm(request("rty_id", "first", "elementContent", "Name:\n<macro class=\"button.CancelButtonMacro\" id=\"c\"/>")).length);
		assertNotNull(r.findMacro("c"));
		assertNull(r.findMacro("save"));
		assertTrue(e1.processPropertiesForm(request("elementContent", "<macro class=\"Nope\"/>"))[0].startsWith("Setting Element content failed"));

		LayoutPart main = r.getDescendant("main");
		// The second argument is the ID after which the new part goes, and null puts it first.
		// Trace: [t1] becomes [element, t1], then [element, t1, element (1)], with the suffix
		// keeping IDs unique.
		main.addChild("element", null, is.imRequest);
		main.addChild("element", "t1", is.imRequest);
		assertEquals(Arrays.asList("element", "t1", "element (1)"), ids(main));
		// fwd moves a child one place toward the end and bck one place toward the start, giving
		// [t1, element (1), element].
		main.fwdChild("element");
		main.bckChild("element (1)");
		assertEquals(Arrays.asList("t1", "element (1)", "element"), ids(main));
		main.removeChild("element (1)");
		assertEquals(Arrays.asList("t1", "element"), ids(main));
		// Setting a preferred ID that is taken makes it unique with a suffix, so it becomes "t1
		// (1)".
		r.getDescendant("element").setPrefID("t1");
		assertEquals("t1 (1)", ids(main).get(1));
		// Each case must throw: removing an unknown ID, moving the last child forward, moving the
		// first child back, and adding an element inside an element.
		for (String op : Arrays.asList("remove", "fwd", "bck", "add")) {
			try {
				if ("remove".equals(op)) main.removeChild("nope");
				else if ("fwd".equals(op)) main.fwdChild("t1 (1)");
				else if ("bck".equals(op)) main.bckChild("t1");
				else e1.addChild("element", null, is.imRequest);
				fail(op);
			} catch (IMException expected) {
			}
		}
		// The clone writes the same XML but holds its own child objects.
		LayoutPart copy = main.clone(r);
		assertEquals(main.generateXML(""), copy.generateXML(""));
		assertNotSame(main.getChildren().get(0), copy.getChildren().get(0));
	}

	static List<String> ids(LayoutPart p) {
		List<String> l = new ArrayList<String>();
		for (LayoutPart c : p.getChildren()) l.add(c.getID());
		return l;
	}

	@Test
	public void writeAndReadAgain() throws Exception {
		LayoutRoot r = parse(XML, "report.Edit");
		// Quotes and angle brackets in a value are written with backslash-escaped quotes and a raw
		// <b>. Parsing the result and writing it again must give the same text and the original
		// value.
		r.getDescendant("e2").setProperty("styleClass", "say \"hi\" <b>");
		String xml = r.generateXML("");
		assertTrue(xml.startsWith(LayoutPart.FIRST_LINE_PREFIX));
		assertTrue(xml.contains("styleClass=\"say \\\"hi\\\" <b>\""));
		LayoutRoot again = parse(xml, "report.Edit");
		assertEquals(xml, again.generateXML(""));
		assertEquals("say \"hi\" <b>", again.getDescendant("e2").getProperty("styleClass"));
		assertEquals("save", again.findMacro("save").getID());
	}

	@Test
	public void layoutTypeCatalogue() throws Exception {
		List<String> names = LayoutPart.LAYOUTTYPENAMES;
		assertEquals(LayoutPart.LAYOUTTYPES.size(), names.size());
		// The display names run parallel to LAYOUTTYPES and are sorted without regard to case.
		for (int i = 1; i < names.size(); i++) assertTrue(names.get(i - 1).compareToIgnoreCase(names.get(i)) <= 0);
		assertEquals("Report edit page", names.get(LayoutPart.LAYOUTTYPES.indexOf("report.Edit")));
		// The short type is the part before the first dot. A type with no dot is returned
		// unchanged, and null stays null.
		assertEquals("schOrder", LayoutPart.getShortLayoutType("schOrder.CheckIn"));
		assertEquals("report", LayoutPart.getShortLayoutType("report"));
		assertNull(LayoutPart.getShortLayoutType(null));
		assertTrue(LayoutPart.SUBTYPEMAP.get("schOrder").contains("schOrder.Cancel"));
		assertTrue(LayoutPart.isRepeatingType("report", "addendum"));
		assertTrue(LayoutPart.isRepeatingType("schProcedure", "Schcombproc"));
		assertFalse(LayoutPart.isRepeatingType("report", "normal"));
		assertFalse(LayoutPart.isRepeatingType("schLog.Archive", "addendum"));

		// a layout of a type missing from the catalogue renders without repeating
		LayoutRoot r = parse(XML.replace(" layouttype=\"report.Edit\"", "").replace("\"TEXT\"", "\"PANM\""), "schLog.Archive");
		assertNull(((AreaGroup) r.getDescendant("add")).getRepeatType());
		assertEquals(2, count(r.getHtml("", LayoutPart.VIEWING, ds(), ""), "Doe^Jane"));
	}
}

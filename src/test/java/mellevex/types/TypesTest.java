/*
 * Exercises the field types found through the type registry. It checks status display and report
 * links, status select boxes limited by user rights, priority text, SQL and select handling,
 * long-value popups, and links between jobs, subjobs and tasks. Rows are built in memory as
 * single-row results over an empty SQL result, and requests are proxies that answer only
 * getParameter. Types receive the row, its table filters, the display properties and the session,
 * and all four affect the HTML they return.
 */
package mellevex.types;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.types.enumeration.IMTypepr;
import mellevex.types.enumeration.IMTypequ;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** The eight first-commit field types, found through the type registry. */
public class TypesTest {

	@BeforeClass
	public static void schema() throws Exception {
		TestSupport.loadSchema();
	}

	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	/** A row with the given id field and values (colid, value, ...), its table filtered by filters. */
	static Result row(String idField, Properties filters, String... kv) {
		TableParams tp = new TableParams();
		tp.setFilters(filters);
		TableDescriptor td = new TableDescriptor();
		td.setTableParams(tp);
		IMMultiValProperties v = new IMMultiValProperties();
		for (int i = 0; i < kv.length; i += 2)
			v.setPropertyArray(kv[i], new String[] { kv[i + 1] });
		return new SingleRowResult(new SQLResult(td), v, 0, new String[] { idField });
	}

	static HttpServletRequest request(String... kv) {
		Properties p = props(kv);
		// Every method other than getParameter returns null from the proxy, so calling one with a
		// primitive return type throws NullPointerException.
		return (HttpServletRequest) Proxy.newProxyInstance(TypesTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(o, m, a) -> "getParameter".equals(m.getName()) ? p.getProperty((String) a[0]) : null);
	}

	static IMSession session(String rights) {
		IMSession is = new IMSession();
		is.regRights = rights;
		is.httpx_host = "http://h";
		return is;
	}

	@Test
	public void statusReportLinkRules() {
		IMType stat = IMType.getTypeForColid("STAT");
		assertTrue(stat instanceof IMTypeSTAT);
		Properties p = props("Rights", "RT");
		IMSession is = session("R");
		Result local = row("SYUI", p, "SYUI", "1.2.3", "RSRC", "LOCAL");
		// Rights RT on the table and rights R on the user make status 0 "Unread", linked to the
		// report view with a URL-encoded back link.
		assertEquals("<A href=\"/cases/reportview.jsp?cGr=1.2.3&cBack=" + Helper.URLEncode("http://h/cases/index.jsp") + "\">Unread</A>",
				stat.displayField("0", "STAT", local, p, is));
		// When BackParams is set, the link goes through the redirPage_b JavaScript call and
		// carries no cBack parameter.
		assertEquals("<A href=\"JavaScript: redirPage_b('/cases/reportview.jsp?cGr=1.2.3')\">Final</A>",
				stat.displayField("100", "STAT", local, props("BackParams", "x"), is));
		// -5..-1 link only with report rights and the licence, which is refused
		assertEquals("Completed", stat.displayField("-5", "STAT", local, p, is));
		// A row whose RSRC is not LOCAL gets plain text, even with the needed rights.
		assertEquals("Unread", stat.displayField("0", "STAT", row("SYUI", p, "SYUI", "1.2.3", "RSRC", "REMOTE"), p, is));
		// A status that is not a number displays as an empty string.
		assertEquals("", stat.displayField("abc", "STAT", local, p, is));
		Result quoted = row("SYUI", p, "SYUI", "1.2'\"<b>", "RSRC", "LOCAL");
		// Quote, double quote and angle bracket in the id are percent-encoded in both link forms.
		assertTrue(stat.displayField("0", "STAT", quoted, p, is).startsWith("<A href=\"/cases/reportview.jsp?cGr=1.2%27%22%3Cb%3E&cBack="));
		assertTrue(stat.displayField("100", "STAT", quoted, props("BackParams", "x"), is).contains("cGr=1.2%27%22%3Cb%3E')\">"));
		// With no row and no properties, only the status name is returned.
		assertEquals("Dictated", stat.displayField("20", "STAT", null, null, is));
	}

	@Test
	public void statusSelectByRights() throws Exception {
		IMTypeSTAT stat = new IMTypeSTAT();
		String admin = stat.inputField("STAT", "20", props(), null, true, session("A"));
		// Without EmptyInit, the select is preceded by a hidden qo_ input that holds the original
		// value, 20.
		assertTrue(admin.startsWith("\n<INPUT type=hidden id='qo_STAT' name='qo_STAT' value='20'>\n\n<SELECT id='qe_STAT' name='qe_STAT'>\n <OPTION value='0'> Unread\n"));
		assertTrue(admin.contains(" <OPTION value='20' SELECTED> Dictated\n") && admin.contains("value='100'") && !admin.contains("value='-5'"));
		String neg = stat.inputField("STAT", "-40", props("EmptyInit", ""), null, true, session("A"));
		// A negative current value offers the negative statuses, such as -80 and -5, and none of
		// the non-negative ones.
		assertTrue(neg.startsWith("\n<SELECT") && neg.contains("value='-80'") && neg.contains("value='-5'") && !neg.contains("value='0'"));
		// IsShortcut and HasReport each make inputField return the plain status name in place of a
		// select.
		assertEquals("Dictated", stat.inputField("STAT", "20", props("IsShortcut", "true"), null, true, session("A")));
		assertEquals("Preliminary", stat.inputField("STAT", "60", props("HasReport", "true"), null, true, session("A")));

		// inputSTAT.conf gives rights R a permitted status of 40. The file is deleted in the
		// finally block so later tests see the default rules.
		Files.write(TestSupport.file("CONF", "inputSTAT.conf").toPath(), "rights_R=40\n".getBytes());
		try {
			String user = stat.inputField("STAT", "5", props("EmptyInit", ""), null, true, session("RX"));
			// A user holding R gets the current value 5 and the permitted 40, but not 0 or 60.
			assertTrue(user.contains("<OPTION value='5' SELECTED> Viewed") && user.contains("value='40'"));
			assertFalse(user.contains("value='0'") || user.contains("value='60'"));
			// At 80, a user holding R is given only the text, and so is a user with rights X at 5.
			assertEquals("Reviewed", stat.inputField("STAT", "80", props("EmptyInit", ""), null, true, session("R")));
			assertEquals("Viewed", stat.inputField("STAT", "5", props("EmptyInit", ""), null, true, session("X")));
		} finally {
			TestSupport.file("CONF", "inputSTAT.conf").delete();
		}

		// "*" converts to null, while a number passes through unchanged.
		assertNull(stat.convertNewValue(request("qe_STAT", "*"), "STAT"));
		assertEquals("40", stat.convertNewValue(request("qe_STAT", "40"), "STAT"));
	}

	@Test
	public void priorityTextSelectSqlAndMerge() throws Exception {
		IMType pr = IMType.getTypeForColid("PRST");
		assertTrue(pr instanceof IMTypepr);
		// Priorities accept both names and numbers. STAT maps to High, 30 to Low, and an empty
		// value falls back to Medium.
		assertEquals("High", pr.displayText("STAT"));
		assertEquals("Medium", pr.displayText("ROUTINE"));
		assertEquals("Low", pr.displayText("30"));
		assertEquals("Medium", pr.displayText(""));
		assertEquals("20", pr.convertSQL("ROUTINE"));
		assertEquals(",PRST='10'", IMType.createSQLUpdateCommandFromColid("PRST", "STAT"));
		// A DATE value splits at the underscore into THEDATE and THETIME, and the quote in the
		// time is backslash-escaped.
		assertEquals(",THEDATE='20240101',THETIME='0800\\'00'", IMType.createSQLUpdateCommandFromColid("DATE", "20240101_0800'00"));
		// getMaxPriority returns the higher of its two priorities, in short form: LOW and ROUTINE
		// give MED.
		assertEquals("MED", IMTypepr.getMaxPriority("LOW", "ROUTINE"));
		assertEquals("HIGH", IMTypepr.getMaxPriority("LOW", "STAT"));
		String sel = ((IMTypepr) pr).input("qi_PRIO", "30", false, null, null);
		// The select drops the qi_ prefix for its id and appends _pr to its name. convertNewValue
		// then reads that _pr name and gives "" when it is absent.
		assertTrue(sel.startsWith("<SELECT id=\"PRIO\" name=\"qi_PRIO_pr\">\n  <OPTION value=\"10\">High\n"));
		assertTrue(sel.contains("<OPTION value=\"30\" SELECTED>Low"));
		assertEquals("10", ((IMTypepr) pr).convertNewValue(request("qi_PRIO_pr", "10"), "qi_PRIO"));
		assertEquals("", ((IMTypepr) pr).convertNewValue(request(), "qi_PRIO"));
		// createModFileTag is private and is reached by reflection. It turns the stored 10 into
		// the name HIGH inside a tag, VR and value line.
		Method tag = IMTypepr.class.getDeclaredMethod("createModFileTag", String.class, String.class, String.class);
		tag.setAccessible(true);
		assertEquals("-t \"(0040,1003)\" -r CS -v \"HIGH\"\n", tag.invoke(pr, "0040,1003", "10", "PRST"));
		assertArrayEquals(new String[] { "Failed", "Unprocessed", "Retry", "Running", "Scheduled", "Suspended" }, new IMTypequ().enumValues());
	}

	@Test
	public void longValuesAndJobLinks() {
		IMType lo = IMType.getTypeFor("lO");
		// An empty long value is shown as "-".
		assertEquals("-", lo.displayField("", "STDE", null, null, null));
		String text = "0123456789012345678901234567890123456789";
		// A 40-character value is cut to 32 characters plus "[...]" and linked to a popup keyed by
		// the row's SYUI.
		assertEquals("<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID=1.2&cField=STDE', 'Study_Description');\">"
				+ text.substring(0, 32) + "[...]</A>", lo.displayField(text, "STDE", row("SYUI", props(), "SYUI", "1.2"), null, null));
		// A value short enough to show in full is HTML-escaped.
		assertEquals("a&lt;b", lo.displayField("a<b", "STDE", row("SYUI", props(), "SYUI", "1.2"), null, null));

		Properties q = props("1QUE", "q 1");
		IMType ti = IMType.getTypeFor("ti"), td = IMType.getTypeFor("td"), tj = IMType.getTypeFor("tj"), tn = IMType.getTypeFor("tn");
		// The job id links to the job list only when the row's id field is 1SII. The queue comes
		// from the 1QUE filter, "q 1" is URL-encoded as "q+1", and a missing queue becomes !Empty.
		assertEquals("<A href=\"/imadmin/jobs.jsp?qf_1JID=J7&qf_1QUE=q+1\">J7</A>", ti.displayField("J7", "1JID", row("1SII", q), null, null));
		assertEquals("<A href=\"/imadmin/jobs.jsp?qf_1JID=J7&qf_1QUE=!Empty\">J7</A>", ti.displayField("J7", "1JID", row("1SII", props()), null, null));
		assertEquals("J7", ti.displayField("J7", "1JID", row("1JII", q), null, null));
		assertEquals("", ti.displayField(null, "1JID", null, null, null));
		// A subjob id links only from a row whose id field is 1JII, and the job comes from the
		// row's 1JID.
		assertEquals("<A href=\"/imadmin/subjobs.jsp?qf_1SID=S3&qf_1JID=J7&qf_1QUE=q+1\">S3</A>",
				td.displayField("S3", "1SID", row("1JII", q, "1JID", "J7"), null, null));
		assertEquals("S3", td.displayField("S3", "1SID", row("1SII", q, "1JID", "J7"), null, null));
		assertEquals("<A href=\"/imadmin/subjobs.jsp?qf_1JID=J7&qf_1QUE=q+1\">4</A>", tj.displayField("4", "1NSJ", row("1JII", q, "1JID", "J7"), null, null));
		// From a 1SII row, the task-count link also carries the row's 1SID.
		assertEquals("<A href=\"/imadmin/tasksnew.jsp?qf_1JID=J7&qf_1QUE=q+1&qf_1SID=S3\">2</A>",
				tn.displayField("2", "1NTA", row("1SII", q, "1JID", "J7", "1SID", "S3"), null, null));
		assertEquals("<A href=\"/imadmin/tasksnew.jsp?qf_1JID=J7&qf_1QUE=q+1\">2</A>", tn.displayField("2", "1NTA", row("1JII", q, "1JID", "J7"), null, null));
	}
}

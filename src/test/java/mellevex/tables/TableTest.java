/*
 * Drives the table layer against three seeded studies in folder tbl5. It checks HTML cells with
 * type formatting, sort colours and AJAX refresh output, the TAB-separated export over a
 * database-backed result, the merging of two results by key, and config-file-backed results.
 * Output goes through a JspWriter that buffers text, so each assertion can take exactly what one
 * call printed. The session helper fills request parameters that the worklist parameters and table
 * descriptor read when they build their query.
 */
package mellevex.tables;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMMergeResult;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** HTML cells, the TAB-separated table, merged results and config file rows. */
public class TableTest {
	/**
	 * Exactly 40 characters long, so long-value cells must cut it to its first 32 characters and
	 * append "[...]".
	 */
	static final String LONG = "A description of forty characters, long!";

	@BeforeClass
	public static void data() throws Exception {
		TestSupport.loadSchema();
		// t5.2 has an empty name and status -5, which filters exclude. t5.3 has a null description
		// and a name holding a doubled quote and an escaped backslash, stored as O'Hara?\ under
		// MySQL string escaping.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE 't5.%'",
				"INSERT INTO Dcstudy (STYIUID, PID, PNAME, THEDATE, THETIME, STAT, STYDESCR, FOLDER) VALUES"
						+ " ('t5.1', 'P5', 'Doe^John', '20240101', '080000', 20, '" + LONG + "', 'tbl5'),"
						+ " ('t5.2', 'P5', '', '20240102', '080000', -5, 'Short', 'tbl5'),"
						+ " ('t5.3', 'P6', 'O''Hara?\\\\', '20240103', '080000', 20, NULL, 'tbl5')");
	}

	/** A JspWriter collecting the text. */
	static class Out extends JspWriter {
		/**
		 * Everything written is kept here until take() returns it and empties the buffer for the
		 * next assertion.
		 */
		final StringBuilder sb = new StringBuilder();
		/**
		 * Buffer size 0 and autoFlush true. Nothing depends on JspWriter's own buffering, since
		 * getRemaining always reports 0.
		 */
		Out() { super(0, true); }
		public void write(char[] c, int off, int len) { sb.append(c, off, len); }
		public void newLine() { sb.append('\n'); }
		public void print(boolean v) { sb.append(v); }
		public void print(char v) { sb.append(v); }
		public void print(int v) { sb.append(v); }
		public void print(long v) { sb.append(v); }
		public void print(float v) { sb.append(v); }
		public void print(double v) { sb.append(v); }
		public void print(char[] v) { sb.append(v); }
		public void print(String v) { sb.append(v); }
		public void print(Object v) { sb.append(v); }
		public void println() { newLine(); }
		public void println(boolean v) { print(v); newLine(); }
		public void println(char v) { print(v); newLine(); }
		public void println(int v) { print(v); newLine(); }
		public void println(long v) { print(v); newLine(); }
		public void println(float v) { print(v); newLine(); }
		public void println(double v) { print(v); newLine(); }
		public void println(char[] v) { print(v); newLine(); }
		public void println(String v) { print(v); newLine(); }
		public void println(Object v) { print(v); newLine(); }
		public void clear() { sb.setLength(0); }
		public void clearBuffer() { sb.setLength(0); }
		public void flush() { }
		public void close() { }
		public int getRemaining() { return 0; }
		/**
		 * Returns the text written since the last take and resets the buffer, so consecutive cell
		 * prints are checked in isolation.
		 */
		String take() { String s = sb.toString(); sb.setLength(0); return s; }
	}

	/**
	 * Params are read as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
	 * on the last name.
	 */
	static IMSession session(Out out, String... params) {
		IMSession is = new IMSession();
		is.regID = "admin";
		is.httpx_host = "http://h";
		is.out = out;
		is.imRequest = new IMRequest();
		for (int i = 0; i < params.length; i += 2)
			is.imRequest.setProperty(params[i], params[i + 1]);
		return is;
	}

	/**
	 * Same pairing rule as session: an odd number of arguments throws on the last key.
	 */
	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void dataCellsPrintTypedValuesWithSortColours() throws Exception {
		Out out = new Out();
		// Filtering on patient P5 leaves t5.1 and t5.2, and the ascending date sort puts t5.1
		// first.
		IMSession is = session(out, "cFolder", "tbl5", "qf_PAID", "P5", "cSort", "a_DATE");
		TableDescriptor td = new TableDescriptor();
		td.setTableParams(new WorklistTableParams(is, "admin", true));
		td.getTableProperties().getExtraProperties().setProperty("Rights", "R");
		td.getTableProperties().getExtraProperties().setProperty("Fields", "&qf_X=1");
		WorklistResult r = new WorklistResult(is, td);
		assertTrue(r.next());
		// DATE is the sort column, so it gets BgSort1 instead of BgLight, and the colspan of 2 is
		// written out.
		new DataCell(td, "DATE").print(is, r, null, 2, 0, 0);
		assertEquals("<TD class=\"BgSort1\" colspan=\"2\">\n01/01/2024 08:00</TD>\n", out.take());
		new DataCell(td, "PANM").print(is, r, null, 1, 0, 1);
		// The stored Doe^John is shown as "Doe, John".
		assertEquals("<TD class=\"BgLight\">\nDoe, John</TD>\n", out.take());
		new DataCell(td, "STAT").print(is, r, null, 1, 0, 2);
		// Status 20 is shown as "Dictated" and links to the report view, because Rights R lets the
		// user open reports.
		assertEquals("<TD class=\"BgLight\">\n<A href=\"/cases/reportview.jsp?cGr=t5.1&cBack="
				+ Helper.URLEncode("http://h/cases/index.jsp?qf_X=1") + "\">Dictated</A></TD>\n", out.take());
		new DataCell(td, "STDE").print(is, r, null, 1, 0, 3);
		assertEquals("<TD class=\"BgLight\">\n<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID=t5.1&cField=STDE"
				+ "&cLayoutType=pacsStudy', 'Study_Description');\">" + LONG.substring(0, 32) + "[...]</A></TD>\n", out.take());

		// The second row, t5.2, uses the alternate BgLight_2 class.
		assertTrue(r.next());
		// Only refreshing fields get a cell id and AJAX output, so below PANM prints no id and its
		// printAJAX writes nothing.
		r.setRefreshingFields(new String[] { "STAT" });
		new DataCell(td, "PANM").print(is, r, null, 1, 1, 1);
		// An empty name prints as a non-breaking space.
		assertEquals("<TD class=\"BgLight_2\">\n&nbsp;\n</TD>\n", out.take());
		// -5 would link for a user with report rights, but the licence check refuses
		new DataCell(td, "STAT").print(is, r, null, 1, 1, 2);
		// The id c1_2 is built from the last two arguments, row 1 and column 2.
		assertEquals("<TD class=\"BgLight_2\" id=\"c1_2\">\nCompleted</TD>\n", out.take());
		new DataCell(td, "STAT").printAJAX(is, r, null, 1, 2);
		new DataCell(td, "PANM").printAJAX(is, r, null, 1, 1);
		// Each refreshed cell produces one line of the form id TAB value.
		assertEquals("c1_2\tCompleted\n", out.take());
	}

	@Test
	public void tableTabSeparatedOverASourceResult() throws Exception {
		Out out = new Out();
		IMSession is = session(out);
		TableParams tp = new TableParams();
		tp.setFields(new String[] { "SYUI", "PANM", "STAT" });
		// d_ sorts descending, so t5.3 comes before t5.1. The STAT !-5 filter drops t5.2.
		tp.setSort(new String[] { "d_SYUI" });
		tp.setFilters(props("FOLD", "tbl5", "STAT", "!-5"));
		TableDescriptor td = new TableDescriptor();
		td.setTableParams(tp);
		DBLDSWrapperNatSqlResult r = new DBLDSWrapperNatSqlResult(td, DBLayoutFactory.getDefaultDBLDS(is, "pacsStudy"), 2);
		r.ignoreGlobalRestriction();
		td.setResult(r);
		Table t = new Table(td);
		t.printTabSepFieldsRow(out);
		t.printTabSepPageContent(out, true);
		// The export prints raw values: Doe^John is not reformatted and the backslash stays as
		// stored.
		assertEquals("SYUI\tPANM\tSTAT\nt5.3\tO'Hara?\\\t20\nt5.1\tDoe^John\t20\n", out.take());
		assertEquals("pacsStudy", r.getLayoutType());
		// reset rewinds the result, so next returns the first sorted row again.
		assertTrue(r.reset() && r.next());
		assertEquals("t5.3", r.getRowID());
	}

	@Test
	public void mergeDeduplicatesAndSortsByKey() throws Exception {
		IMSession is = session(new Out());
		TableParams tp = new TableParams();
		tp.setFields(new String[] { "SYUI", "PANM" });
		TableDescriptor td = new TableDescriptor();
		td.setTableParams(tp);
		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(is, "pacsStudy");
		// With status 20, result a matches t5.1 and t5.3.
		tp.setFilters(props("FOLD", "tbl5", "STAT", "20"));
		SQLResult a = new DBLDSWrapperNatSqlResult(td, ds, 2, false, true);
		// a is stepped and rewound before the shared TableParams receives b's filters.
		if (a.next())
			a.reset();
		// Result b matches only t5.3, which is also present in a.
		tp.setFilters(props("FOLD", "tbl5", "PANM", "O'Hara?\\"));
		SQLResult b = new DBLDSWrapperNatSqlResult(td, ds, 2, false, true);
		// The merge keys on SYUI: t5.3, which appears in both inputs, is returned once, and rows
		// come out in key order, whatever the input order.
		IMMergeResult m = new IMMergeResult(new SQLResult[] { b, a }, td.getFieldManager(), tp, new String[] { "SYUI" });
		assertTrue(m.next());
		assertEquals("t5.1", m.getValue("SYUI"));
		assertEquals("Doe^John", m.getValue("PANM", ""));
		assertTrue(m.next());
		// Row numbers count from zero, so the second merged row is 1.
		assertEquals(1, m.getRowNum());
		assertEquals("O'Hara?\\", m.getValue("PANM"));
		assertFalse(m.next());
		// countAll gives 2, not 3, because the duplicate key counts once.
		assertEquals(2, m.countAll());
	}

	@Test
	public void configFileRowsOverrideDirectoryFirst() throws Exception {
		File def = TestSupport.file("TMP", "cfr/def/x.cfg"), ovr = TestSupport.file("TMP", "cfr/ovr/x.cfg");
		Files.write(def.toPath(), "D\n".getBytes());
		// In the override file, comment and blank lines are skipped and " B " is trimmed, leaving
		// rows A and B.
		Files.write(ovr.toPath(), "# comment\n\nA\n B \n".getBytes());
		// The override directory (last argument) is read in place of the default directory while
		// it holds the file.
		Result r = new ConfigFileResult("x.cfg", def.getParent(), ovr.getParent());
		assertTrue(r.next());
		assertEquals("A", r.getValue(""));
		assertTrue(r.next());
		assertEquals("B", r.getValue(""));
		assertFalse(r.next());
		ovr.delete();
		// With the override gone, the default file's single row D is used.
		r = new ConfigFileResult("x.cfg", def.getParent(), ovr.getParent());
		assertTrue(r.next());
		assertEquals("D", r.getValue(""));
		Files.write(TestSupport.file("CONF", "t5.lst").toPath(), "Reason 1\nReason 2\n".getBytes());
		// This form reads t5.lst from the CONF directory and exposes each line as the value of
		// column 0ZRC. Any other column reads null.
		r = new ConfigFileResult("0ZRC", "t5.lst", "", true, false);
		assertTrue(r.next() && r.next());
		assertEquals("Reason 2", r.getValue("0ZRC"));
		assertNull(r.getValue("0ZXX"));
	}
}

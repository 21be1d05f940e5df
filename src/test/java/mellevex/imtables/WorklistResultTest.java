/*
 * Exercises WorklistResult over fixed rows in Dcstudy, Dcobject and CacheState with UIDs beginning
 * "t4.", inserted once per class after the leftovers are removed. Studies t4.1 to t4.4 are in
 * folder tbl4, t4.5 has no folder, and t4.6 to t4.8 are in tbl4t. session() sets user admin and
 * folder tbl4, then applies name/value pairs, so a later cFolder pair overrides the folder. wr()
 * turns such a session into a result, and list() with listResult() builds one from a saved user
 * list file. The tests cover filters, sorting, pages, changed-first order, object-table fields,
 * local-only lists, prefetch, row limits, neighbours, prior expansion and access.
 */
package mellevex.imtables;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.lists.GenericUserList;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The worklist over Dcstudy (folder "tbl4"): filters, order, pages, prefetch, neighbours, priors, access. */
public class WorklistResultTest {

	@BeforeClass
	public static void data() throws Exception {
		TestSupport.loadSchema();
		// The SQL literal for t4.4 stores O'Roe?\Ann. t4.6 and t4.7 have no time. t4.1 has three
		// objects, one of them 0 by 0. ws1 holds t4.1 loaded and t4.3 not loaded.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE 't4.%'", "DELETE FROM Dcobject WHERE STYIUID LIKE 't4.%'",
				"DELETE FROM CacheState WHERE STYIUID LIKE 't4.%'",
				"INSERT INTO Dcstudy (STYIUID, PID, PNAME, THEDATE, THETIME, STAT, CHGD, STYDESCR, FOLDER) VALUES"
						+ " ('t4.1', 'P1', 'Doe^John', '20240101', '080000', 20, NULL, 'Chest', 'tbl4'),"
						+ " ('t4.2', 'P1', 'Doe^John', '20240201', '080000', 5, 'true', 'Head', 'tbl4'),"
						+ " ('t4.3', 'P1', 'Doe^John', '20240301', '080000', -5, NULL, 'Knee', 'tbl4'),"
						+ " ('t4.4', 'P2', 'O''Roe?\\\\Ann', '20240115', '090000', 5, NULL, 'Hand', 'tbl4'),"
						+ " ('t4.5', 'P1', 'Doe^John', '20231201', '080000', 20, NULL, 'Foot', ''),"
						+ " ('t4.6', 'P3', 'Poe^Al', '20240101', NULL, 5, NULL, 'Arm', 'tbl4t'), ('t4.7', 'P3', 'Poe^Al', '20240102', NULL, 5, NULL, 'Arm', 'tbl4t'),"
						+ " ('t4.8', 'P3', 'Poe^Al', '20240101', '093000', 5, NULL, 'Arm', 'tbl4t')",
				"INSERT INTO Dcobject (SOPIUID, STYIUID, IROWS, ICOLUMNS) VALUES ('t4.1.1', 't4.1', 512, 512),"
						+ " ('t4.1.2', 't4.1', 512, 512), ('t4.1.3', 't4.1', 0, 0), ('t4.2.1', 't4.2', 256, 256)",
				"INSERT INTO CacheState (STYIUID, WSID, LOADED) VALUES ('t4.1', 'ws1', 1), ('t4.2', 'ws2', 1), ('t4.3', 'ws1', 0)");
	}

	/**
	 * Arguments are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static IMSession session(String... params) {
		IMSession is = new IMSession();
		is.regID = "admin";
		is.regRights = "A";
		is.httpx_host = "http://h";
		is.imRequest = new IMRequest();
		is.imRequest.setProperty("cFolder", "tbl4");
		for (int i = 0; i < params.length; i += 2)
			is.imRequest.setProperty(params[i], params[i + 1]);
		return is;
	}

	static WorklistResult wr(String... params) {
		IMSession is = session(params);
		return new WorklistResult(is, new WorklistTableParams(is, "admin", true));
	}

	static List<String> uids(Result r) {
		List<String> l = new ArrayList<String>();
		// Reading consumes the result; reset() is needed to read it again.
		while (r.next())
			l.add(r.getValue("SYUI"));
		return l;
	}

	@Test
	public void filtersSortPagesAndFolder() {
		// P1 in tbl4 matches t4.1, t4.2 and t4.3 (t4.5 is outside the folder); by descending date
		// page 1 of size 2 holds t4.3 and t4.2, while countAll counts all 3 matches.
		WorklistResult r = wr("qf_PAID", "P1", "cSort", "d_DATE", "cPage", "1", "cPageSize", "2");
		assertEquals(Arrays.asList("t4.3", "t4.2"), uids(r));
		assertEquals(3, r.countAll());
		assertEquals(Arrays.asList("t4.1"), uids(wr("qf_PAID", "P1", "cSort", "d_DATE", "cPage", "2", "cPageSize", "2")));
		// The range 0-20 drops t4.3 (-5); t4.4 and t4.2 both have STAT 5, and t4.4 comes first
		// with its earlier date.
		assertEquals(Arrays.asList("t4.4", "t4.2", "t4.1"), uids(wr("qf_STAT", "(0-20)()()", "cSort", "a_STAT")));
		assertEquals(Arrays.asList("t4.3", "t4.4", "t4.2", "t4.1"), uids(wr("qf_STAT", "(-5-20)()()", "cSort", "a_STAT")));
		// Negative bounds are written with a second minus: -80--1 keeps only STAT -5.
		assertEquals(Arrays.asList("t4.3"), uids(wr("qf_STAT", "(-80--1)()()")));
		// A leading "!" negates the value.
		assertEquals(Arrays.asList("t4.4"), uids(wr("qf_PAID", "!P1")));
		// The list -5;20 keeps exactly those statuses, so both studies with 5 drop out.
		assertEquals(Arrays.asList("t4.3", "t4.1"), uids(wr("qf_STAT", "-5;20:", "cSort", "a_STAT")));
		// a value with quote, backslash and "?" is written escaped into the text (WorklistResult runs it again as text)
		assertEquals(Arrays.asList("t4.4"), uids(wr("qf_PANM", "O'Roe?\\Ann")));
		// changed-first puts CHGD='true' with STAT>0 first
		assertEquals(Arrays.asList("t4.2", "t4.1", "t4.3"), uids(wr("qf_PAID", "P1", "cChangedFirst", "true")));
		// setGlobal drops the folder condition, so t4.5 with its 2023 date joins and comes first.
		WorklistResult all = wr("qf_PAID", "P1");
		all.setGlobal(true);
		assertEquals(Arrays.asList("t4.5", "t4.1", "t4.2", "t4.3"), uids(all));
		// a field of the object table: one row per study, its objects' values joined by "\"
		IMSession is = session("qf_PAID", "P1", "cSort", "a_DATE");
		WorklistTableParams p = new WorklistTableParams(is, "admin", true);
		p.setFields(new String[] { "SOPI" });
		WorklistResult objs = new WorklistResult(is, p);
		assertTrue(objs.next());
		assertEquals("t4.1.1\\t4.1.2\\t4.1.3", objs.getValue("SOPI"));
		// countAll counts studies, 3, although t4.1 alone has three objects.
		assertEquals(3, objs.countAll());
	}

	@Test
	public void localOnlyReadsTheCacheStateOfTheWorkstation() {
		// Only studies with LOADED=1 for that client appear: t4.3 is on ws1 but not loaded, and
		// ws9 has none.
		assertEquals(Arrays.asList("t4.1"), uids(wr("cLocalOnly", "true", "cClientID", "ws1")));
		assertEquals(Arrays.asList("t4.2"), uids(wr("cLocalOnly", "true", "cClientID", "ws2")));
		assertEquals(0, uids(wr("cLocalOnly", "true", "cClientID", "ws9")).size());
	}

	static WorklistTableParams list(String name, String text, boolean prefetch) throws Exception {
		// The list file is written where GenericUserList expects it for user u4, as key=value
		// lines.
		File f = new File(GenericUserList.getListFileName(0, "u4", name));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return new WorklistTableParams("u4", name, prefetch);
	}

	static WorklistResult listResult(WorklistTableParams p) {
		TableDescriptor td = new TableDescriptor();
		td.setFieldManager(new IMSQLFieldManager("Dcfields", "Dctypes", new String[] { "Dcstudy", "Dcobject", "CacheState" }));
		td.setTableParams(p);
		return new WorklistResult(session(), td, true, true);
	}

	@Test
	public void prefetchListGroupsImageObjectsPerStudy() throws Exception {
		// N counts a study's image objects: t4.1 gives 2, without its 0 by 0 object, and t4.2
		// gives 1; t4.3 has no objects and gives no row, so there are two rows.
		WorklistResult r = listResult(list("pref", "FOLDER=tbl4\nqf_PAID=P1\nSORT=a_DATE\n", true));
		assertTrue(r.next());
		assertEquals("t4.1", r.getPrefetchFieldValue("STYIUID"));
		assertEquals("2", r.getPrefetchFieldValue("N"));
		assertEquals("Doe^John", r.getValue("PANM"));
		assertTrue(r.next());
		assertEquals("1", r.getPrefetchFieldValue("N"));
		assertFalse(r.next());
		assertEquals(2, r.countAll());
	}

	@Test
	public void rowLimitCutsRowsAndCount() throws Exception {
		WorklistTableParams p = list("lim", "FOLDER=tbl4\nSORT=a_DATE\nROWLIMIT=2\n", false);
		WorklistResult r = listResult(p);
		// ROWLIMIT 2 keeps the first two by date, t4.1 and t4.4; countAll also stops at 2, and
		// isComplete reports the cut.
		assertEquals(Arrays.asList("t4.1", "t4.4"), uids(r));
		assertEquals(2, r.countAll());
		assertFalse(r.isComplete());
		assertTrue(r.reset());
		assertEquals(2, uids(r).size());
		WorklistTableParams q = list("lim3", "FOLDER=tbl4\nSORT=a_DATE\nROWLIMIT=3\n", false);
		// Limit 3 keeps t4.1, t4.4 and t4.2, so page 2 of size 2 holds only t4.2.
		q.setDefaultPage(2);
		q.setDefaultPageSize(2);
		assertEquals(Arrays.asList("t4.2"), uids(new WorklistResult(session(), q)));
		assertTrue(new WorklistResult(session(), list("nolim", "FOLDER=tbl4\n", false)).isComplete());
	}

	@Test
	public void findRowAndNeighboursInTheListOrder() throws Exception {
		WorklistResult r = wr("qf_PAID", "P1", "cSort", "a_DATE");
		// Before the first next() the lookup gives null; afterwards it returns the previous and
		// next UIDs and moves to the row found.
		assertNull(r.findRowByID("t4.2"));
		assertTrue(r.next());
		assertArrayEquals(new String[] { "t4.1", "t4.3" }, r.findRowByID("t4.2"));
		assertEquals("t4.2", r.getValue("SYUI"));
		assertEquals("5", r.getValue("STAT"));
		Properties v2 = r.getSortingValues();
		assertEquals("20240201_080000", v2.getProperty("DATE"));
		// The first row has no previous neighbour, so the first slot is null.
		assertArrayEquals(new String[] { null, "t4.2" }, r.findRowByID("t4.1"));
		Properties v1 = r.getSortingValues();
		r.findRowByID("t4.3");
		Properties v3 = r.getSortingValues();
		assertNull(r.findRowByID("nope"));

		// neighbours in the date order, whatever the page and the changed-first key (t4.2 first) say
		WorklistResult p = wr("qf_PAID", "P1", "cSort", "a_DATE", "cPage", "1", "cPageSize", "1", "cChangedFirst", "true");
		assertEquals(Arrays.asList("t4.2"), uids(p));
		// Neighbours come from the saved sorting values in date order, although the page holds
		// only t4.2 and changed-first puts t4.2 first.
		assertArrayEquals(new String[] { null, "t4.2" }, p.getNeighbourRowsByValues(v1));
		assertArrayEquals(new String[] { "t4.1", "t4.3" }, p.getNeighbourRowsByValues(v2));
		assertArrayEquals(new String[] { "t4.2", null }, p.getNeighbourRowsByValues(v3));
	}

	@Test
	public void expandIntoPriorsSkipsThePrimary() throws Exception {
		// t4.2 (20240201) has two priors: t4.1 and t4.5 (20231201); t4.5 is found outside the tbl4
		// folder.
		WorklistResult r = wr("qf_SYUI", "t4.2", "cExpMode", "all priors");
		assertTrue(r.next());
		assertTrue(r.isExpanded());
		SingleRowResult[] rows = r.expandRow(session(), true);
		// the priors: the patient's studies up to the primary's date, newest first (the later t4.3 is none)
		assertEquals(2, rows.length);
		assertEquals("t4.1", rows[0].getValue("SYUI"));
		assertEquals("t4.5", rows[1].getRowID());
		assertEquals("LOCAL", rows[1].getRecordSource());
		assertEquals(2, r.getExpandedRowCount(null));

		// With relevant priors and prefetch, only t4.1 comes back, and it carries its prefetch
		// count of 2.
		WorklistResult p = listResult(list("prefx", "FOLDER=tbl4\nqf_SYUI=t4.2\nEXPMODE=relevant priors\n", true));
		assertTrue(p.next());
		rows = p.expandRow(session(), true);
		assertEquals(1, rows.length);
		assertEquals("t4.1", rows[0].getValue("SYUI"));
		assertEquals("Doe^John", rows[0].getValue("PANM"));
		assertEquals("2", rows[0].getValue("N___"));

		// Without cExpMode the mode is none: isExpanded is false and expandRow throws.
		WorklistResult none = wr();
		assertTrue(none.next());
		assertFalse(none.isExpanded());
		try {
			none.expandRow(session(), true);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Unhandled expansion type: none", e.getMessage());
		}
	}

	@Test
	public void aMissingTimeCountsAsEmptyInDateFiltersAndPriors() {
		// The missing time counts as empty, so on 20240101 t4.6 sorts before t4.8 (093000); t4.7
		// falls on the next day.
		assertEquals(Arrays.asList("t4.6", "t4.8", "t4.7"), uids(wr("cFolder", "tbl4t", "qf_DATE", "(20240101-20240131)()()", "cSort", "a_DATE")));
		// For t4.7, which has no time, t4.8 comes first among the priors, ahead of t4.6 with its
		// empty time.
		WorklistResult r = wr("cFolder", "tbl4t", "qf_SYUI", "t4.7", "cExpMode", "all priors");
		assertTrue(r.next());
		SingleRowResult[] rows = r.expandRow(session(), true);
		assertEquals(2, rows.length);
		assertEquals("t4.8", rows[0].getRowID());
		assertEquals("t4.6", rows[1].getRowID());
		// a primary without a time: its date alone bounds the priors
		WorklistTableParams p = new WorklistTableParams("admin");
		PriorToolbox.getPriorResult(session(), "t4.6", p, 10, new String[] { "SYUI" }, false);
		assertEquals("(-20240101)()()", p.getFilters().getProperty("DATE"));
	}

	@Test
	public void accessOpenableAndSingleStudy() {
		WorklistResult r = wr("qf_PAID", "P1", "cSort", "a_DATE");
		// Access is checked by UID; an unknown UID or null is not in the list.
		assertTrue(r.isInAccessList("t4.1"));
		assertFalse(r.isInAccessList("nope"));
		assertFalse(r.isInAccessList(null));
		assertTrue(r.next());
		// The first row, t4.1, is openable; the third, t4.3, which has no Dcobject rows, is not.
		assertTrue(r.isOpenable());
		r.next();
		assertTrue(r.next());
		assertFalse(r.isOpenable());

		// staticGetWLR finds t4.5 by UID although the session's folder is "other", and returns it
		// as a single row; an unknown UID gives no row.
		WorklistResult s = StudyDataSource.staticGetWLR(session("cFolder", "other"), "t4.5");
		assertTrue(s.next());
		assertEquals("Doe^John", s.getValue("PANM"));
		assertEquals("Foot", s.getValue("STDE"));
		assertFalse(s.next());
		assertFalse(StudyDataSource.staticGetWLR(session(), "9.9").next());
	}

	@Test
	public void resultServices() {
		WorklistResult r = wr("qf_PAID", "P1", "cSort", "d_DATE");
		// a_DATE and a_SYUI are appended as tie-breakers; a key already sorted on, like d_DATE, is
		// not added again.
		assertArrayEquals(new String[] { "d_PANM", "a_DATE", "a_SYUI" }, r.getSortWithExtras(new String[] { "d_PANM" }));
		assertArrayEquals(new String[] { "d_DATE", "a_SYUI" }, r.getSortWithExtras(new String[] { "d_DATE" }));
		assertEquals("/art/b/expAll", Result.getExpImageName(Result.EXP_PRIOR));
		assertTrue(r.next());
		// By descending date the first row is t4.3.
		assertEquals("t4.3", r.getRowID());
		Properties first = r.getSortingValues();
		assertEquals("t4.3", first.getProperty("SYUI"));
		assertEquals("Knee", r.getValues(new String[] { "a_STDE" }).getProperty("STDE"));
		// compare gives 0 for the row's own values and a positive number once the cursor has moved
		// past them.
		assertEquals(0, r.compare(first));
		assertTrue(r.next());
		assertTrue(r.compare(first) > 0);
		assertTrue(r.compare(r.getSortingValues()) == 0);
		// Only the fields named here report as refreshing.
		r.setRefreshingFields(new String[] { "STAT" });
		assertTrue(r.isRefreshing("STAT"));
		assertFalse(r.isRefreshing("PANM"));
	}
}

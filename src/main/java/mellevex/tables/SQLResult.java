package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.QueryPart;
import mellevex.util.Helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A result read by one SQL query built from the table parameters: the fields'
 * columns, the filters as WHERE conditions, the sort as ORDER BY and the page
 * as LIMIT. Values are read from the columns named by the field manager.
 * Filter values are bound as parameters unless inlineValues().
 */
public class SQLResult extends Result {
	/** Config file(s) holding sizeThreshold for the result size log. */
	protected static final String[] RESULTLOGCFGFILE = { IMEnvBase.getEnv("CONF") + "/resultlog.cfg" };

	protected String m_selectQuery;
	protected String m_countQuery;
	/**
	 * -1 means not counted or failed. countAll reports it as 0.
	 */
	protected int m_numOfResult = -1;
	protected ResultSet m_rs;
	protected IMBaseFieldManager m_sqlFilter;
	protected QueryPart m_extraWhere = new QueryPart("");
	protected boolean m_ignoreGlobRestr;
	/** A record loaded by fillRecord (colid -> values); null = read the cursor row. */
	protected Map<String, String[]> m_record;
	/** The values of the "?" in m_selectQuery and m_countQuery, in order. */
	protected List<String> m_params = new ArrayList<String>();

	/**
	 * Maps "table.column" to the result, including false, for the JVM's lifetime. It is only
	 * touched under the class lock in hasColumn.
	 */
	private static final Map<String, Boolean> s_hasColumn = new HashMap<String, Boolean>();

	public SQLResult(TableDescriptor td) {
		super(td);
		// Other field managers fall back to the default one for table and column names.
		m_sqlFilter = m_fieldManager instanceof IMBaseFieldManager ? (IMBaseFieldManager) m_fieldManager : IMBaseFieldManager.DEFAULTFIELDMANAGER;
	}

	/** The first table of the FROM clause. */
	protected String getRootTable() {
		return m_sqlFilter.getTableName(null);
	}

	/** The table of colid, or null. */
	protected String getTableFor(String colid) {
		return m_sqlFilter.getTableName(colid);
	}

	/** The colid identifying a row, or null. */
	protected String getIdColid() {
		return null;
	}

	/** The user whose global restriction applies. */
	protected String getRegID() {
		return null;
	}

	public void ignoreGlobalRestriction() {
		m_ignoreGlobRestr = true;
	}

	/** Sets (replaces) an extra " AND ..." part of the WHERE clause. */
	public void addToWhereClause(QueryPart qp) {
		// A null part clears the extra condition.
		m_extraWhere = qp == null ? new QueryPart("") : qp;
	}

	/** True when values must be written into the query text (it is run again as text). */
	protected boolean inlineValues() {
		return false;
	}

	/** A value in the query: "?" (its value kept for binding), or a quoted literal if inlineValues(). */
	protected String lit(String v) {
		if (inlineValues())
			return "'" + esc(v) + "'";
		// Each call appends a value, so lit must be called in the order its "?" appear in the
		// final text. createQuery clears the list first.
		m_params.add(v);
		return "?";
	}

	/** The column of the root table that a child table (n rows per root row) is joined on; null if table is no child. */
	protected String getChildKey(String table) {
		return null;
	}

	protected static String esc(String v) {
		// Backslashes are doubled before quotes are doubled: "it's" gives it''s and "a\b" gives
		// a\\b.
		return v == null ? "" : v.replace("\\", "\\\\").replace("'", "''");
	}

	protected static String qualify(String table, String column) {
		// A null table leaves the column unqualified.
		return table == null ? column : table + "." + column;
	}

	/** The SQL expression of colid; "A,B" columns are concatenated with "_", a NULL B as empty. */
	protected String columnExpr(String colid) {
		String db = m_sqlFilter.getDbName(colid);
		if (db == null || db.length() == 0)
			return null;
		String t = getTableFor(colid);
		if (db.indexOf(',') < 0)
			return getSqlform(t == null ? "" : t + ".", colid);
		String[] p = db.split(",");
		// Table t with columns "X,Y" gives CONCAT(t.X,'_',IFNULL(t.Y,'')). A NULL X still makes
		// the whole value NULL.
		return "CONCAT(" + qualify(t, p[0]) + ",'_',IFNULL(" + qualify(t, p[1]) + ",''))";
	}

	protected String getSqlform(String tablePrefix, String colid) {
		return tablePrefix + m_sqlFilter.getDbName(colid);
	}

	protected String[] getSelectedColids() {
		// Fields in their given order, duplicates dropped. The id colid is added last when
		// missing, so each row stays identifiable.
		List<String> l = new ArrayList<String>();
		String[] f = getFields(m_tableParams.getFields());
		if (f != null)
			for (String c : f)
				if (!l.contains(c))
					l.add(c);
		String id = getIdColid();
		if (id != null && !l.contains(id))
			l.add(id);
		return l.toArray(new String[0]);
	}

	protected QueryPart createSelectClause() {
		// Only tables of plain columns are collected. Child tables are read by subqueries, so they
		// never multiply root rows.
		Set tables = new HashSet();
		Set<String> cols = new HashSet<String>();
		StringBuilder sb = new StringBuilder();
		for (String c : getSelectedColids()) {
			if (IMBaseFieldManager.staticIsCalculated(c)) {
				sb.append(getCalcSelClausePart(c));
				continue;
			}
			String db = m_sqlFilter.getDbName(c);
			if (db == null || db.length() == 0)
				continue;
			String t = getTableFor(c);
			String key = t == null ? null : getChildKey(t);
			if (key != null) {
				// one row per root row: the child rows' values joined by "\"
				for (String d : db.split(","))
					if (cols.add(qualify(t, d)))
						sb.append(",(SELECT GROUP_CONCAT(DISTINCT c.").append(d).append(" ORDER BY c.").append(d).append(" SEPARATOR '\\\\') FROM ").append(t).append(" c WHERE c.")
								.append(key).append('=').append(qualify(getRootTable(), key)).append(") AS ").append(cols.add(d) ? d : "`" + qualify(t, d) + "`");
				continue;
			}
			if (t != null)
				tables.add(t);
			for (String d : db.split(","))
				if (cols.add(qualify(t, d)))
					sb.append(',').append(qualify(t, d)).append(cols.add(d) ? "" : " AS `" + qualify(t, d) + "`");
		}
		// With no columns, "1" keeps the SELECT valid.
		return new QueryPart(sb.length() > 0 ? sb.substring(1) : "1", tables);
	}

	/** The select part of a calculated colid, starting with ",". */
	protected String getCalcSelClausePart(String colid) {
		return "";
	}

	protected String createGroupByClause() {
		return "";
	}

	/** The condition of one filter text (grammar: v, !v, (A-B)()() with A, B signed, v1;v2: with "a:" = from a, "a:b" = a to b), or null. */
	protected String createFilterCondition(String expr, String v) {
		if (v == null || v.length() == 0)
			return null;
		if (v.startsWith("(") && v.endsWith(")()()")) {
			String in = v.substring(1, v.length() - 5);
			// "(5-9)()()" gives >=5 AND <=9, "(-5--1)()()" gives -5 to -1, "(-9)()()" gives <=9,
			// "(5-)()()" gives >=5 and "(5)()()" gives =5.
			int i = in.indexOf('-', in.matches("-[^-]+-.*") ? 1 : 0); // "-A-B": the first '-' is A's sign; "-B": open start
			if (i < 0)
				return in.length() == 0 ? null : expr + "=" + lit(in);
			String a = in.substring(0, i), b = in.substring(i + 1);
			// An eight-digit upper bound B becomes B_999999, so values B_<suffix> still compare as
			// <= it.
			if (b.matches("\\d{8}"))
				b += "_999999";
			String c = (a.length() > 0 ? " AND " + expr + ">=" + lit(a) : "") + (b.length() > 0 ? " AND " + expr + "<=" + lit(b) : "");
			// substring(5) drops the leading " AND ".
			return c.length() == 0 ? null : "(" + c.substring(5) + ")";
		}
		// "1;3:5;7:" gives (e=1 OR (e>=3 AND e<=5) OR e>=7). Empty pieces are skipped. A lone
		// "a:b" without ';' falls through to plain equality.
		if (v.indexOf(';') >= 0 || v.endsWith(":")) {
			StringBuilder sb = new StringBuilder();
			for (String t : v.split(";")) {
				if (t.length() == 0)
					continue;
				int i = t.indexOf(':');
				String c;
				if (i < 0)
					c = expr + "=" + lit(t);
				else if (i == t.length() - 1)
					c = expr + ">=" + lit(t.substring(0, i));
				else
					c = "(" + expr + ">=" + lit(t.substring(0, i)) + " AND " + expr + "<=" + lit(t.substring(i + 1)) + ")";
				sb.append(" OR ").append(c);
			}
			return sb.length() == 0 ? null : "(" + sb.substring(4) + ")";
		}
		if (v.startsWith("!"))
			return "(" + expr + " IS NULL OR " + expr + "<>" + lit(v.substring(1)) + ")";
		return expr + "=" + lit(v);
	}

	/** "" or a sequence of " AND cond": filters, global restriction, extra part, soft delete. */
	protected QueryPart createWhereClauseQP() {
		StringBuilder sb = new StringBuilder();
		Set tables = new HashSet();
		Properties f = m_tableParams.getFilters();
		if (f != null)
			for (String colid : f.stringPropertyNames()) {
				String expr = columnExpr(colid);
				String cond = expr == null ? null : createFilterCondition(expr, f.getProperty(colid));
				if (cond == null)
					continue;
				sb.append(" AND ").append(cond);
				String t = getTableFor(colid);
				if (t != null)
					tables.add(t);
			}
		if (!m_ignoreGlobRestr) {
			QueryPart g = createGlobRestrClause(0, getRegID());
			sb.append(g.m_queryPart);
			tables.addAll(g.m_neededTables);
		}
		sb.append(m_extraWhere.m_queryPart);
		tables.addAll(m_extraWhere.m_neededTables);
		String root = getRootTable();
		// Soft-deleted rows are excluded only when the root table has a <root>_D column. NULL
		// counts as not deleted.
		if (root != null && hasColumn(root, root + "_D"))
			sb.append(" AND (" + root + "." + root + "_D IS NULL OR " + root + "." + root + "_D<>'yes')");
		return new QueryPart(sb.toString(), tables);
	}

	/** The access restriction of a user: "" or " AND ...". None here. */
	protected QueryPart createGlobRestrClause(int mode, String regID) {
		return new QueryPart("");
	}

	/** "" or a sequence of ",expr ASC|DESC". */
	protected QueryPart createOrderPart(String[] sort) {
		StringBuilder sb = new StringBuilder();
		Set tables = new HashSet();
		if (sort != null)
			for (String s : sort) {
				// The first two characters are a direction marker, one starting with "a" means
				// ascending. Entries shorter than 3 are skipped.
				if (s == null || s.length() < 3)
					continue;
				String colid = s.substring(2);
				String db = m_sqlFilter.getDbName(colid);
				if (db == null || db.length() == 0)
					continue;
				String t = getTableFor(colid);
				if (t != null)
					tables.add(t);
				for (String d : db.split(","))
					sb.append(',').append(qualify(t, d)).append(s.startsWith("a") ? " ASC" : " DESC");
			}
		return new QueryPart(sb.toString(), tables);
	}

	protected String createLimitClause() {
		int page = m_tableParams.getPage(), size = m_tableParams.getPageSize();
		// Page 3 of size 20 gives " LIMIT 40,20". A page or size of 0 or less gives no limit.
		return page > 0 && size > 0 ? " LIMIT " + (page - 1) * size + "," + size : "";
	}

	protected void addTable(List tables, String table) {
		if (table != null && !tables.contains(table))
			tables.add(table);
	}

	protected void addTables(List tables, Collection more) {
		if (more != null)
			for (Object t : more)
				addTable(tables, (String) t);
	}

	/** The table list joined; the first entry is the root. */
	protected String createFromClause(List tables) {
		// Needs a non-empty list. NATURAL LEFT JOIN joins on same-named columns and keeps root
		// rows without matches.
		StringBuilder sb = new StringBuilder((String) tables.get(0));
		for (int i = 1; i < tables.size(); i++)
			sb.append(" NATURAL LEFT JOIN ").append(tables.get(i));
		return sb.toString();
	}

	/** Assembles m_selectQuery and m_countQuery; executes nothing. */
	protected void createQuery() {
		// Parts are built in text order (select, where, order), so values added by lit line up
		// with their "?".
		m_params.clear();
		QueryPart sel = createSelectClause();
		QueryPart where = createWhereClauseQP();
		QueryPart order = createOrderPart(getSortWithExtras(m_tableParams.getSort()));
		List tables = new ArrayList();
		addTable(tables, getRootTable());
		addTables(tables, sel.m_neededTables);
		addTables(tables, where.m_neededTables);
		addTables(tables, order.m_neededTables);
		// With no table, m_selectQuery is null and generateResult returns false.
		if (tables.isEmpty()) {
			m_selectQuery = null;
			return;
		}
		// WHERE 1=1 lets every condition start with " AND ". DISTINCT drops rows duplicated by the
		// joins.
		String base = "SELECT DISTINCT " + sel.m_queryPart + " FROM " + createFromClause(tables) + " WHERE 1=1" + where.m_queryPart + createGroupByClause();
		// Counts all matches without ORDER BY or LIMIT. Those parts add no "?", so the same
		// m_params bind both queries.
		m_countQuery = "SELECT COUNT(*) FROM (" + base + ") t";
		String o = order.m_queryPart;
		m_selectQuery = base + (o.length() > 0 ? " ORDER BY " + o.substring(1) : "") + createLimitClause();
	}

	/** A scrollable statement of query with m_params bound. */
	protected PreparedStatement prepare(String query) throws SQLException {
		// Scrollable so reset() can move back with beforeFirst.
		PreparedStatement ps = IMEnv.getDB().prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		for (int i = 0; i < m_params.size(); i++)
			ps.setString(i + 1, m_params.get(i));
		return ps;
	}

	protected void runQuery() throws SQLException {
		// Closes the previous statement before the new one replaces m_rs.
		close();
		m_rs = prepare(m_selectQuery).executeQuery();
	}

	protected boolean runCountQuery() {
		try (PreparedStatement st = prepare(m_countQuery); ResultSet rs = st.executeQuery()) {
			// An empty count result counts as 0.
			m_numOfResult = rs.next() ? rs.getInt(1) : 0;
			return true;
		} catch (SQLException e) {
			Helper.DEBUG("SQLResult.runCountQuery", m_countQuery + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	protected boolean generateResult() {
		createQuery();
		// Cleared before running, so a failed run leaves -1.
		m_numOfResult = -1;
		if (m_selectQuery == null)
			return false;
		try {
			runQuery();
		} catch (SQLException e) {
			Helper.DEBUG("SQLResult.generateResult", m_selectQuery + ": " + Helper.throwable2String(e));
			return false;
		}
		// There is a result only when both the select and the count succeed.
		return runCountQuery();
	}

	public int countAll() {
		if (!m_hasResult)
			m_hasResult = generateResult();
		return Math.max(m_numOfResult, 0);
	}

	protected boolean nextRow() {
		// Drops any loaded record so field reads go back to the cursor row.
		m_record = null;
		try {
			return m_rs != null && m_rs.next();
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean reset() {
		if (m_rs == null)
			return false;
		try {
			m_rs.beforeFirst();
		} catch (SQLException e) {
			return false;
		}
		m_rowNum = -1;
		m_record = null;
		return true;
	}

	public void close() {
		try {
			// Closing the statement also closes its result set. Errors are ignored.
			if (m_rs != null)
				m_rs.getStatement().close();
		} catch (SQLException e) {
		}
		m_rs = null;
	}

	/** The value of colid in the current row of rs, or null. */
	protected String readValue(ResultSet rs, String colid) {
		String db = m_sqlFilter.getDbName(colid);
		if (rs == null || db == null || db.length() == 0)
			return null;
		String r = null;
		for (String d : db.split(",")) {
			try {
				String v;
				try {
					// The qualified label (a `t.d` alias) is tried first, then the bare column.
					// For "A,B" the parts are joined as "A_B" and NULL parts are skipped.
					v = rs.getString(qualify(getTableFor(colid), d));
				} catch (SQLException e) {
					v = rs.getString(d);
				}
				if (v != null)
					r = r == null ? v : r + "_" + v;
			} catch (SQLException e) {
				// If the bare lookup also fails, the whole colid reads as null.
				return null;
			}
		}
		return r;
	}

	/** Loads the record of the given row id(s) by id from the DB. */
	protected void fillRecord(List<String> ids, boolean fromCursor) {
		String idColid = getIdColid();
		if (idColid == null || ids == null || ids.isEmpty())
			return;
		QueryPart sel = createSelectClause();
		List tables = new ArrayList();
		addTable(tables, getRootTable());
		addTables(tables, sel.m_neededTables);
		// Only the first id is used. The statement binds just that id, not m_params.
		String q = "SELECT " + sel.m_queryPart + " FROM " + createFromClause(tables) + " WHERE " + columnExpr(idColid) + "=?";
		Map<String, String[]> rec = new HashMap<String, String[]>();
		try {
			Connection c = IMEnv.getDB();
			try (PreparedStatement ps = c.prepareStatement(q)) {
				ps.setString(1, ids.get(0));
				ResultSet rs = ps.executeQuery();
				// With no matching row or an SQL error, the record stays empty and every field
				// reads null until nextRow.
				if (rs.next())
					for (String colid : getSelectedColids()) {
						String v = readValue(rs, colid);
						if (v != null)
							rec.put(colid, new String[] { v });
					}
			}
		} catch (SQLException e) {
			Helper.DEBUG("SQLResult.fillRecord", q + ": " + Helper.throwable2String(e));
		}
		m_record = rec;
	}

	protected String[] getFieldValues(String field) {
		// Once a record is loaded, it answers every field, including missing ones, instead of the
		// cursor.
		if (m_record != null)
			return m_record.get(field);
		String v = readValue(m_rs, field);
		return v == null ? null : new String[] { v };
	}

	protected String getFieldValue(String field, String deflt) {
		String[] v = getFieldValues(field);
		// Several values are joined with "\".
		return v == null ? deflt : String.join("\\", v);
	}

	/** Whether table has column (cached). */
	public static synchronized boolean hasColumn(String table, String column) {
		String key = table + "." + column;
		Boolean b = s_hasColumn.get(key);
		if (b == null) {
			try {
				Connection c = IMEnv.getDB();
				try (ResultSet rs = c.getMetaData().getColumns(c.getCatalog(), null, table, column)) {
					b = rs.next();
				}
			} catch (SQLException e) {
				// Failures are not cached, so the next call asks the database again.
				return false;
			}
			s_hasColumn.put(key, b);
		}
		return b;
	}
}

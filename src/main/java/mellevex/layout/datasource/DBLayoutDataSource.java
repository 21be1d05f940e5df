package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.SQLResult;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A record source in the DB: a main table with an id colid, plus tables joined
 * to it (LEFT JOIN to ON from.C = to.C, C the DB column of the join colid; a
 * null colid = NATURAL LEFT JOIN). idValue names the current record (null =
 * none). With an entry set, values come from its (edited) records. A field of
 * a repeating source takes the row of its repeat pointer.
 */
public class DBLayoutDataSource extends LayoutDataSource {
	protected final IMSession m_session;
	protected DBLDSEntry m_entry;
	protected final String m_table;
	protected final String m_idColid;
	protected String m_idValue;
	protected final String m_layoutType;
	/** joined table -> {from table, join colid} in join order */
	protected final Map<String, String[]> m_joins = new LinkedHashMap<String, String[]>();
	/** repeating source -> the position of the row being rendered */
	protected final Map<String, Integer> m_repeat = new HashMap<String, Integer>();

	public DBLayoutDataSource(IMSession is, DBLDSEntry entry, String table, String idColid, String idValue) {
		this(is, entry, table, idColid, idValue, null);
	}

	public DBLayoutDataSource(IMSession is, DBLDSEntry entry, String table, String idColid, String idValue, String layoutType) {
		m_session = is;
		m_entry = entry;
		m_table = table;
		m_idColid = idColid;
		m_idValue = idValue;
		m_layoutType = layoutType;
	}

	public void addJoinTable(String fromTable, String toTable, String colid) {
		// The main table is never added as a join. Adding a table again replaces its from table
		// and colid, but LinkedHashMap keeps its first position.
		if (toTable != null && !toTable.equals(m_table))
			m_joins.put(toTable, new String[] { fromTable, colid });
	}

	public IMSession getSession() {
		return m_session;
	}

	public String getTable() {
		return m_table;
	}

	public String getIdColid() {
		return m_idColid;
	}

	public String getLayoutType() {
		return m_layoutType;
	}

	public void setEntry(DBLDSEntry entry) {
		m_entry = entry;
	}

	/** The main table, then the joined tables in join order. */
	public List<String> getTables() {
		List<String> l = new ArrayList<String>();
		l.add(m_table);
		l.addAll(m_joins.keySet());
		return l;
	}

	/** The table table is joined from, or null. */
	public String getJoinParent(String table) {
		String[] j = m_joins.get(table);
		return j == null ? null : j[0];
	}

	/** The colid identifying rows of table (main: the id colid; joined: the join colid). */
	public String getIdColidOf(String table) {
		if (m_table.equals(table))
			return m_idColid;
		String[] j = m_joins.get(table);
		return j == null ? null : j[1];
	}

	/** The id column of the main table if table is joined naturally to it (n rows per record), else null. */
	public String getChildKey(String table) {
		String[] j = m_joins.get(table);
		// Only a natural join made directly from the main table counts as n rows per record.
		return j == null || j[1] != null || !m_table.equals(j[0]) ? null : IMBaseFieldManager.staticGetDbName(m_idColid);
	}

	/** " LEFT JOIN to ON from.C=to.C", or " NATURAL LEFT JOIN to". */
	public String getJoinClause(String table) {
		String[] j = m_joins.get(table);
		String c = j == null || j[1] == null ? null : IMBaseFieldManager.staticGetDbName(j[1]);
		// A null colid, or one without a DB column, falls back to a natural join. Example: T
		// joined from M on a colid stored in column C gives " LEFT JOIN T ON M.C=T.C".
		if (c == null || c.length() == 0)
			return " NATURAL LEFT JOIN " + table;
		return " LEFT JOIN " + table + " ON " + j[0] + "." + c + "=" + table + "." + c;
	}

	/** The FROM text over the main table and the given tables (with the tables they are joined from). */
	public String getFromClause(Collection tables) {
		List<String> all = new ArrayList<String>();
		// Walks up the join parents so each requested table brings in its path to the main table.
		// The walk stops at the main table or at a table already listed.
		for (Object o : tables)
			for (String t = (String) o; t != null && !t.equals(m_table) && !all.contains(t); t = getJoinParent(t))
				all.add(t);
		StringBuilder sb = new StringBuilder(m_table);
		// Tables are emitted in registration order, so each follows the table it is joined from.
		// Tables this source does not know are appended afterwards as natural joins.
		for (String t : getTables())
			if (all.remove(t))
				sb.append(getJoinClause(t));
		for (String t : all)
			sb.append(getJoinClause(t));
		return sb.toString();
	}

	/** The first of this source's tables holding colid, or null. */
	public String getTableFor(String colid) {
		List t = IMBaseFieldManager.staticGetTableNames(colid);
		if (t != null)
			for (String s : getTables())
				if (t.contains(s))
					return s;
		return null;
	}

	private String tableOf(FieldPointer fp) {
		String t = fp.m_source == null ? null : fp.m_source.m_stable;
		// A source table is used only if it belongs to this source; otherwise the first table
		// holding the colid is used.
		return t != null && getTables().contains(t) ? t : getTableFor(fp.m_sfieldID);
	}

	private String idWhere() {
		return " WHERE " + m_table + "." + IMBaseFieldManager.staticGetDbName(m_idColid) + "=?";
	}

	public String getValue(FieldPointer fp) {
		// An entry takes precedence over the DB: the repeat pointer is ignored, and only the
		// table's first record is read.
		if (m_entry != null) {
			DBLDSRecord r = m_entry.getFirstRecord(tableOf(fp));
			return r == null ? null : r.getCurrentValue(fp.m_sfieldID, null);
		}
		Integer pos = m_repeat.get(fp.m_source.m_stable);
		if (pos != null) {
			List<String> v = rowValues(fp);
			// A position past the last row gives null.
			return pos < v.size() ? v.get(pos) : null;
		}
		String[] v = getAllValues(fp);
		// No current record or no rows gives null.
		return v.length == 0 ? null : v[0];
	}

	public String getValue(String colid) {
		return getValue(new FieldPointer(getTableFor(colid), colid));
	}

	/** The field's values over all joined rows of the current record. */
	public String[] getAllValues(FieldPointer fp) {
		List<String> l = rowValues(fp);
		// Nulls are dropped, so positions here can differ from rowValues, which the repeat lookup
		// relies on.
		l.removeIf(Objects::isNull);
		return l.toArray(new String[0]);
	}

	/** The field's value in each joined row of the current record, null where the row has none. */
	private List<String> rowValues(FieldPointer fp) {
		String t = tableOf(fp);
		String db = IMBaseFieldManager.staticGetDbName(fp.m_sfieldID);
		List<String> l = new ArrayList<String>();
		// No current record, an unknown table, or a missing or multi-column DB name gives an empty
		// list without a query.
		if (m_idValue == null || t == null || db == null || db.length() == 0 || db.indexOf(',') >= 0)
			return l;
		String q = "SELECT " + t + "." + db + " FROM " + getFromClause(List.of(t)) + idWhere();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(q)) {
			ps.setString(1, m_idValue);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				l.add(rs.getString(1));
		} catch (SQLException e) {
			// On an SQL error the rows read so far are returned after logging.
			Helper.DEBUG("DBLayoutDataSource.getAllValues", q + ": " + Helper.throwable2String(e));
		}
		return l;
	}

	/** The number of rows of table for the current record (0 if it does not exist or is deleted). */
	public int getRepeatCount(String table) {
		if (m_idValue == null)
			return 0;
		String idc = getIdColidOf(table);
		String c = idc == null ? null : IMBaseFieldManager.staticGetDbName(idc);
		// COUNT of the join column ignores the NULL row a LEFT JOIN yields when nothing matches,
		// so a record without joined rows counts 0, not 1. Natural joins (no colid) count every
		// row.
		String q = "SELECT COUNT(" + (c == null ? "*" : table + "." + c) + ") FROM " + getFromClause(List.of(table)) + idWhere()
				+ " AND NOT (" + m_table + "." + m_table + "_D <=> 'yes')";
		// The delete test is cut off when the main table has no _D column.
		if (!SQLResult.hasColumn(m_table, m_table + "_D"))
			q = q.substring(0, q.lastIndexOf(" AND NOT ("));
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(q)) {
			ps.setString(1, m_idValue);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			Helper.DEBUG("DBLayoutDataSource.getRepeatCount", q + ": " + Helper.throwable2String(e));
			// Errors give 0 rows, the same as a missing record.
			return 0;
		}
	}

	public int getRepeatCount(SourcePointer spt) {
		return getRepeatCount(spt.m_stable);
	}

	public void setRepeatPointer(SourcePointer spt, int i) {
		// The pointer is kept per table name until it is set again, and is read by getValue.
		m_repeat.put(spt.m_stable, i);
	}

	/** Soft delete: sets <table>_D='yes' on the rows with the given ids. */
	public void deleteRecord(String table, List<String> ids) {
		String idc = IMBaseFieldManager.staticGetDbName(getIdColidOf(table));
		// One statement is bound and run for each id; an empty list runs nothing.
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE " + table + " SET " + table + "_D='yes' WHERE " + idc + "=?")) {
			for (String id : ids) {
				ps.setString(1, id);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RuntimeException(Helper.throwable2String(e));
		}
	}

	/** Inserts a row (id null) or updates the row with that id, binding the {column, value} pairs; the key of an insert. */
	static String writeRow(String table, String idColid, String id, List<String[]> colVals) throws SQLException {
		StringBuilder cols = new StringBuilder(), qs = new StringBuilder();
		for (String[] cv : colVals) {
			// For inserts this builds a plain column list; for updates, "column=?" pairs.
			cols.append(',').append(cv[0]).append(id == null ? "" : "=?");
			qs.append(",?");
		}
		// colVals must not be empty, since substring(1) needs at least one column. Example: INSERT
		// INTO T (a,b) VALUES (?,?), or UPDATE T SET a=?,b=? WHERE C=?.
		String sql = id == null ? "INSERT INTO " + table + " (" + cols.substring(1) + ") VALUES (" + qs.substring(1) + ")"
				: "UPDATE " + table + " SET " + cols.substring(1) + " WHERE " + IMBaseFieldManager.staticGetDbName(idColid) + "=?";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			int i = 1;
			for (String[] cv : colVals)
				ps.setString(i++, cv[1]);
			if (id != null)
				ps.setString(i, id);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			// Returns a key only for an insert whose driver reports one; updates give null.
			return id == null && rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Writes form data: key {table, rowId, colid}, value {"", newValue} (bound as
	 * they are). One INSERT (rowId "" with no current record) or UPDATE per table
	 * and row.
	 */
	public void applyFormData(Map data) {
		Map<String, List<String[]>> rows = new LinkedHashMap<String, List<String[]>>();
		for (Object o : data.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			String[] k = (String[]) e.getKey(), v = (String[]) e.getValue();
			String db = IMBaseFieldManager.staticGetDbName(k[2]);
			if (db != null && db.length() > 0)
				rows.computeIfAbsent(k[0] + "\t" + k[1], x -> new ArrayList<String[]>()).add(new String[] { db, v[1] });
		}
		try {
			for (Map.Entry<String, List<String[]>> e : rows.entrySet()) {
				int tab = e.getKey().indexOf('\t');
				String table = e.getKey().substring(0, tab), rowId = e.getKey().substring(tab + 1);
				// An insert happens only for the main table with no current record. Otherwise an
				// empty rowId means the current record's id.
				boolean insert = rowId.length() == 0 && m_idValue == null && table.equals(m_table);
				String key = writeRow(table, getIdColidOf(table), insert ? null : rowId.length() == 0 ? m_idValue : rowId, e.getValue());
				if (insert)
					m_idValue = key;
			}
		} catch (SQLException e) {
			// SQL errors are rethrown unchecked, and groups already written are not undone here.
			throw new RuntimeException(Helper.throwable2String(e));
		}
	}
}

package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An editable in-memory copy of a source's records: the root record (main
 * table) and the records of the joined tables.
 */
public class DBLDSEntry {
	protected final DBLayoutDataSource m_ds;
	protected final List<DBLDSRecord> m_records = new ArrayList<DBLDSRecord>();
	protected DBLDSRecord m_root;

	public DBLDSEntry(DBLayoutDataSource ds) {
		m_ds = ds;
	}

	public DBLayoutDataSource getDataSource() {
		return m_ds;
	}

	/** Loads the root record with the given id and the joined records. */
	public void initFromDB(String id) throws SQLException {
		// Cleared first so that a reload never mixes records from an earlier id.
		m_records.clear();
		m_root = null;
		List<DBLDSRecord> l = load(m_ds.getTable(), m_ds.getIdColid(), id);
		// With no matching row, the entry stays empty and the root is null.
		if (l.isEmpty())
			return;
		// Only the first matching row becomes the root; any others are dropped.
		m_root = l.get(0);
		m_records.add(m_root);
		// Tables come in join order, so parent records are present before their joined tables are
		// loaded. The copy is needed because collectChildrenFromDB adds to m_records during the
		// walk.
		for (String t : m_ds.getTables())
			if (!t.equals(m_ds.getTable()))
				for (DBLDSRecord r : new ArrayList<DBLDSRecord>(m_records))
					if (r.m_table.equals(m_ds.getJoinParent(t)))
						r.collectChildrenFromDB(t, false);
	}

	/** The rows of table whose column of colid equals value, as records. */
	List<DBLDSRecord> load(String table, String colid, String value) throws SQLException {
		List<DBLDSRecord> l = new ArrayList<DBLDSRecord>();
		String c = IMBaseFieldManager.staticGetDbName(colid);
		// A null value or a colid with no DB column yields no rows and runs no query.
		if (value == null || c == null || c.length() == 0)
			return l;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + table + " WHERE " + c + "=?")) {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				DBLDSRecord r = new DBLDSRecord(this, table, null);
				for (String col : IMBaseFieldManager.getColidSet(table)) {
					String db = IMBaseFieldManager.staticGetDbName(col);
					// Colids without a column, or mapped to a comma-separated column list, are not
					// loaded.
					if (db != null && db.length() > 0 && db.indexOf(',') < 0) {
						try {
							r.m_old.put(col, rs.getString(db));
						} catch (SQLException e) {
						}
					}
				}
				// current starts equal to old, so saveToDB sees no change until setValue is
				// called.
				r.m_current.putAll(r.m_old);
				List<String> id = new ArrayList<String>();
				// The row id is the single value of the lookup column.
				id.add(rs.getString(c));
				r.m_rowID = id;
				l.add(r);
			}
		}
		return l;
	}

	public DBLDSRecord getRootRecord() {
		return m_root;
	}

	/** A new record of table (rowID null = new row, key assigned on save). */
	public DBLDSRecord addRecord(String table, List<String> rowID) {
		DBLDSRecord r = new DBLDSRecord(this, table, rowID);
		m_records.add(r);
		// The first record added for the main table becomes the root when none is loaded.
		if (m_root == null && table.equals(m_ds.getTable()))
			m_root = r;
		return r;
	}

	void addLoaded(DBLDSRecord r) {
		m_records.add(r);
	}

	/** Drops the records of table and of the tables joined below it. */
	void removeRecords(String table) {
		// The root is never removed, even when table is the main table. The removal then recurses
		// through every table joined below.
		m_records.removeIf(r -> r.m_table.equals(table) && r != m_root);
		for (String t : m_ds.getTables())
			if (table.equals(m_ds.getJoinParent(t)))
				removeRecords(t);
	}

	public DBLDSRecord getRecord(String table, List<String> rowIDs) {
		for (DBLDSRecord r : m_records)
			if (r.m_table.equals(table) && r.m_rowID != null && r.m_rowID.equals(rowIDs))
				return r;
		return null;
	}

	/** The first record of table (the root for the main table), or null. */
	public DBLDSRecord getFirstRecord(String table) {
		if (table == null)
			return null;
		if (table.equals(m_ds.getTable()))
			return m_root;
		for (DBLDSRecord r : m_records)
			if (r.m_table.equals(table))
				return r;
		return null;
	}

	/** Updates changed columns of loaded records, inserts new ones (filling their row id). "NULL" = SQL NULL. */
	public void saveToDB() throws SQLException {
		for (DBLDSRecord r : m_records) {
			List<String[]> ch = new ArrayList<String[]>();
			for (Map.Entry<String, String> e : r.m_current.entrySet()) {
				String db = IMBaseFieldManager.staticGetDbName(e.getKey());
				// A new row writes every mapped column; a loaded row writes only columns whose
				// value differs from the old one.
				if (db != null && db.length() > 0 && db.indexOf(',') < 0 && (r.m_rowID == null || !java.util.Objects.equals(e.getValue(), r.m_old.get(e.getKey()))))
					ch.add(new String[] { db, "NULL".equals(e.getValue()) ? null : e.getValue() });
			}
			// An unchanged record issues no SQL.
			if (ch.isEmpty())
				continue;
			// Updates are keyed by the first element of the row id only.
			String key = DBLayoutDataSource.writeRow(r.m_table, m_ds.getIdColidOf(r.m_table), r.m_rowID == null ? null : r.m_rowID.get(0), ch);
			if (r.m_rowID == null) {
				List<String> id = new ArrayList<String>();
				id.add(key);
				r.m_rowID = id;
			}
			// old is synced after each write, so saving twice writes nothing the second time. If a
			// later record fails, the earlier ones are already synced.
			r.m_old.clear();
			r.m_old.putAll(r.m_current);
		}
	}
}

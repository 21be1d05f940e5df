package mellevex.layout.datasource;

import mellevex.imtables.IMBaseFieldManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One record of a DBLDSEntry: its table, row key, current and old values by colid.
 */
public class DBLDSRecord {
	protected final DBLDSEntry m_entry;
	protected final String m_table;
	/** The row key; null for a new row until saved. */
	public List<String> m_rowID;
	protected final Map<String, String> m_current = new HashMap<String, String>();
	protected final Map<String, String> m_old = new HashMap<String, String>();

	DBLDSRecord(DBLDSEntry entry, String table, List<String> rowID) {
		m_entry = entry;
		m_table = table;
		m_rowID = rowID;
	}

	public String getTable() {
		return m_table;
	}

	public void setValue(String colid, String value) {
		m_current.put(colid, value);
	}

	public String getCurrentValue(String colid, String deflt) {
		String v = m_current.get(colid);
		return v == null ? deflt : v;
	}

	public String getOldValue(String colid, String deflt) {
		String v = m_old.get(colid);
		return v == null ? deflt : v;
	}

	/** The current value of the colid stored in column db. */
	String valueOfColumn(String db) {
		for (Map.Entry<String, String> e : m_current.entrySet())
			if (e.getValue() != null && db != null && db.equals(IMBaseFieldManager.staticGetDbName(e.getKey())))
				return e.getValue();
		return null;
	}

	/**
	 * (Re)loads the records of table joined to this record's current join value, and those of the
	 * tables joined below it; replace drops the loaded ones of these tables first.
	 */
	public void collectChildrenFromDB(String table, boolean replace) {
		DBLayoutDataSource ds = m_entry.getDataSource();
		String colid = ds.getIdColidOf(table);
		// replace drops this table's records and those of tables joined below it, except the root.
		if (replace)
			m_entry.removeRecords(table);
		try {
			// The join value is read from this record's current values, so an unsaved edit to it
			// loads the rows matching the edited value.
			for (DBLDSRecord r : m_entry.load(table, colid, valueOfColumn(IMBaseFieldManager.staticGetDbName(colid))))
				if (m_entry.getRecord(table, r.m_rowID) == null) {
					m_entry.addLoaded(r);
					for (String t : ds.getTables())
						if (table.equals(ds.getJoinParent(t)))
							r.collectChildrenFromDB(t, false);
				}
		} catch (SQLException e) {
			// SQL errors are rethrown unchecked, since this method declares no checked exception.
			throw new RuntimeException(e);
		}
	}
}

package mellevex.imtables;

import java.util.List;

/**
 * A field manager over the given data tables: a colid belongs to the first
 * listed table holding it.
 */
public class IMSQLFieldManager extends IMFieldManager {
	protected final String m_fieldsTable;
	protected final String m_typesTable;
	protected final String[] m_dataTables;

	public IMSQLFieldManager(String fieldsTable, String typesTable, String[] dataTables) {
		m_fieldsTable = fieldsTable;
		m_typesTable = typesTable;
		m_dataTables = dataTables;
		// The first data table becomes the default table used by the base getTableName.
		if (dataTables != null && dataTables.length > 0)
			m_tableName = dataTables[0];
	}

	public String getTableName(String colid) {
		List t = staticGetTableNames(colid);
		// The order of m_dataTables decides, not the order in Dctables. If no data table holds the
		// colid, the base rule applies.
		if (t != null && m_dataTables != null)
			for (String d : m_dataTables)
				if (t.contains(d))
					return d;
		return super.getTableName(colid);
	}
}

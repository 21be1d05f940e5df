package mellevex.imtables;

import java.util.HashSet;
import java.util.Set;

/**
 * A piece of SQL text with the tables it needs.
 */
public class QueryPart {
	public String m_queryPart;
	public Set m_neededTables;

	public QueryPart(String queryPart) {
		this(queryPart, null);
	}

	public QueryPart(String queryPart, Set neededTables) {
		// Never null: missing text becomes an empty string, and a missing set becomes a new empty
		// set.
		m_queryPart = queryPart == null ? "" : queryPart;
		m_neededTables = neededTables == null ? new HashSet() : neededTables;
	}
}

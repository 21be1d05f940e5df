package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The field metadata of FIELDSTBL (COLID, DBNAME, UINAME, DICOMTAG, TYPE) and
 * Dctables (TABLENAME, COLID). Loaded on first use; a failed load is retried
 * on the next call, so class loading never touches the database.
 */
public class IMBaseFieldManager extends FieldManager {
	/** Colids the system manages itself (not user-editable). */
	public static final Collection<String> INTERNALFIELDS = Collections.unmodifiableList(Arrays.asList(
			"SYUI", "SSUI", "NIMG", "NIST", "NSRC", "CHGD", "FOLD"));

	/**
	 * Constructing it reads nothing. The field tables are loaded on the first lookup, not during
	 * class initialisation.
	 */
	public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMFieldManager();

	/** colid -> {DBNAME, UINAME, DICOMTAG, TYPE} */
	private static Map<String, String[]> s_fields;
	private static Map<String, List<String>> s_tablesOfColid;
	private static Map<String, Set<String>> s_colidsOfTable;

	private static synchronized boolean load() {
		// Once loaded, the maps are kept for the life of the class and never reloaded.
		if (s_fields != null)
			return true;
		try {
			Map<String, String[]> fields = new HashMap<String, String[]>();
			Map<String, List<String>> tables = new HashMap<String, List<String>>();
			Map<String, Set<String>> colids = new HashMap<String, Set<String>>();
			Statement st = IMEnv.getDB().createStatement();
			// The table name comes from the FIELDSTBL environment entry.
			ResultSet rs = st.executeQuery("SELECT COLID, DBNAME, UINAME, DICOMTAG, TYPE FROM " + IMEnvBase.getEnv("FIELDSTBL"));
			while (rs.next())
				fields.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) });
			rs.close();
			// The ORDER BY makes each colid's table list and each table's colid set follow
			// TABLENAME, then COLID. getTableName relies on this when it takes the first table.
			rs = st.executeQuery("SELECT TABLENAME, COLID FROM Dctables ORDER BY TABLENAME, COLID");
			while (rs.next()) {
				String t = rs.getString(1), c = rs.getString(2);
				tables.computeIfAbsent(c, k -> new ArrayList<String>()).add(t);
				colids.computeIfAbsent(t, k -> new LinkedHashSet<String>()).add(c);
			}
			rs.close();
			st.close();
			// Both maps are built locally and published only after both queries succeed. s_fields
			// is set last because it is the loaded flag checked above. A failure leaves it null,
			// so the next call retries.
			s_tablesOfColid = tables;
			s_colidsOfTable = colids;
			s_fields = fields;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private static String field(String colid, int idx) {
		if (colid == null || !load())
			return null;
		String[] f = s_fields.get(colid);
		// idx 0 = DBNAME, 1 = UINAME, 2 = DICOMTAG, 3 = TYPE.
		return f == null ? null : f[idx];
	}

	/** The DB column(s) of colid ("A,B" for two); "" = none; null = unknown colid. */
	public static String staticGetDbName(String colid) {
		String n = field(colid, 0);
		// A known colid whose DBNAME is NULL yields an empty string rather than null. That lets
		// callers tell it from an unknown colid.
		return n == null && colid != null && s_fields != null && s_fields.containsKey(colid) ? "" : n;
	}

	public static String staticGetUiName(String colid) {
		return field(colid, 1);
	}

	/** "gggg,eeee[_gggg,eeee...]" or null. */
	public static String staticGetDicomTag(String colid) {
		return field(colid, 2);
	}

	/** The type code of colid (IMType class suffix), or null. */
	public static String staticGetType(String colid) {
		return field(colid, 3);
	}

	/** The tables holding colid, or null if none. */
	public static List staticGetTableNames(String colid) {
		if (colid == null || !load())
			return null;
		// This is the cached list itself, not a copy. Changing it changes what every later call
		// sees.
		return s_tablesOfColid.get(colid);
	}

	/** The colids of a table, or of a scheduler layout's main table ("schOrder"); empty if unknown. */
	public static Set<String> getColidSet(String tableName) {
		if (tableName == null || !load())
			return new LinkedHashSet<String>();
		Set<String> s = s_colidsOfTable.get(tableName);
		if (s == null && tableName.startsWith("sch"))
			s = s_colidsOfTable.get(mellevex.layout.datasource.DBLayoutFactory.getDefaultFieldManager(null, tableName).getTableName(null));
		// Returns a copy, so callers may change it without touching the cached set.
		return s == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(s);
	}

	public static String[] sortFieldsByUiName(Collection colids) {
		List<String> l = new ArrayList<String>();
		for (Object o : colids)
			l.add((String) o);
		// Colids without a UI name sort by the colid itself, ignoring case. A non-String element
		// throws ClassCastException.
		l.sort((a, b) -> uiName(a).compareToIgnoreCase(uiName(b)));
		return l.toArray(new String[0]);
	}

	private static String uiName(String colid) {
		String n = staticGetUiName(colid);
		return n == null ? colid : n;
	}

	public static boolean staticIsCalculated(String colid) {
		return false;
	}

	public static List<String> staticGetDependingColids(String colid) {
		return new ArrayList<String>();
	}

	protected String m_tableName;

	public IMBaseFieldManager() {
	}

	public String getDbName(String colid) {
		return staticGetDbName(colid);
	}

	/** The default table (for getTableName and plain SQLResults). */
	public void setTableName(String dbTable) {
		m_tableName = dbTable;
	}

	/** The table of colid: the default table if it holds colid, else the first holding it; null colid = the default table. */
	public String getTableName(String colid) {
		if (colid == null)
			return m_tableName;
		List t = staticGetTableNames(colid);
		// Unknown colids, and colids the default table holds, map to the default table, which may
		// be null.
		if (t == null || t.isEmpty() || (m_tableName != null && t.contains(m_tableName)))
			return m_tableName;
		return (String) t.get(0);
	}
}

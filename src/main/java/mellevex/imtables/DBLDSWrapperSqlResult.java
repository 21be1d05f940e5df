package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL result over the tables of a layout data source: the source's main
 * table is the root, its joins are used in the FROM clause.
 */
public class DBLDSWrapperSqlResult extends SQLResult {
	protected DBLayoutDataSource m_dataSource;
	protected int m_mode;
	protected boolean m_flag;
	protected boolean m_restricted;

	public DBLDSWrapperSqlResult(TableDescriptor td, DBLayoutDataSource ds, int mode, boolean flag, boolean restricted) {
		super(td);
		m_dataSource = ds;
		m_mode = mode;
		m_flag = flag;
		m_restricted = restricted;
	}

	/** The layout name of the wrapped source, e.g. "pacsStudy". */
	public String getLayoutType() {
		return m_dataSource.getLayoutType();
	}

	public String[] getIDFields() {
		// A single id field: the id colid of the wrapped source.
		return new String[] { m_dataSource.getIdColid() };
	}

	protected String getIdColid() {
		return m_dataSource.getIdColid();
	}

	protected String getRootTable() {
		return m_dataSource.getTable();
	}

	protected String getTableFor(String colid) {
		return m_dataSource.getTableFor(colid);
	}

	protected String getRegID() {
		// Null when the source has no session.
		return m_dataSource.getSession() == null ? null : m_dataSource.getSession().regID;
	}

	/** WorklistResult runs its m_selectQuery again as text (getNeighbourRowsByValues), so it gets its values written in. */
	protected boolean inlineValues() {
		// Also true for subclasses of WorklistResult, since instanceof matches them too.
		return this instanceof WorklistResult;
	}

	protected String getChildKey(String table) {
		return m_dataSource.getChildKey(table);
	}

	/** Only the colids held by the source's tables are selected. */
	protected String[] getSelectedColids() {
		List<String> l = new ArrayList<String>();
		// Keeps the base class's order. A colid that no table of the source holds is dropped
		// unless it is calculated.
		for (String c : super.getSelectedColids())
			if (getTableFor(c) != null || IMBaseFieldManager.staticIsCalculated(c))
				l.add(c);
		return l.toArray(new String[0]);
	}

	/** The source's main table joined with the given tables (and those they are joined from). */
	protected String createFromClause(List tables) {
		// The table list is handed to the source as given. The source decides the join order and
		// the join conditions.
		return m_dataSource.getFromClause(tables);
	}

	/** Declared here so that the package's classes (RelevantResult) may call it. */
	protected String[] getFieldValues(String field) {
		return super.getFieldValues(field);
	}
}

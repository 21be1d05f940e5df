package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;

import java.util.Properties;

/**
 * Describes a table: its parameters, field manager, properties and result.
 */
public class TableDescriptor {
	protected String m_page;
	protected TableParams m_tableParams;
	protected FieldManager m_fieldManager;
	/**
	 * Never null: setTableProperties replaces null with empty properties.
	 */
	protected TableProperties m_tableProperties = new TableProperties();
	protected String m_tablePackage;
	/**
	 * Stays null until setResult is called; printTabSepPageContent then prints nothing.
	 */
	protected Result m_result;

	public TableDescriptor() {
	}

	/** @param page the page showing the table */
	public TableDescriptor(String page) {
		m_page = page;
	}

	public String getPage() {
		return m_page;
	}

	public void setTableParams(TableParams params) {
		m_tableParams = params;
	}

	public TableParams getTableParams() {
		return m_tableParams;
	}

	public void setFieldManager(FieldManager fm) {
		m_fieldManager = fm;
	}

	/** The field manager set, or the default one. */
	public FieldManager getFieldManager() {
		return m_fieldManager != null ? m_fieldManager : IMBaseFieldManager.DEFAULTFIELDMANAGER;
	}

	/** Extra fields every result of this table fetches; none here. */
	public String[] getExtraFields() {
		return null;
	}

	/** True when only some rows are refreshed (AJAX); never set here. */
	public boolean isUpdating() {
		return false;
	}

	public String[] getSort() {
		// Null when no parameters are set.
		return m_tableParams == null ? null : m_tableParams.getSort();
	}

	public void setTableProperties(TableProperties props) {
		// Replacing null here means getTableProperties never returns null.
		m_tableProperties = props == null ? new TableProperties() : props;
	}

	public TableProperties getTableProperties() {
		return m_tableProperties;
	}

	public void setTablePackage(String pkg) {
		m_tablePackage = pkg;
	}

	public void setResult(Result result) {
		m_result = result;
	}

	public Result getResult() {
		return m_result;
	}

	/** The filters of the table parameters, never null. */
	public Properties getFilters() {
		// TableParams.setFilters never stores null, so both branches give a Properties object.
		return m_tableParams == null ? new Properties() : m_tableParams.getFilters();
	}
}

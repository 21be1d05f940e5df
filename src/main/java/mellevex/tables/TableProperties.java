package mellevex.tables;

import java.util.Properties;

/**
 * Display properties of a table; the extra properties are read by the types.
 */
public class TableProperties {
	/**
	 * getExtraProperties returns this same object, so entries added through it are seen by
	 * getExtraProperty.
	 */
	protected Properties m_extra = new Properties();

	public TableProperties() {
	}

	/** The CSS class of a row without sort colour; null = default. */
	public String getRowBgColorStyle(TableDescriptor td) {
		return null;
	}

	public Properties getExtraProperties() {
		return m_extra;
	}

	public String getExtraProperty(String key) {
		// Null when the key is missing.
		return m_extra.getProperty(key);
	}
}

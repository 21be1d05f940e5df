package mellevex.tables;

import mellevex.http.IMRequest;

import java.util.Properties;

/**
 * The parameters of a table: page, page size, filters (colid to filter text),
 * sort entries ("a_COLID" / "d_COLID"), fields and expansion mode.
 */
public class TableParams {
	protected int m_page = 1;
	/**
	 * -1 means all rows unless setDefaultPageSize sets a size.
	 */
	protected int m_pageSize = -1;
	/**
	 * Never null: setFilters replaces null with empty Properties.
	 */
	protected Properties m_filters = new Properties();
	/**
	 * Sort and fields stay null until set; Table then prints no columns.
	 */
	protected String[] m_sort;
	protected String[] m_fields;
	protected String m_expMode = Result.EXP_NONE;
	/**
	 * Always true; this class has no setter for it.
	 */
	protected boolean m_extraOrdering = true;

	public TableParams() {
	}

	public void setDefaultPage(int page) {
		m_page = page;
	}

	public void setDefaultPageSize(int size) {
		m_pageSize = size;
	}

	/** 1-based page; 0 or less = no paging. */
	public int getPage() {
		return m_page;
	}

	/** Rows per page; 0 or less = all rows. */
	public int getPageSize() {
		return m_pageSize;
	}

	public void setFilters(Properties filters) {
		m_filters = filters == null ? new Properties() : filters;
	}

	public Properties getFilters() {
		return m_filters;
	}

	public void setSort(String[] sort) {
		m_sort = sort;
	}

	public String[] getSort() {
		return m_sort;
	}

	public void setFields(String[] fields) {
		m_fields = fields;
	}

	public String[] getFields() {
		return m_fields;
	}

	public void setExpMode(String mode) {
		// Null falls back to EXP_NONE, so getExpMode never returns null.
		m_expMode = mode == null ? Result.EXP_NONE : mode;
	}

	/** One of Result.EXP_*; "none" by default. */
	public String getExpMode() {
		return m_expMode;
	}

	public boolean isExtraOrderingEnabled() {
		return m_extraOrdering;
	}

	/** The request behind these parameters, if any. */
	public IMRequest getRequest() {
		return null;
	}
}

package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The parameters of a worklist view: from a saved list file or from the
 * request (filters "qf_COLID", sort "cSort", "cExpMode", "cFolder", "cPage",
 * "cPageSize", "cLocalOnly", "cChangedFirst"), with defaults. Precedence:
 * direct > set > list/request > default. A saved list (.lst) is a properties
 * file with the keys qf_COLID, SORT and FIELDS (comma lists), EXPMODE, FOLDER,
 * ROWLIMIT, CHANGEDFIRST, LOCALONLY.
 */
public class WorklistTableParams extends TableParams {
	public String m_user;
	protected String m_listName = "";
	protected boolean m_prefetch;
	protected boolean m_changedFirst;
	protected boolean m_localOnly;
	protected int m_rowLimit = -1;
	protected String m_folder = "";
	protected String m_workstationID;
	protected IMRequest m_request;
	protected Properties m_defaultFilters = new Properties();
	protected Properties m_sourceFilters = new Properties();
	protected String[] m_defaultFields, m_sourceFields, m_directFields;
	protected String[] m_sourceSort, m_directSort;

	/** Plain parameters of a user (no list, no request). */
	public WorklistTableParams(String user) {
		m_user = user;
	}

	/** A saved list of owner; prefetch = read in prefetch mode. */
	public WorklistTableParams(String owner, String listName, boolean prefetch) {
		this(owner);
		// A null list name is kept as empty, because getListName returns it as is.
		m_listName = listName == null ? "" : listName;
		m_prefetch = prefetch;
		// Kind 0 file of the owner. A missing or unreadable file gives no keys, so sort and fields
		// stay null and the defaults below apply.
		Properties p = readList(GenericUserList.getListFileName(0, owner, listName));
		setExpMode(p.getProperty("EXPMODE"));
		m_folder = p.getProperty("FOLDER", "");
		// A missing or non-numeric ROWLIMIT gives -1.
		m_rowLimit = toInt(p.getProperty("ROWLIMIT"), -1);
		// Only the exact text "true" sets a flag. Anything else, including a missing key, clears
		// it.
		m_changedFirst = "true".equals(p.getProperty("CHANGEDFIRST"));
		m_localOnly = "true".equals(p.getProperty("LOCALONLY"));
	}

	/** The current worklist view of the request. */
	public WorklistTableParams(IMRequest request, String profileUser) {
		this(profileUser);
		m_request = request;
		// Without a request only the user is set, and all other values keep their defaults.
		if (request == null)
			return;
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			String v = request.getVal(k);
			// The prefix is dropped: qf_COLID=X becomes the filter COLID=X.
			if (k.startsWith("qf_") && v != null)
				m_sourceFilters.setProperty(k.substring(3), v);
		}
		m_sourceSort = request.getVals("cSort");
		setExpMode(request.getVal("cExpMode"));
		String f = request.getVal("cFolder");
		m_folder = f == null ? "" : f;
		// Page and page size keep their current values when the parameter is missing or not a
		// number.
		setDefaultPage(toInt(request.getVal("cPage"), m_page));
		setDefaultPageSize(toInt(request.getVal("cPageSize"), m_pageSize));
		m_changedFirst = "true".equals(request.getVal("cChangedFirst"));
		m_localOnly = "true".equals(request.getVal("cLocalOnly"));
	}

	public WorklistTableParams(IMSession is, String user, boolean admin) {
		// is must not be null. A null imRequest is handled by the request constructor.
		this(is.imRequest, user);
		m_workstationID = is.getClientID();
	}

	public WorklistTableParams(IMSession is, String profileUser, boolean admin, boolean registeredViewer) {
		this(is, profileUser, admin);
	}

	private static String[] split(String s) {
		// Returns null for missing or blank text, so getFields and getSort move on to the next
		// source. " a , b " gives {"a", "b"}.
		return s == null || s.trim().length() == 0 ? null : s.trim().split("\\s*,\\s*");
	}

	private static int toInt(String s, int dflt) {
		try {
			// A null s throws NullPointerException, which is caught as RuntimeException, so it
			// gives dflt too.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** Takes the filters, sort and fields of a saved list file; returns all its keys. */
	private Properties readList(String fileName) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			p.load(in);
		} catch (IOException e) {
		}
		// Filters are added to those already held. A second list (setDefaults) overrides the keys
		// it shares and keeps the others.
		for (String k : p.stringPropertyNames())
			if (k.startsWith("qf_"))
				m_sourceFilters.setProperty(k.substring(3), p.getProperty(k));
		// Sort and fields are replaced, and become null when the file lacks them.
		m_sourceSort = split(p.getProperty("SORT"));
		m_sourceFields = split(p.getProperty("FIELDS"));
		return p;
	}

	/** The page's view of the saved scheduler list (kind 3) that the request names, if any. */
	public void setDefaults(String page, IMSession is) {
		ListDescriptor ld = is.imRequest.getListDescriptor();
		// is.imRequest must not be null. Only a descriptor with saved state is read.
		if (ld != null && ld.isStateSaved())
			readList(GenericUserList.getListFileName(3, ld.getListOwner(), ld.getListName()));
	}

	public void setDefaultFields(String[] fields) {
		m_defaultFields = fields;
	}

	public void setDefaultFilters(Properties filters) {
		m_defaultFilters = filters == null ? new Properties() : filters;
	}

	public void setFieldsDirectly(String[] fields) {
		m_directFields = fields;
	}

	public void setSortsDirectly(String[] sort) {
		m_directSort = sort;
	}

	public void setDefaultPriorityFirst(String b) {
	}

	public void setDefaultChangedFirst(String b) {
		m_changedFirst = "true".equals(b);
	}

	public String[] getFields() {
		// The first non-null array wins: direct, then set, then list/request, then default.
		return first(m_directFields, m_fields, m_sourceFields, m_defaultFields);
	}

	public String[] getSort() {
		// There is no default sort, so the result is null when none is given.
		return first(m_directSort, m_sort, m_sourceSort);
	}

	private static String[] first(String[]... a) {
		for (String[] s : a)
			if (s != null)
				return s;
		return null;
	}

	/** Default, list/request and set filters merged (later ones win). */
	public Properties getFilters() {
		Properties p = new Properties();
		// Builds a new Properties on each call, so changes to the result are not kept.
		p.putAll(m_defaultFilters);
		p.putAll(m_sourceFilters);
		p.putAll(m_filters);
		return p;
	}

	public IMRequest getRequest() {
		return m_request;
	}

	public void setPrefetch(boolean b) {
		m_prefetch = b;
	}

	public boolean isPrefetch() {
		return m_prefetch;
	}

	public boolean isChangedFirst() {
		return m_changedFirst;
	}

	public boolean isLocalOnly() {
		return m_localOnly;
	}

	public int getRowLimit() {
		return m_rowLimit;
	}

	public String getFolderName(boolean forDisplay) {
		return m_folder;
	}

	public boolean isFolder() {
		// An empty folder name means the view is not a folder.
		return m_folder.length() > 0;
	}

	public String getListName(boolean forDisplay) {
		return m_listName;
	}

	public String getCompoundListsAsParams() {
		return "";
	}

	public void setWorkstationID(String id) {
		m_workstationID = id;
	}

	public String getWorkstationID() {
		return m_workstationID;
	}
}

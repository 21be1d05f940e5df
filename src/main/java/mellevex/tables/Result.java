package mellevex.tables;

import mellevex.imtables.IMFieldManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * An encapsulation of all information that a table can use. This is the core of
 * the Table package. Overriding the generateResult() and the corresponding
 * methods of this abstract class results in the implementation of a new
 * iterator and field access mode. The generateResult() must prepare the data
 * source at first call. That is, executing a query should be done at the first
 * call of generateResult().
 * 
 */

public abstract class Result {
    public static final String EXP_NONE				= "none"; // No priors
    public static final String EXP_RELEV			= "relevant priors";
    public static final String EXP_PRIOR			= "all priors";
    
    /**
     * Maps each expansion mode to its image path. getExpImageName returns null for any other mode.
     */
    private static Properties EXP_MODE_IMG_NAMES	= new Properties();
    static {
    	EXP_MODE_IMG_NAMES.setProperty(EXP_NONE,    "/art/b/expNone");
    	EXP_MODE_IMG_NAMES.setProperty(EXP_RELEV,    "/art/b/expRelev");
    	EXP_MODE_IMG_NAMES.setProperty(EXP_PRIOR,    "/art/b/expAll");
    };
    
    public static String getExpImageName(String expMode) {
    	return EXP_MODE_IMG_NAMES.getProperty(expMode);
    }

	/**
	 * Have we requested data from the data source.
	 */
	protected boolean m_hasResult;
	
	protected TableDescriptor m_descriptor;

	/**
	 * The field manager object
	 */

	protected FieldManager m_fieldManager;

	/**
	 * The table parameters
	 */

	protected TableParams m_tableParams;

	/**
	 * The required fields. These are the mandatory fields extra from the ones
	 * requested by the field manager.
	 */

	protected String[] m_requiredFields;

	/**
	 * The record source
	 */

	protected String m_recordSource;

	/**
	 * The stringbuffer which contains the debug data
	 */

	protected StringBuffer m_debug;

	/**
	 * The expansion mode of the table: none, relevant priors or all priors.
	 * Defaults to "none".
	 */
   protected String m_expMode				= EXP_NONE;
   
   /**
    * Stays -1 until a row is read. next() increments it only after nextRow succeeds, so the first
    * row is 0.
    */
   protected long m_rowNum			= -1;	
	/*
	 * refreshing fields list
	 */
	protected Set<String> m_refreshingFields = new HashSet<String>();

	/////////////////////////////////////////////////////////////////////////////
	// Methods of the class Result.
	// The most important methods are the generateResult() the row-find and the
	// result-reading methods. Each of them should be overload in the case of an
	// application of the tables package.
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor, sets up the parameters. An actual descriptor holds all the
	 * important settings for the result. It gives access to the field manager
	 * and table parameters and other things.
	 * 
	 * @param descriptor
	 *            The descriptor of the current active table
	 */

	public Result(TableDescriptor descriptor) {
		m_hasResult = false;
		m_descriptor = descriptor;
		m_fieldManager     = m_descriptor.getFieldManager();
		m_tableParams      = m_descriptor.getTableParams();
		m_requiredFields   = m_descriptor.getExtraFields();
		m_recordSource     = null;
		m_debug            = new StringBuffer(1024);
	}

	/**
	 * Constructor, sets up the parameters.
	 * 
	 * @param fieldManager
	 *            The field manager to be used
	 * @param tableParams
	 *            The table parameters
	 * @param fields
	 *            Extra fields to get from the data source
	 */

	public Result(FieldManager fieldManager, TableParams tableParams, String[] fields) {
		// This constructor leaves m_descriptor null, so getDescriptor returns null for results
		// built this way.
		m_hasResult = false;
		m_fieldManager = fieldManager;
		m_tableParams = tableParams;
		m_requiredFields = fields;
		m_recordSource = null;
		m_debug = new StringBuffer(1024);
	}

	////////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Set the record source to be written out into the table
	 * 
	 * @param recordSource
	 *            The record source
	 */

	public void setRecordSource(String recordSource) {
		m_recordSource = recordSource;
	}

	/**
	 * Retrieves the record source
	 * 
	 * @return The record source
	 */

	public String getRecordSource() {
		return m_recordSource;
	}
	
	public TableDescriptor getDescriptor() {
		return m_descriptor;
	}

	/**
	 * Returns the number of all result rows.
	 * 
	 * @return The number of all results
	 */

	public abstract int countAll();

	/**
	 * Generate the result. This method should generate the result. The result
	 * can be obtained from SQL, internet or wherever. It is called before the
	 * first row is read.
	 * 
	 * @return Did generation take place (True=OK, False=Fail)
	 */

	protected abstract boolean generateResult();

	/**
	 * Repositions the object to the next (first) row
	 * 
	 * @return True if successful, false if no more rows
	 */

	protected abstract boolean nextRow();

	/**
	 * Returns the string value of the specified field
	 * 
	 * @param field
	 *            Retrieve the value of this field from the table
	 * @param deflt
	 *            The default value to use, in case the field cannot be obtained
	 * @return The value of the field, or the default string
	 */

	protected abstract String getFieldValue(String field, String deflt);

	protected abstract String[] getFieldValues(String field);

	/**
	 * Iterate to the next row. If no result has been generated yet, this first
	 * calls generateResult(). Then it calls the nextRow() method to actually
	 * iterate to the next row. The nextRow() should implement an iterator, like
	 * a resultset: the first call must point the first row. Returns false if
	 * there is no more rows.
	 * 
	 * @return Was a row retrieved
	 */
	public final boolean next() {
		// generateResult runs lazily on the first call. If it returns false, m_hasResult stays
		// false and every later next() or findRow() calls it again.
		if (!m_hasResult) {
			m_hasResult = generateResult();
		}
		if (!m_hasResult)
			return false;
		if (nextRow()) {
			m_rowNum++;
			return true;
		}
		return false;
	}

    /**
     * Retrieves the row number in the query (ordering like it was queried)
     *
     * @return An integer with the row number
     */ 
    public long getRowNum() {
        return m_rowNum;    
    }

	/**
	 * Scroll back to the very first record. The base implementation does
	 * nothing and returns false.
	 * 
	 * @return The success flag
	 */

	public boolean reset() {
		return false;
	}

	/**
	 * Close the resource. This releases any object requested during the
	 * generateResult and the iterator functions.
	 */

	public void close() {
	}

	/**
	 * Find a row by the ID field. Generates the result if needed, then looks
	 * up the row with findRowByID().
	 * 
	 * @param identifier
	 *            The id key
	 * @return The string array that corresponds to the string values of the
	 *         specified fields
	 */

	public final String[] findRow(String identifier) {
		// Same lazy generation as next(). A failed generation returns null without calling
		// findRowByID.
		if (!m_hasResult) {
			m_hasResult = generateResult();
		}
		if (!m_hasResult)
			return null;
		return findRowByID(identifier);
	}

	/**
	 * Find a row by the ID field. The base implementation returns null.
	 * 
	 * @param identifier
	 *            The id key
	 * @return The string array that corresponds to the string values of the
	 *         specified fields
	 */

	protected String[] findRowByID(String identifier) {
		return null;
	}

	/**
	 * Find the rows by the fieldValues fields. Only a single key value is
	 * supported; each of the first two values found for it is returned as a
	 * separate row, or null where missing.
	 */
	protected List<List<String>> findRowByID(List<String> fieldValues) {
    	// Only a single key value is handled. A non-null lookup result must hold at least two
    	// entries. For example, ["7", null] yields [["7"], null].
    	if (fieldValues != null && fieldValues.size() == 1) {
    		List<List<String>> retval = new Vector<List<String>>();
    		String[] r1 = findRowByID(fieldValues.get(0));
    		if (r1 == null) return null;
    		for (int j = 0; j < 2; j++) {
    			if (r1[j] != null) {
    				List<String> l1 = new Vector<String>();
    				l1.add(r1[j]);
    				retval.add(l1);
    			} else {
    				retval.add(null);
    			}
    		}
    		return retval;
    	}
    	return null;
    }
	
	public final String[] getValues(String fieldName) {
		return getFieldValues(fieldName);
	}
	
	public final String getValue(String fieldName) {
		return getFieldValue(fieldName, null);
	}

	/**
	 * Retrieve one field from the record.
	 * 
	 * @param fieldName
	 *            The field to retrieve
	 * @param deflt
	 *            The default value to return
	 * @return The value of the field, or the default
	 */
	public final String getValue(String fieldName, String deflt) {
		return getFieldValue(fieldName, deflt);
	}

	/**
	 * Builds a row ID by joining the values of the ID fields with "/".
	 * 
	 * @return The row ID
	 */

	public String getRowID() {
		// getIDFields must be overridden and return at least one field. Missing values become
		// "MISSING", so ID values "12" and none give "12/MISSING".
		String idFields[] = getIDFields();
		String retval = getFieldValue(idFields[0], "MISSING");
		for (int i = 1; i < idFields.length; i++) {
			retval += "/" + getFieldValue(idFields[i], "MISSING");
		}
		return retval;
	}
	
	public String[] getIDFields() {
		throw new RuntimeException("Please override the getIDFields() method in " + getClass() + " to enable this operation.");
	}

	/**
	 * Retrieves the fields manager of the result
	 * 
	 * @return The reference of the fields manager
	 */

	public FieldManager getFieldManager() {
		return m_fieldManager;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Protected methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * This might expand the fields list up to the necessity.
	 * 
	 * @param fields
	 *            The field list to check. The required fields are appended
	 *            dynamically to the result.
	 * @return The new field list
	 */

	protected String[] getFields(String[] fields) {
		// With no required fields, the input is returned unchanged, even when it is null.
		if (null == m_requiredFields) {
			return fields;
		}

		Vector<String> list = new Vector<String>();
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				list.add(fields[i]);
			}
		}
		// Requested fields keep their order, including duplicates. Required fields not already
		// listed are appended, so {a,b} with required {b,c} gives {a,b,c}.
		for (int i = 0; i < m_requiredFields.length; i++) {
			if (list.contains(m_requiredFields[i]))
				continue;
			list.add(m_requiredFields[i]);
		}

		return list.toArray(new String[0]);
	}

	public String[] getSortWithExtras(String[] sort) {
		String[] extraSort = getExtraSorts();
		if (extraSort == null)
			return sort;
		String[] extendedSort = null;
		try {
			// Extras whose field name, compared from the third character on, already appears in
			// the sort are skipped regardless of direction. The remaining extras are appended
			// after the sort in their own order.
			boolean extraColumnIsNeeded[] = new boolean[extraSort.length];
			for (int i = 0; i < extraSort.length; ++i)
				extraColumnIsNeeded[i] = true;
			if (sort != null) {
				for (int i = 0; i < sort.length; ++i)
					for (int j = 0; j < extraSort.length; ++j)
						if (extraSort[j].substring(2).equals(sort[i].substring(2)))
							extraColumnIsNeeded[j] = false;
			}
			int neededColumns = 0;
			for (int j = 0; j < extraSort.length; ++j)
				if (extraColumnIsNeeded[j])
					++neededColumns;
			if (0 == neededColumns)
				return sort;
			extendedSort = new String[(sort == null ? 0 : sort.length) + neededColumns];
			int resultIndex = 0;
			if (sort != null)
				for (int i = 0; i < sort.length; ++i)
					extendedSort[resultIndex++] = sort[i];
			for (int i = 0; i < extraSort.length; ++i)
				if (extraColumnIsNeeded[i])
					extendedSort[resultIndex++] = extraSort[i];
		} catch (Throwable e) {
			// Any failure, such as an entry shorter than two characters, returns the sort
			// unchanged.
			extendedSort = sort;
		}
		return extendedSort;
	}

	/**
	 * Compares the given sort field values with the values of the current row,
	 * following the sort order and direction.
	 */
	public int compare(Properties ref) {
		// Every sort entry's field name, from its third character on, must be present in ref, or
		// the method throws.
		if (!(m_fieldManager instanceof IMFieldManager))
			throw new RuntimeException("The compare method requires az IMFieldManager.");
		String sort[] = getSortWithExtras( m_tableParams.getSort() );
		if (sort == null)
			return 0;
		for (int i = 0; i < sort.length; i++) {
			// Entries starting with "a" flip the sign. The first non-zero difference decides the
			// result.
			boolean reversed = sort[i].startsWith("a");
			String name = sort[i].substring(2);
			String lp = ref.getProperty(name);
			if (lp == null)
				throw new RuntimeException("Invalid call for compare.");
			
			// This is a plain string comparison, so "10" sorts before "9". The size of the result
			// is String.compareTo's difference, not just 1 or -1.
			int cmp = lp.compareTo(getFieldValue(name, ""));
			if (cmp != 0)
				return (reversed ? -1 : 1) * cmp;
		}
		return 0;
	}

	/**
	 * Finds the closest neighbouring rows below and above the given values.
	 * The base implementation returns null.
	 */
	public String[] getNeighbourRowsByValues(Properties ref) throws Throwable {
		return null;
	}

	public String[] getExtraSorts() {
		return null;
	}

	/**
	 * Returns the values of the sort fields (including the extra sorts) of the
	 * current row.
	 */
	public Properties getSortingValues() {
		// Keys are field names without the two-character prefix, which is the form compare() looks
		// up in ref.
		return getValues(getSortWithExtras( m_tableParams.getSort() ));
	}

	public Properties getValues(String[] fieldList) {
		Properties result = new Properties();
		if (fieldList == null)
			return result;
		for (int i = 0; i < fieldList.length; i++) {
			// Every entry must have at least two characters. Missing values become "", and a
			// repeated name keeps the last value.
			String field = fieldList[i].substring(2);
			result.setProperty(field, getFieldValue(field, ""));
		}
		return result;
	}
	
	protected void DEBUG(String s) {
		m_debug.append(s + "\n");
	}

	/**
	 * Return the contents of the StringBuffer m_debug then reset it.
	 */
	public String getDebug() {
		String result = m_debug.toString();
		// Reading the debug text also clears it, so each message is returned only once.
		m_debug.setLength(0);
		return result;
	}

	/*
	 * Method to signal what fields will get refreshed
	 */
	public void setRefreshingFields(String[] fields) {
		// The set is cleared before the new fields are added, so a null array leaves it empty and
		// then throws.
		m_refreshingFields.clear();
		m_refreshingFields.addAll(Arrays.asList(fields));
	}
	
	/*
	 * methods used in the table descriptor
	 * method returns the refreshing status of a field
	 */
	public boolean isRefreshing(String field) {
		return m_refreshingFields.contains(field);
	}
}

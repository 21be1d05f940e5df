/*
 * Presents one row's value map as a result that is already on its row: the constructor takes the
 * field manager, descriptor and table parameters from the parent, so fields are read straight from
 * the map. A row without its own RSRC value falls back to the parent's record source.
 */
package mellevex.tables;

import mellevex.util.IMMultiValProperties;

/**
 * One row given by its values (e.g. an expanded prior row); readable at once
 * without next().
 */
public class SingleRowResult extends Result {
	protected final Result m_parent;
	protected final IMMultiValProperties m_values;
	protected final String[] m_idFields;

	public SingleRowResult(Result parent, IMMultiValProperties values, long rowNum, String[] idFields) {
		super(parent.getFieldManager(), parent.m_tableParams, null);
		m_parent = parent;
		m_descriptor = parent.getDescriptor();
		m_values = values;
		m_rowNum = rowNum;
		m_idFields = idFields;
		m_hasResult = true;
	}

	public int countAll() {
		return 1;
	}

	protected boolean generateResult() {
		return true;
	}

	protected boolean nextRow() {
		// This row is the only one, so advancing never reports a further row.
		return false;
	}

	protected String getFieldValue(String field, String deflt) {
		String[] v = getFieldValues(field);
		// Several values are joined with a backslash, so {"A","B"} gives "A\B"; a null array from
		// the map gives deflt.
		return v == null ? deflt : String.join("\\", v);
	}

	protected String[] getFieldValues(String field) {
		return m_values.getPropertyArray(field);
	}

	public String[] getIDFields() {
		return m_idFields;
	}

	public String getRecordSource() {
		return getFieldValue("RSRC", m_parent.getRecordSource());
	}
}

/*
 * Abstract source of a layout's values: subclasses supply the session and field values. The repeat
 * and editability methods default to no repeats and read-only, so a subclass overrides only what
 * it supports.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

/**
 * The data a layout is rendered with.
 */
public abstract class LayoutDataSource {

	protected LayoutDataSource() {
	}

	public abstract IMSession getSession();

	/** The value of the field, or null. */
	public abstract String getValue(FieldPointer fpt);

	/**
	 * Falls back to deflt only when the abstract getValue returns null; an empty string is kept.
	 */
	public String getValue(FieldPointer fpt, String deflt) {
		String v = getValue(fpt);
		return v == null ? deflt : v;
	}

	public String getFormInputName(FieldPointer fpt) {
		return fpt.m_sfieldID;
	}

	public int getRepeatCount(SourcePointer spt) {
		return 0;
	}

	public int getRepeatPointer(SourcePointer spt) {
		return 0;
	}

	public void setRepeatPointer(SourcePointer spt, int i) {
	}

	public boolean isEditable(FieldPointer fpt) {
		return false;
	}

	public boolean isEditable(SourcePointer spt) {
		return false;
	}
}

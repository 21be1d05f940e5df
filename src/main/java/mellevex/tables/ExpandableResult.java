package mellevex.tables;

import mellevex.imsession.IMSession;

/**
 * A result whose rows can be expanded into further rows (priors).
 */
public interface ExpandableResult {
	String getExpMode();

	boolean isExpanded();

	String[] getExpandModes();

	SingleRowResult[] expandRow(IMSession ims, boolean addCurrentRow);

	int getExpandedRowCount(IMSession ims);
}

package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Knows the fields (colids) of tables: where they live and how they display.
 */
public abstract class FieldManager {

	/** Displays the values of colid (joined with "\") through the colid's type. */
	public String display(String[] values, String colid, Result row, Properties extraProps, IMSession s) {
		// Null values display as empty. {"a","b"} becomes "a\b". A colid without a type is shown
		// HTML-encoded.
		String value = values == null ? "" : String.join("\\", values);
		IMType type = IMType.getTypeForColid(colid);
		if (type == null)
			return Helper.htmlEncode(value);
		return type.displayField(value, colid, row, extraProps, s);
	}

	/** The DB table of colid, or null. */
	public abstract String getTableName(String colid);
}

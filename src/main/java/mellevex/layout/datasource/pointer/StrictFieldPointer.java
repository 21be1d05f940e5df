package mellevex.layout.datasource.pointer;

/**
 * A field pointer that names exactly one field of its source.
 */
public class StrictFieldPointer extends FieldPointer {

	/**
	 * Adds no state. It differs from FieldPointer only by its class, which equals compares.
	 */
	public StrictFieldPointer(String source, String colid) {
		super(source, colid);
	}
}

package mellevex.imtables;

/**
 * The field manager of the image-management tables.
 */
public class IMFieldManager extends IMBaseFieldManager {
	/**
	 * This is the class of DEFAULTFIELDMANAGER.
	 */
	public IMFieldManager() {
	}
}

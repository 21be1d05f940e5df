package mellevex.layout.macro.misc;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.JSHelper;

public class ApplyToShortcutMacro extends Macro {
	/**
	 * Constructor for ApplyToShortcutMacro
	 * 
	 * @param root
	 *            root layout part
	 */
	public ApplyToShortcutMacro(LayoutPart root) {
		super(root);
	}

	/**
	 * Checks the mandatory properties
	 * 
	 * @throws IMException
	 *             if properties missing or invalid
	 */
	public void checkProperties() throws IMException {
	}

	/**
	 * Checks the mandatory extra subparts, these are not verified by the parts
	 * hierarchy
	 * 
	 * @param validator
	 *            The main validator
	 */
	public void checkMandatory(Validator validator) {
	}

	/**
	 * Initialization
	 * 
	 * @throws IMException
	 */
	public void init() throws IMException {
	}

	/**
	 * Returns the HTML representation of this part.
	 * 
	 * @param level
	 *            The level of indentation.
	 * @param mode
	 *            The operating mode (view, edit, etc.).
	 * @param dataSource
	 *            Reference to a data source
	 * @param additionalParams
	 *            Additional URL parameters for the operation
	 * 
	 * @return The HTML representation of the element.
	 */
	public String getHtml(String level, OperatingMode mode, LayoutDataSource dataSource, String additionalParams) {
		// Only study data sources are supported. Any other source throws while rendering instead
		// of falling back to the placeholder.
		if (!(dataSource instanceof StudyDataSource))
			throw new RuntimeException("ApplyToShortcutMacro is not compatible with datasource "
					+ dataSource.getClass().getName());
		StudyDataSource dSource = (StudyDataSource) dataSource;
		// A non-breaking space is kept unless the page is in editing mode on a shortcut.
		String tmp = "&nbsp;";
		if (mode.equals(EDITING)) {
			if (dSource.m_bIsShortcut) {
				// While the shortcut is already being edited, only a static check image is shown.
				// Otherwise a checkbox posts cEditShortcut=true and calls changeEditShortcut().
				if (dSource.m_bShortcutEdit) {
					tmp = JSHelper.getJsImage(dSource.getSession(), "/imadmin/art/check.gif", "");
					tmp += " Apply to Shortcut";
				} else {
					tmp = "<INPUT TYPE=\"checkbox\" NAME=\"cEditShortcut\" VALUE=\"true\" onClick=\"changeEditShortcut();\"> Apply to Shortcut";
				}
			}
		}
		return tmp;
	}
}

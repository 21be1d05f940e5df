package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.util.Button;

public class SaveButtonMacro extends ButtonMacro {
	/**
	 * Constructor for SaveButtonMacro
	 * 
	 * @param root
	 *            root layout part
	 */
	public SaveButtonMacro(LayoutPart root) {
		super(root);
	}

	/**
	 * Initialization
	 * 
	 * @throws IMException
	 */
	public void init() throws IMException {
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
		// Unlike the Cancel button, this uses the strict match on EDITING. Layouts of type
		// schPatient.CheckIn never get a Save button.
		if (!mode.equalsStrict(EDITING) || "schPatient.CheckIn".equals(getRoot().getFullLayoutType()))
			return ("&nbsp;");
		StringBuffer result = new StringBuffer(1024);
		String saveUrl = "doSubmit(self.document.saveForm,'Save');";
		// Single-study sources submit editForm, as the Cancel button does. All others submit
		// saveForm.
		if (dataSource instanceof SingleStudyDataSource)
			saveUrl = "submitEdit(self.document.editForm,'Save');";
		result.append(level + "<A HREF=\"javascript:" + saveUrl + "\" ");
		result.append("onMouseOver=\"window.status='Save'; return true\">");
		result.append(Button.getJsButton(dataSource.getSession(), "Save", ""));
		result.append("</a>\n");
		return (result.toString());
	}
}

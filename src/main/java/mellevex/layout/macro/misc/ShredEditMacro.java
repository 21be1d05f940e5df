package mellevex.layout.macro.misc;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.IMProperties;

import java.util.Properties;

public class ShredEditMacro extends Macro {
	
	/**
	 * Reads the edit mode from edit.cfg and stores "Mode" (and "CanOverride"
	 * when the user may choose) in the given properties.
	 */
	public static void getEditMode(IMSession session, Properties result) {
		// edit.cfg is re-read on every call, so edits to the file apply to the next request.
		IMProperties cfg = new IMProperties();
		cfg.recRead(IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg");
		String mode = cfg.getProperty("EditMode", "UserSoft");
		// "Soft" and "Hard" are fixed modes and never set CanOverride. Any other value, including
		// the default "UserSoft", lets the user choose.
		if (!"Soft".equals(mode) && !"Hard".equals(mode)) {
			result.setProperty("CanOverride", "true");
			String override = session.request.getParameter("cMode");
			// An explicit cMode parameter always wins. Only a checked box submits it, with the
			// value "Hard".
			if (null != override) {
				result.setProperty("Mode", override);
			} else if ("UserHard".equals(mode) && session.request.getParameter("cModeShown") == null) {
				result.setProperty("Mode", "Hard");
			} else {
				result.setProperty("Mode", "Soft");
			}
		} else {
			result.setProperty("Mode", mode);
		}
	}
	
	/**
	 * Constructor for ShredEditMacro
	 * 
	 * @param root
	 *            root layout part
	 */
	public ShredEditMacro(LayoutPart root) {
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
		if (!(dataSource instanceof StudyDataSource)) {
			throw new RuntimeException("ShredEditMacro is not compatible with datasource "
					+ dataSource.getClass().getName());
		}
		StudyDataSource dSource = (StudyDataSource) dataSource;
		String result = "&nbsp;";
		// The box is never offered during order creation, order editing or shortcut editing.
		if (mode.equals(EDITING) && !(dSource.m_bIsOrderCreation || dSource.m_bIsOrderEdit || dSource.m_bShortcutEdit)) {
			Properties props = new Properties();
			ShredEditMacro.getEditMode(dSource.getSession(), props);
			if ("true".equals(props.getProperty("CanOverride"))) {
				String checked = "Hard".equals(props.getProperty("Mode")) ? " checked" : "";
				// The hidden cModeShown field is emitted together with the checkbox. It is what
				// lets getEditMode tell an unchecked box from a form that was never shown.
				result = "<span id=\"shred\"><input id=\"cMode\" name=\"cMode\" value=\"Hard\" type=\"checkbox\"" 
					+ checked + "> Shred<input type=\"hidden\" name=\"cModeShown\" value=\"true\"></span>"
					+ "<script language=javascript>registerMisc(\"cMode\", \"checkbox\");</script>";
			}
		}
		return result;
	}
}

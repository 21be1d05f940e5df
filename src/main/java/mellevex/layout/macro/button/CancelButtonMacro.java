package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.util.Button;

public class CancelButtonMacro extends ButtonMacro {
	/**
	 * Constructor for CancelButtonMacro
	 * 
	 * @param root
	 *            root layout part
	 */
	public CancelButtonMacro(LayoutPart root) {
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
	 * returns whether this part is visible in a specific operational mode
	 * 
	 * @param mode
	 *            the current operational mode
	 * @param dataSource
	 *            Reference to a data source
	 * @return the visibility of the part
	 */
	public boolean isVisible(OperatingMode mode, LayoutDataSource dataSource) {
		// Shown only when mode passes the looser equals(EDITING) but is neither viewer editing nor
		// batch approving under the strict check. getHtml repeats this test, so change both
		// together.
		return mode.equals(EDITING) && !VIEWEREDITING.equalsStrict(mode) && !BATCHAPPROVING.equalsStrict(mode);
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

		// Same test as isVisible. Outside it, a non-breaking space is returned instead of a
		// button.
		if (!mode.equals(EDITING) || VIEWEREDITING.equalsStrict(mode) || BATCHAPPROVING.equalsStrict(mode)) {
			return ("&nbsp;");
		}

		String urlParam = dataSource.getSession().sessionVariables.getProperty("urlParam");

		String msg = "";
		String url = null;
		// Stays as history.back() unless the data source is single-study, the session has a
		// urlParam variable, or the request carries a usable cBack value.
		String cancelUrl = "history.back()";
		if (dataSource instanceof SingleStudyDataSource) {
			cancelUrl = "submitEdit(self.document.editForm,'Cancel');";
		} else if (urlParam != null) {
			String host = dataSource.getSession().httpx_host;
			String scriptName = host + dataSource.getSession().request.getRequestURI();
			cancelUrl = "cancel(self.document.saveForm,'" + scriptName + "?" + urlParam + "');";
		} else {
			String backUrl = dataSource.getSession().imRequest.getVal("cBack");
			// An empty cBack, or one with a scheme other than http or https, leaves the
			// history.back() default.
			if (backUrl != null && backUrl.length() > 0 && isNavigableUrl(backUrl)) {
				cancelUrl = "document.location='" + backUrl + "'";
				url = backUrl;
			}
		}

		String result = "";

		String useragent = dataSource.getSession().request.getHeader("user-agent");
		boolean isLinux = (useragent != null && useragent.toLowerCase().indexOf("linux") != -1);
		// Only the cBack branch sets url, so only a request-supplied address goes through the
		// escaped href.
		if (url != null) {
			// the back URL comes from the request, so it is escaped for the attribute
			result += level + "<A href=\"" + url.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
					.replace(">", "&gt;") + "\" ";
		} else if (isLinux == true) {
			result += level + "<A href=\"javascript:" + cancelUrl + "\" ";
		} else {
			result += level + "<A href=\"#\" onClick=\"" + cancelUrl + "; return false;\" ";
		}

		result += "onMouseOver=\"window.status='Cancel'; return true;\"";
		result += ">";
		result += Button.getJsButton(dataSource.getSession(), "Cancel", "");
		result += "</A>\n";
		return result;
	}

	/**
	 * Returns whether the URL is relative or uses the http or https scheme.
	 */
	private static boolean isNavigableUrl(String url) {
		String u = url.trim();
		int colon = u.indexOf(':');
		if (colon < 0) {
			return true;
		}
		for (int i = 0; i < colon; i++) {
			char c = u.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				return true;
			}
		}
		String scheme = u.substring(0, colon).toLowerCase();
		return scheme.equals("http") || scheme.equals("https");
	}
}

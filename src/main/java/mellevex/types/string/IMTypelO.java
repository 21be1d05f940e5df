/*
 * Renders a long text field for HTML pages. displayFullFormatted turns stored backslashes into
 * newlines and HTML-encodes the whole value. displayField needs a row id to show a value longer
 * than 32 characters as a link that opens a popup with the full value. The row id comes from a
 * DBLDSWrapperSqlResult, which also supplies a layout type, or from the SYUI value when the field
 * manager is an IMFieldManager. Without a row id it falls back to the superclass rendering.
 * createModFileTag builds a one-line tag that carries the field name and its translated value.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypelO extends IMTypeString
{
	public IMTypelO()
	{
		super();	 
	}


	/* Methodename: displayFullFormatted */
	/** Methode to formatted displaying the complete fieldtext
		@param cText String: Текст на полето
		@return String : Форматиран текст
	*/	

	public String displayFullFormatted(String cText)
	{
		if (cText == null)
		{
			return "";
		}
		
		// Stored backslashes become newlines before encoding, so they are never read as literal
		// characters.
		cText = Helper.replace(cText,"\\","\n");
		cText = Helper.htmlEncode(cText,false,true);
		return cText;
	}
	
	
	public String displayField(String cText, String cUIName, Result aResult, Properties aProperties, IMSession aIMSession)
	{
		String cRowID = "";
		String cLayoutType = "";
		//resolving if tis a field of the ldswrapp container
		//or we are in the plain workflow html pages
		//ie we need to pop up a new windows
		String cSYUI = null;
		FieldManager aFieldManager = null;
		if (aResult instanceof DBLDSWrapperSqlResult)
		{
			DBLDSWrapperSqlResult aLRes = (DBLDSWrapperSqlResult)aResult;		
			cRowID = aLRes.getRowID();
			cLayoutType = aLRes.getLayoutType();
			// cLayoutType becomes a ready query fragment appended right after cField in the popup
			// URL; on the SYUI path it stays "" and adds nothing.
			cLayoutType = "&cLayoutType=" + (cLayoutType == null ? null : Helper.URLEncode(cLayoutType));
		}
		else
		{
			if (aResult != null)
			{
				cSYUI = aResult.getValue("SYUI");
				aFieldManager = aResult.getFieldManager();
			}
			
			// Without both a SYUI value and an IMFieldManager there is no row id for the popup.
			// The superclass renders the value instead, and an empty result shows "-" so the cell
			// is never blank.
			if (cSYUI != null &&
				aFieldManager != null &&
				aFieldManager instanceof IMFieldManager
				)
			{
				cRowID = cSYUI;
			}
			else
			{
				cText = super.displayField(cText, cUIName, aResult, aProperties, aIMSession);
				if ("".equals(cText))
				{
					cText = "-";
				}
				return cText;
			}
		}
		
		
		cText = displayFieldText(cText, null, aResult, aProperties);
		
		// Only values over 32 characters get the popup. For example, a 40-character value shows
		// its first 32 characters plus "[...]" as link text. A value of 32 characters or fewer is
		// simply HTML-encoded.
		if (cText != null && cText.length() > 32)
		{
			String cTextToDisplay = cText.substring(0, 32) + "[...]";
			cTextToDisplay = Helper.htmlEncode(cTextToDisplay);
			//the result is absolutly sefted
			if ("".equals(cTextToDisplay))
			{
				cTextToDisplay = "-";
			}
			
			StringBuilder aSB = new StringBuilder();
			
			// The popup title is the UI name with spaces replaced by underscores.
			String ctitle = Helper.replace(IMBaseFieldManager.staticGetUiName(cUIName), " ", "_");
			
			String cRowIDParam = cRowID == null ? null : Helper.URLEncode(cRowID);
			String cFieldParam = cUIName == null ? null : Helper.URLEncode(cUIName);
			
			aSB.append("<A href=\"javascript:void IMpopup(\'/cases/displayLongValue.jsp?cRowID=" + cRowIDParam + "&cField=" + cFieldParam + cLayoutType + 
				"', '" + ctitle + "');\">" + cTextToDisplay + "</A>");
			return aSB.toString();		
		}
	
	
		cText =  Helper.htmlEncode(cText);
		
		return cText;
	}
	
	protected String createModFileTag(String cFieldName, String cStringFieldType, String cTranslatedValue)
	{
		
		if (cFieldName != null && cTranslatedValue != null)
		{
			// The value's backslashes are doubled. For example, field Name with value a\b gives -t
			// "(Name)" -r LO -v "a\\b" and a newline. A null name or value gives "".
			return "-t \"(" + cFieldName + ")\" -r LO -v \"" + Helper.replace(cTranslatedValue, "\\", "\\\\") + "\"\n";
		}
		
		return "";
	}	
}

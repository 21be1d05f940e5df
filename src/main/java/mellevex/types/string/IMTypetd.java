/*
 * Renders the field value as a link to the subjobs page, filtered by this value as qf_1SID, the
 * row's 1JID and the descriptor's 1QUE filter. A null value, or a result whose first ID field is
 * 1SII, gets encoded text with no link.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypetd extends IMTypeString
{
	public IMTypetd()
	{
		super();
	}
	
	public String displayField(String cText, String cUIName, Result aResult, Properties aProperties, IMSession aIMSession)
	{
		String cDisplayText = Helper.htmlEncode(displayText(cText));
		
		if (cText == null)
		{
			return cDisplayText;
		}
		
		// For a non-null value, aResult and its descriptor's filters must be present, and
		// getIDFields must return null or a non-empty array.
		String[] ids = aResult.getIDFields();
		if (ids != null)
		{
			String cID = ids[0];
			if ("1SII".equals(cID))
			{		
				return cDisplayText;
			}
		}

		String c1JID = aResult.getValue("1JID");
		String cQueue = aResult.getDescriptor().getFilters().getProperty("1QUE");
		// A missing or empty queue filter is sent as the literal !Empty, so the link always
		// carries a qf_1QUE parameter.
		if (cQueue != null && cQueue.length() > 0)
		{
			cQueue  = "&qf_1QUE=" + Helper.URLEncode(cQueue);
		}
		else
		{
			cQueue = "&qf_1QUE=!Empty";
		}

		String c1JIDParam = c1JID == null ? null : Helper.URLEncode(c1JID);

		return  "<A href=\"/imadmin/subjobs.jsp?qf_1SID=" + Helper.URLEncode(cText) + "&qf_1JID=" + c1JIDParam + cQueue + "\">" + cDisplayText + "</A>";
	}
	
}

/*
 * Renders the field value as a link to the tasksnew page, filtered by the row's 1JID and the
 * descriptor's 1QUE filter. When the result's first ID field is 1SII, the row's 1SID is added as a
 * further filter. A null value returns encoded text without a link.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypetn extends IMTypeString
{
	public IMTypetn()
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
		
		String c1JID = aResult.getValue("1JID");

		// An absent or empty queue filter becomes qf_1QUE=!Empty.
		String cQueue = aResult.getDescriptor().getFilters().getProperty("1QUE");
		if (cQueue != null && cQueue.length() > 0)
		{
			cQueue = "&qf_1QUE=" + Helper.URLEncode(cQueue);
		}
		else
		{
			cQueue = "&qf_1QUE=!Empty";
		}
			
		String c1JIDParam = c1JID == null ? null : Helper.URLEncode(c1JID);
		String cString = "<A href=\"/imadmin/tasksnew.jsp?qf_1JID=" + c1JIDParam + cQueue;
		
		// getIDFields must return null or a non-empty array. The 1SID filter is added only when
		// the first ID field is 1SII; otherwise the link filters by job and queue alone.
		String[] ids = aResult.getIDFields();
		if (ids != null)
		{
			String cID = ids[0];
			if ("1SII".equals(cID))
			{
				String c1SID = aResult.getValue("1SID");
				cString += "&qf_1SID=" + (c1SID == null ? null : Helper.URLEncode(c1SID)); 
			}
		}
		
		// The link is closed only after the optional 1SID parameter is added.
		cString += "\">" + cDisplayText + "</A>";
 
		return cString;
	}
}

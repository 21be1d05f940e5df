/*
 * Renders the field value as link text to the subjobs page. The link filters by the row's 1JID and
 * the descriptor's 1QUE filter, not by the field value. A null value returns encoded text without
 * a link.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypetj extends IMTypeString
{
	public IMTypetj()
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
		
		// The field's own value appears only as link text; the row's 1JID value decides the
		// target.
		String c1JID = aResult.getValue("1JID");		

		String cQueue = aResult.getDescriptor().getFilters().getProperty("1QUE");
		// An absent or empty queue filter becomes qf_1QUE=!Empty, so the parameter is always
		// present.
		if (cQueue != null && cQueue.length() > 0)
		{
			cQueue = "&qf_1QUE=" + 	Helper.URLEncode(cQueue);
		}
		else
		{
			cQueue = "&qf_1QUE=!Empty";
		}
			
		String c1JIDParam = c1JID == null ? null : Helper.URLEncode(c1JID);
			
		return  "<A href=\"/imadmin/subjobs.jsp?qf_1JID=" + c1JIDParam + cQueue + "\">" + cDisplayText + "</A>";		
	}	
}

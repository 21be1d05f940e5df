/*
 * Renders the field value as a link to the jobs page, filtered by this value as qf_1JID and the
 * descriptor's 1QUE filter. A null value, or a result whose first ID field is 1JII, gets encoded
 * text with no link.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypeti extends IMTypeString
{
	public IMTypeti()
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

		// A non-null value requires a non-null aResult with descriptor filters. getIDFields must
		// return null or a non-empty array.
		String[] ids = aResult.getIDFields();
		if (ids != null)
		{
			String cID = ids[0];
			if ("1JII".equals(cID))
			{		
				return cDisplayText;
			}
		}

		String cQueue = aResult.getDescriptor().getFilters().getProperty("1QUE");
		// An absent or empty queue filter becomes qf_1QUE=!Empty rather than being left out.
		if (cQueue != null && cQueue.length() > 0)
		{
			cQueue = "&qf_1QUE=" + Helper.URLEncode(cQueue);
		}
		else
		{
			cQueue = "&qf_1QUE=!Empty";
		}
			
		return "<A href=\"/imadmin/jobs.jsp?qf_1JID=" + Helper.URLEncode(cText) + cQueue + "\">" + cDisplayText + "</A>";
	}	
}

package mellevex.types.string;

import mellevex.types.IMType;

/** Plain text fields (type code "String"); the defaults of IMType apply. */
public class IMTypeString extends IMType
{
	public IMTypeString()
	{
		super();
	}
}

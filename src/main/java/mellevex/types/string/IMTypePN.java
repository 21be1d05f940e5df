package mellevex.types.string;

/**
 * DICOM person names, stored as Last^First^Middle^Prefix^Suffix. A name format is a line in
 * which %L, %F, %M, %P and %S stand for these components.
 */
public class IMTypePN extends IMTypeString
{
	private static final String LIST_FORMAT = "%L, %F %M";
	private static final String DEFAULT_FORMAT = "%P %F %M %L %S";

	public IMTypePN()
	{
		super();
	}

	/** The format lines for "ListNameFormat" or "DefaultNameFormat"; empty for another key. */
	public static String[] getNameFormat(String key)
	{
		if ("ListNameFormat".equals(key)) return new String[] {LIST_FORMAT};
		if ("DefaultNameFormat".equals(key)) return new String[] {DEFAULT_FORMAT};
		return new String[0];
	}

	/** A name in a format; empty components leave no stray blanks or commas. */
	private static String format(String dicomPN, String format)
	{
		if (dicomPN == null) return "";
		// The -1 limit keeps empty trailing parts, so "Doe^^Q" has three components with an empty
		// middle one.
		String[] c = dicomPN.split("\\^", -1);
		String codes = "LFMPS";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char ch = format.charAt(i);
			// Only % followed by one of LFMPS is a code; "%X" or a trailing % is copied as it is.
			int k = i + 1 < format.length() && ch == '%' ? codes.indexOf(format.charAt(i + 1)) : -1;
			if (k < 0) {
				sb.append(ch);
				continue;
			}
			// A component the name lacks adds nothing.
			if (k < c.length) sb.append(c[k].trim());
			// Skips the code letter just used.
			i++;
		}
		// e.g. "Doe" in "%L, %F %M" gives "Doe," and then "Doe"; "^John" gives ", John" and then
		// "John".
		String s = sb.toString().replaceAll("\\s+", " ").replaceAll(" ,", ",").trim();
		s = s.replaceAll("^,\\s*", "").replaceAll(",+$", "").trim();
		return s;
	}

	/** Readable name, e.g. "Doe^John" gives "Doe, John". */
	public String displayOrdinaryText(String dicomPN)
	{
		return format(dicomPN, LIST_FORMAT);
	}

	public String displayText(String value)
	{
		return displayOrdinaryText(value);
	}
}

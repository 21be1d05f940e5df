package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.date.IMTypeDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 *  Helper class for collected static methods.
 */

public class Helper {
    protected static final boolean DEBUG = true;
    protected static Syslog m_logger = new Syslog("Helper", 0,
    IMEnvBase.getEnv("LOG_FACILITY"));


   /**
    *  Writes the text to the debug log.
    *  @param ermod Errormodul, e.g "MyClass.myMethod".
    *  @param ertext Message printed out.
    */
    public static void DEBUG(String ermod, String ertext) {
	Syslog.debugLog(ermod, ertext);
    }

   /**
    *  Returns the name of the calling method and class.
    *  @param depth Depth in the stacktrace (0=caller,1=caller of caller,...).
    *  @return Name as "ClassName.methodName".
    */
    public static String getMyCaller(int depth) {
	String myCaller = "";
	try {
	    throw new Exception("xxx");
	} catch(Exception e) {
	    StringTokenizer stk = new StringTokenizer(throwable2String(e),"\n");
	    for (int i=0;i<depth+2;i++) stk.nextToken();
	    String token = stk.nextToken();
	    // Cuts "\tat pkg.Cls.meth(Cls.java:1)" after the tab, up to '(' and keeps the last two
	    // dot-separated names, giving "Cls.meth".
	    token = token.substring(1,token.indexOf('('));
	    StringTokenizer st = new StringTokenizer(token, ".");
	    String meth = st.nextToken();
	    String act = st.nextToken();
	    while (st.hasMoreTokens()) {
		meth = act;
		act = st.nextToken();
	    }
	    myCaller = meth+"."+act;
	}
	return myCaller;
    }

   /**
    *  Returns the name jsp-file in which this method is called.
    *  @return jsp-file like /cases/imweb.jsp or null if the method is not called indirectly by a jsp. 
    */
    public static String getCallerJsp() {
        // Frames of JSP page classes start with this prefix, e.g. "at
        // org.apache.jsp.cases.imweb_jsp._jspService(...)".
        final String hl="at org.apache.jsp.";///for the 'if (line.startsWith(.."  statement
	try {
	    throw new Exception("xxx");
	} catch(Exception e) {
	    StringTokenizer stk = new StringTokenizer(throwable2String(e),"\n");
            String jsp = null;
            while(stk.hasMoreTokens()) {
                final String line = stk.nextToken().trim();
                if(line.startsWith(hl)) {
                    jsp = line.substring(hl.length());
                    // The text before the first "_jsp" names the page:
                    // "cases.imweb_jsp._jspService" gives "cases/imweb.jsp", with no leading
                    // slash. Frames are scanned innermost first, so the nearest JSP wins. Frames
                    // where "_jsp" is missing or at position 0 are skipped.
                    final int i = jsp.indexOf("_jsp");
                    if(i <= 0) continue;
                    return replace(jsp.substring(0, i),"." , "/")+".jsp";
                }
            }
	}
        return null;
    }


   /*
    *  Writes the text to the debug log, using the caller as module name.
    *  @param ertext Message printed out.
    */
    public static void DEBUG(String ertext) {
	// Depth 1 skips this DEBUG frame, so the module name is the method that called DEBUG.
	DEBUG(getMyCaller(1),ertext);
    }

   /**
    *  Printout of the exception stack.
    *  @param e Exception.
    */
    public static void EXCEPTIONLOG(Throwable e) {
	String logMsg = "@@@ "+getTimeDate()+" ExceptionHandler stack\n"+
	    throwable2String(e);
	// The lock file orders appends to capture.log across processes. If no lock is obtained, the
	// trace is not written and only the error is logged.
	String lockfile = IMEnvBase.getEnv("LOCK_VAR")+"/capture_log.lock";
	try {
	    if (Helper.createLockFile(lockfile)) {
		Helper.appendTextFile(IMEnvBase.getEnv("LOG")+"/capture.log", logMsg);
		(new File(lockfile)).delete();
	    } else {
		ERRORLOG("exceptionHandler.jsp",
		    "Could not create lock file "+IMEnvBase.getEnv("LOCK_VAR")+"/capture_log.lock");
	    }
	} catch(InterruptedException ie) {
	    ERRORLOG("exceptionHandler.jsp",
		"Could not create lock file "+IMEnvBase.getEnv("LOCK_VAR")+"/capture_log.lock");
	}
    }

   /**
    *  Logs the text to SysLog.
    *  @param obj Objectname (e.g "MyClass.myMethod").
    *  @param errtext Message string logged in SysLog.
    */
    public static void ERRORLOG(String obj, String errtext) {
	// Severity 3 is the syslog error level; INFOLOG uses 6, the info level.
	m_logger.syslog(3, obj+":"+errtext);
    }

   /**
    *  Logs the text to SysLog with the error log level.
    *  @param errtext Message string logged in SysLog.
    */
    public static void ERRORLOG(String errtext) {
        ERRORLOG(getMyCaller(1),errtext);
    }

   /**
    *  Logs the text to SysLog. A log level "LOG_INFO" will be used.
    *  @param text Message string logged in SysLog.
    */
    public static void INFOLOG(String text) {
        m_logger.syslog(6, text);
    }

   /**
    *  Returns a formated TitlePart HTML string.
    *  @param title TitleText.
    *  @return the TitlePart string.
    */
    public static String getTitlePart(String title) {
	StringBuffer sb = new StringBuffer(512);
	sb.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">\n");
	sb.append("<TR class=BgShadow>");
	sb.append("<TD valign=\"bottom\" width=\"100%\"><BR>\n");
        sb.append("<table border=0 width=\"100%\"><TR><TD>\n");
	sb.append("&nbsp;&nbsp;<FONT size=4>"+title+"</FONT>\n");
        sb.append("</td></tr></table>\n");
	sb.append("<BR></TD></tr></table>");
	return sb.toString();
    }

   /**
    *  Returns a boolean value, if the string contains chars only formed by
    *  the parameter 'filter'.
    *  @param string String tested for chars.
    *  @param filter Filter for chars.
    *  @return Boolean result.<br>
    */
    public static boolean containsOnly(String string, String filter) {
	return containsOnlyPos(string, filter) == -1;
    }

   /**
    *  Returns the position of the workstring's first char not filtered by
    *  the parameter 'filter'.
    *  @param string String tested for chars.
    *  @param filter Filter for chars.
    *  @return position of the char or '-1' if the filter evaluates to true.<br>
    */
    public static int containsOnlyPos(String string, String filter) {
	// An empty or null string matches any filter (-1). A null or empty filter rejects the first
	// char (0).
	if (string == null || string.length() == 0) return -1;
	if (filter == null || filter.length() == 0) return 0;
        // The table spans every char value, so indexing with any char of the filter or the string
        // stays in bounds.
        boolean bArr[] = new boolean[65536];
        int i;
        for(i=0; i < 256; i++) bArr[i] = false;
	try {
	    int last = -1;
	    int len = filter.length();
	    for(i=0; i < len; i++) {
		char c = filter.charAt(i);
		// Filter syntax: "a..z" marks the range a to z. A '.' not followed by '.', or a ".." with
		// no char before it, stands for a literal dot.
		if (c == '.') {
		    if (i+1 < len && filter.charAt(i+1) == '.' && last != -1) {
			char c2 = filter.charAt(i+2);
			if (last < c2) {
			    // Marks from the char before ".." up to, but excluding, the char after it. That
			    // char is marked when the loop reaches it, after i++ has skipped the second dot.
			    // "0..9" marks '0' to '9'; a reversed "9..0" marks only '9' and '0'.
			    for (int j=last;j<c2;j++) bArr[j] = true;
			}
			i++;
		    } else {
			bArr[c] = true;
			last = c;
		    }
		} else {
		    bArr[c] = true;
		    last = c;
		}
	    }
		    
	} catch(Exception e) {}
	for(i=0; i < string.length(); i++) {
	    if(!bArr[string.charAt(i)]) return i;
	}
        return -1;
    }

   /**
    *  Returns a boolean value, if the string contains at least one char 
    *  formed by the parameter 'filter'.
    *  @param string String tested for chars.
    *  @param filter Filter for chars.
    *  @return Boolean result.<br>
    */
    public static boolean containsAny(String string, String filter) {
	if(string == null || string.length() == 0 ||
	   filter == null || filter.length() == 0) return false;
	boolean found = false;
	int i;
	boolean bArr[] = new boolean[65536];
	for(i=0; i < 256; i++) bArr[i] = false;
	for(i=0; i < filter.length(); i++) {
	    bArr[filter.charAt(i)] = true;
	}
	for(i=0; i < string.length() && !found; i++) {
	    found |= bArr[string.charAt(i)];
	}
        return found;
    }

   /**
    *  Replaces all instances of the substring 'find' in the string 'work'
    *  with the substring 'replace'.
    *  @param work String with replaceable instances.
    *  @param find Substring that should be replaced.
    *  @param replace New substring.
    */
    public static String replace(String work, String find, String replace) {
	// Null work gives "", not null. An empty find returns work unchanged, and a null replace
	// deletes matches. Matches are taken left to right without overlap, and inserted text is not
	// searched again: replace("aaa","aa","b") gives "ba".
	if(work == null) return "";
	if(find == null || find.equals("")) return work;
        if(replace == null) replace = "";
        StringBuffer result = new StringBuffer();
	int startIndex = 0, findLenght = find.length();
        int indx = work.indexOf(find);
        while(indx != -1) {
	    result.append(work.substring(startIndex, indx)).append(replace);
	    startIndex = indx+findLenght;
	    indx = work.indexOf(find, startIndex);
	}
	if(startIndex < work.length()) result.append(work.substring(startIndex));
	return result.toString();
    }

   /**
    *  Replaces all instances of the substring 'find' in the string 'work'
    *  with the substring 'replace'.
    *  Not case-sensitive.
    *  @param work String with replaceable instances.
    *  @param find Substring that should be replaced.
    *  @param replace New substring.
    */
    public static String replaceCaseInsensitively(String work, String find, String replace) {
	if(work == null) return "";
	if(find == null || find.equals("")) return work;
        if(replace == null) replace = "";
        // Positions found in the lower-cased copies are used to cut the original. This holds only
        // while toLowerCase keeps the length of work and of find.
        String lowerWork = work.toLowerCase();
        String lowerFind = find.toLowerCase();
        StringBuffer result = new StringBuffer();
	int startIndex = 0, findLenght = find.length();
        int indx = lowerWork.indexOf(lowerFind);
        while(indx != -1) {
	    result.append(work.substring(startIndex, indx)).append(replace);
	    startIndex = indx+findLenght;
	    indx = lowerWork.indexOf(lowerFind, indx + findLenght);
	}
	if(startIndex < work.length()) result.append(work.substring(startIndex));
	return result.toString();
    }

    /**
     * Compares two strings case in-sensitive. 
     * Used to sort lists with strings case in-sensitive.
     */
    public static final Comparator<String> compareCaseInSensitive = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            // A null element throws NullPointerException.
            return s1.compareToIgnoreCase(s2);
        }
    };

    /**
     * Sorts an array of strings case in-sensitive.
     * @param array the array to sort
     * @return the sorted array.
     */
    public static String[] sortCaseInSensitive(String array[]) {
        if (null == array) {
            return null;
        }
        // Arrays.asList is a view on the array, so the sort reorders the array itself, and that
        // same array is returned.
        Collections.sort(Arrays.asList(array), compareCaseInSensitive);
        return array;
    }

   /**
    *  Replaces all characters from line from a processed form file 
    *  that are not allowed in the postprocessing.
    *  ( "\t" -> TAB
    *    "\n" -> NewLine
    *    "\\" -> "\"
    *  @param work the input string 
    *  @return the string with replaced characters. 
    */
    public static String decodeProcessable(String work) {
	// "___NULL___" is the marker encodeProcessable writes for null or empty text, so it decodes to
	// "". A text that is literally "___NULL___" also comes back as "".
	if (null == work || "".equals(work) || "___NULL___".equals(work) )return "" ;
	String s = "";
	// The escapes are a backslash followed by the real tab or newline character, not the letters t
	// and n.
	s = Helper.replace( work, "\\\t",  "\t");
	s = Helper.replace( s   , "\\\n",  "\n");
	s = Helper.replace( s   , "\\\\",  "\\");
        return s;
    }

   /**
    *  Replaces all characters from line for a processed form data file 
    *  that are not allowed in the postprocessing.
    *  ( TAB   -> "\t"
    *    NewLine -> "\n"
    *    "\"   -> "\\" 
    *  @param work the input string 
    *  @return the string with replaced characters. 
    */
    public static String encodeProcessable(String work) {
        // Null and empty both become "___NULL___", so decoding cannot tell them apart.
        if(work == null || "".equals(work)) return "___NULL___";
	
        StringBuffer result = new StringBuffer();
	for(int i=0; i < work.length(); i++) {
	    switch(work.charAt(i)) {
	    case '\t':
		result.append('\\').append('\t');
		break;
	    case '\n':
		result.append('\\').append('\n');
		break;
	    case '\\':
		result.append('\\').append('\\');
		break;
	    default:
		result.append(work.charAt(i));
		break;
	    }
	}
	return result.toString();
    }


   /**
    *  Formats a char of escape sequence correct sql string.
    *  Additionally the SQL wild card characters can be escaped by '\%' and '\_'.
    *  @param work String that shold be formated.
    *  @param escapeWildcards wheter the SQL wild card characters '%' and '_' should be escaped.
    *  @return the formated string.
    */
    public static String sqlEncode(String work, boolean escapeWildcards) {
        // Produces backslash escapes. The result reads back as the original only inside a quoted
        // literal of a database that treats backslash as an escape character. Wildcard escaping
        // matters only in LIKE patterns. Null gives "".
        if(work == null) return "";
        StringBuffer result = new StringBuffer();

	for(int i=0; i < work.length(); i++) {
	    char c = work.charAt(i);
	    if (c == '\'') {
		result.append("\\'");
	    } else if (c == '\\') {
		result.append("\\\\");
	    } else if (c == '\n') {
		result.append("\\n");
	    } else if (c == '\r') {
		result.append("\\r");
	    } else if (c == '\t') {
		result.append("\\t");
	    } else if (c == '\b') {
		result.append("\\b");
	    } else if (c == '\0') {
		result.append("\\0");
	    }
	    else if (escapeWildcards && c == '%') {
		result.append("\\%");
	    }
	    else if (escapeWildcards && c == '_') {
		result.append("\\_");
	    }
	    else {
		result.append(c);
	    }
	}
       return result.toString();
    }

    /**
     *  Formats a char of escape sequence correct sql string. No escaping for SQL wild card characters.
     * @param work String that should be formated.
     * @return the formated string.
     */
    public static String sqlEncode(String work) {
        return sqlEncode(work, false);
    }

    static Map<String, Character> htmlDecoder = new HashMap<>();
    static String[] htmlEncoder = new String[256];
    static String[] htmlEncoderNbsp    = new String[256];
    static String[] htmlEncoderBr      = new String[256];
    static String[] htmlEncoderNbspAndBr = new String[256];
    static {
        // Order matters. All 256 slots first get a numeric entity, then printable ASCII 32..126
        // stands for itself, then the five markup characters are overridden. The variant tables
        // copy from htmlEncoder, so they must be built after it.
        for(int i=0; i < 256; i++) htmlEncoder[i] = "&#"+i+";";
        for(int i=32; i < 127; i++) htmlEncoder[i] = String.valueOf((char)i);
	htmlEncoder['"']  = "&quot;";
	htmlEncoder['\''] = "&#39;";
	htmlEncoder['&']  = "&amp;";
	htmlEncoder['<']  = "&lt;";
	htmlEncoder['>']  = "&gt;";
        htmlDecoder.put("&quot;", new Character('"'));
        htmlDecoder.put("&amp;", new Character('&'));
        htmlDecoder.put("&lt;", new Character('<'));
        htmlDecoder.put("&gt;", new Character('>'));
        htmlDecoder.put("&nbsp;", new Character(' '));
        // The variants differ only in space ("&nbsp;") and newline ("<BR>"); '\r' stays "&#13;" in
        // all of them.
        for(int i=0; i < 256; i++) {
            if(i == '\n') {
                htmlEncoderNbsp[i] = htmlEncoder[i];
                htmlEncoderBr[i] = htmlEncoderNbspAndBr[i] = "<BR>";
            } else if(i == ' ') {
                htmlEncoderBr[i] = htmlEncoder[i];
                htmlEncoderNbsp[i] = htmlEncoderNbspAndBr[i] = "&nbsp;";
            }
            else htmlEncoderNbsp[i] = htmlEncoderBr[i] = htmlEncoderNbspAndBr[i] = htmlEncoder[i];
       }
    }

    /**
     * Decodes the five named entities of the map and decimal ones like "&#233;". Hex forms such as
     * "&#x41;", unknown names, and an '&' with no later ';' are left as they are.
     */
    private static String htmlDecode(String phrase, Map<String, Character> decoder) {
	if(phrase == null) return "";

        int andPos = phrase.indexOf('&');
        int semiColonPos = phrase.indexOf(';', andPos);
        while(andPos > -1) {
            try {
                String key = phrase.substring(andPos+1, semiColonPos);
                char specialChar = ' ';
                if(decoder.containsKey("&"+key+";")) {
                    specialChar = decoder.get("&"+key+";").charValue();
                } else if(key.startsWith("#")) {
                    specialChar = (char) Integer.parseInt(key.substring(1));
                } else {
                    // Sends unknown names into the same catch as unparsable numbers, so their text
                    // is kept.
                    throw new NumberFormatException(key); // no entity: the text stays
                }
                phrase = (andPos == 0 ? "" : phrase.substring(0, andPos))
                       +specialChar
                       +(semiColonPos == phrase.length()-1 ? "" : phrase.substring(semiColonPos+1));
            } catch(NumberFormatException ex) {
            } catch(IndexOutOfBoundsException ex2) {}
            // The search resumes right after the decoded character, so a decoded '&' is never
            // decoded again: "&amp;lt;" becomes "&lt;", not "<".
            andPos = phrase.indexOf('&', andPos+1);
            semiColonPos = phrase.indexOf(';', andPos);
        }
        return phrase;
    }

   /**
    *  Returns a HTML-EncodedString.
    *  @param phrase DecodedString.
    */
    private static String htmlEncode(String phrase, String[] encoder) {
	// Chars from 256 up become decimal entities, so the output is pure ASCII: 'é' gives "&#233;"
	// and '€' gives "&#8364;".
	if(phrase == null) return "";
	StringBuffer s = new StringBuffer();
	char c;
	for (int i=0;i<phrase.length();i++) {
	    c=phrase.charAt(i);
	    if(c >= 256) s.append("&#"+(int)c+";");
	    else s.append(encoder[c]);
	}
	return s.toString();
    }

   /**
    * Each char becomes its decimal code, joined by '_': "Ab" gives "65_98". Null and "" are
    * returned unchanged. The output holds only digits and '_', so encodeList can use 'X' as
    * separator.
    */
   public static String encodeByRty(String str) {
      if (str == null || str.equals("")) return str;
      int i;
      String help="";
      for(i=0;i<str.length();i++) {
         help+="_"+((int)str.charAt(i));
      }
      return help.substring(1);
   }

   public static String decodeByRty(String str) {
      // Inverse of encodeByRty. "" gives "", and a token that is not a number throws
      // NumberFormatException.
      if (str == null) return null;
      StringTokenizer st = new StringTokenizer(str, "_");
      String help="";
      int i;
      while(st.hasMoreTokens()) {
         i = Integer.parseInt(st.nextToken());
	 help+=""+((char)i);
      }
      return help;
   }


   /**
    *  A list of values are encoded with a separation char.
    *  @param values Values to encode.
    *  @return List of values as mask-string.
    */
    public static String encodeList(String[] values) {
	// {"Ab","c"} gives "65_98X99". An empty value encodes to "", so {"", "a"} gives "X97".
	if(values.length == 0) return "";
	StringBuffer list = new StringBuffer(encodeByRty(values[0]));
	for(int i=1; i < values.length; i++) {
	    list.append("X"+encodeByRty(values[i]));
	}
	return list.toString();
    }

    public static List<String> decomposeEncodedList(String encodedList) {
	if(encodedList == null) return null;
	List<String> list = new ArrayList<>();
	IMStringTokenizer st = new IMStringTokenizer(encodedList, 'X');
	while(st.hasMoreTokens()) {
	    list.add(decodeByRty(st.nextToken()));
	}
	return list;
    }

    public static String htmlDecode(String phrase) {
        return htmlDecode(phrase, htmlDecoder);
    }

    public static String htmlEncode(String phrase) {
	return htmlEncode(phrase, htmlEncoder);
    }

    public static String htmlEncode(String phrase, boolean nbsp) {
        return htmlEncode(phrase, nbsp ? htmlEncoderNbsp : htmlEncoder);
    }

    public static String htmlEncode(String phrase, boolean nbsp, boolean br) {
        String[] encoder = htmlEncoder;
        if(nbsp) {
            if(br) encoder = htmlEncoderNbspAndBr;
            else encoder = htmlEncoderNbsp;
        } else if(br) encoder = htmlEncoderBr;
        return htmlEncode(phrase, encoder);
    }

   /**
    *  Returns a String with hidden HTML-FORM input fields of the Vector
    *  "values".
    *  @param name Formname for the params.
    *  @param values Values.
    *  @param from Start position with the field "values".
    *  @param to End position + 1.
    *  @return String with all HTML-INPUT fields.
    */
    public static String passAsForm(String name, String values[],
                                      int from, int to){
      // from is inclusive and to exclusive. Bad arguments give an HTML comment instead of an
      // exception. from == to also counts as an error, so an empty array never yields fields. name
      // is written unencoded; values are HTML-encoded.
      if(name == null || values == null)
         return "<!-- passAsForm: nullPointer warning -->";
      if(from < 0 || from >= to || to > values.length)
         return "<!-- passAsForm: vector length or index ERROR -->";

	StringBuffer sb = new StringBuffer("\n");
	for(int i = from; i < to; i++){
	  sb.append("<INPUT TYPE=\"HIDDEN\" NAME=\"").
             append(name).append("\" VALUE=\"").append(htmlEncode(values[i])).
             append("\">\n");
      }
      return sb.toString();
    }

   /**
    *  Returns a String with hidden HTML-FORM input fields of the Vector
    *  "values".
    *  @param name Formname for the params.
    *  @param values Values.
    *  @param to End position + 1.
    *  @return String with all HTML-INPUT fields.
    */
    public static String passAsForm(String name, String values[], int to) {
      return passAsForm(name, values, 0, to);
    }

   /**
    *  Returns a String with hidden HTML-FORM input fields of the Vector
    *  "values".
    *  @param name Formname for the params.
    *  @param values Values.
    *  @return String with all HTML-INPUT fields.
    */
    public static String passAsForm(String name, String values[]) {
      return passAsForm(name, values, 0, values.length);
    }

   /**
    *  Returns a String with hidden HTML-FORM input fields of the Vector
    *  "values".
    *  @param names Formname for the params.
    *  @param values Values.
    *  @return String with all HTML-INPUT fields.
    */
    public static String passAsForm(String names[], String values[]) {
      return passAsForm(names, values, 0,
                        Math.min(names.length,values.length));
    }

   /**
    *  Returns a String with hidden HTML-FORM input fields of the Vector
    *  "values".
    *  @param names Formnames for the params.
    *  @param values Values.
    *  @param to End position + 1.
    *  @return String with all HTML-INPUT fields.
    */
    public static String passAsForm(String names[], String values[], int to){
      return passAsForm(names, values, 0, to);
    }

   /**
    *  Returns a String with hidden HTML-FORM input fields of the Vector
    *  "values".
    *  @param names Formnames for the params.
    *  @param values Values.
    *  @param from Start position with the field "values".
    *  @param to End position + 1.
    *  @return String with all HTML-INPUT fields.
    */
    public static String passAsForm(String names[], String values[],
                                      int from, int to){
      if(names == null || values == null)
         return "<!-- passAsForm: nullPointer warning -->";
      // Only indices present in both arrays are allowed.
      int len0=Math.min(names.length,values.length);
      if(from < 0 || from >= to || to > len0)
         return "<!-- passAsForm: vector length or index ERROR -->";

	StringBuffer sb = new StringBuffer("\n");
	for(int i = from; i < to; i++){
	  sb.append("<INPUT TYPE=\"HIDDEN\" NAME=\"").
             append(names[i]).append("\" VALUE=\"").
             append(htmlEncode(values[i])).append("\">\n");
	}
	return sb.toString();
    }

    public static String headerCell3D(String name, String align, String width, int span) {
      // An empty name becomes one space, which htmlEncode(name, true) turns into "&nbsp;". align
      // and width are written unencoded.
      if(name == null || name.length() == 0) name = " ";
      StringBuffer sb = new StringBuffer("\n<TD align=center valign=middle");
      if (span > 1) sb.append(" colspan=" + span);
      if (width != null) sb.append(" width=\"").append(width).append("\"");
      sb.append(" height=18>\n  ");
      sb.append("<TABLE border=0 cellpadding=0 cellspacing=0 width=\"100%\">\n  ");
      sb.append("  <TR><TD class=FieldBlockT></TD></TR>\n  ");
      sb.append("  <TR><TD class=FieldBlockC nowrap style=\"text-align: ")
        .append(align).append("\">\n  ");
      sb.append("    <FONT size=2>").append(htmlEncode(name, true)).
         append("</font>\n  ");
      sb.append("  </TD></TR>\n  ");
      sb.append("  <TR><TD class=FieldBlockB></TD></TR>\n  ");
      sb.append("</TABLE>\n</TD>\n");
      return sb.toString();
    }/*headerCell3D*/

    public static String headerCell3D(String name, String align, int span) {
      return headerCell3D(name, align, null, span);
    }/*headerCell3D*/

    public static String headerCell3D(String name) {
      return headerCell3D(name, "left", null, 1);
    }/*headerCell3D*/

    public static String header3D (String strTitles) {
      if(strTitles == null || strTitles.length() == 0) strTitles = " ";
      StringBuffer sb = new StringBuffer("\n<TR class=HeaderRow>");
      ValTokenizer tok = new ValTokenizer(strTitles, ',', false);
      while (tok.hasMoreTokens()) {
         sb.append(headerCell3D(tok.nextToken()));
      }
      sb.append("</TR>\n");
      return sb.toString();
    }/*header3D*/

   /**
    *  "Back"-button.
    *  @param errorText ErrorText.
    */
    public static String errorBack(String errorText){
      // An empty message produces only an HTML comment, no visible box.
      if (errorText == null || errorText.length() == 0)
         return "\n<!-- Error message is empty or null at Helper.errorBack! -->\n";
      StringBuffer sb = new StringBuffer("\n<BR><CENTER>\n");
      sb.append("<TABLE border=1 cellpadding=0 cellspacing=0>\n");
      sb.append(header3D("Error"));
      sb.append("  <TR>\n");
      sb.append("    <TD class=BgLight><BR>&nbsp;<span class=FontErrorLight>").
         append(Helper.htmlEncode(errorText, true, true)).append("    </span>&nbsp;<BR><BR></TD>\n");
      sb.append("  </TR><TR>\n");
      sb.append("    <TD align=right class=BgShadow><BR>\n");
      sb.append("      <A href=\"JavaScript:history.go(-1);\">\n");
      sb.append("      <IMG SRC=\"../cases/art/back.gif\" ALT=\"\" WIDTH=94 HEIGHT=18 border=0></a>\n");
      sb.append("      </a><BR>\n");
      sb.append("    </TD>\n");
      sb.append("  </TR><TR>\n");
      sb.append("    <TD class=FieldBlock></TD>\n");
      sb.append("  </TR>\n");
      sb.append("</TABLE></CENTER>\n");
      return sb.toString();
    }/*errorBack*/

   /**
    * Reads the content of the specified file and returns it as a String.
    * @param path the absolute path of the file
    * @return content as String, null on error, empty string if the file is empty
    */
    public static String readTextFile(String path) {
	String result = null;
	try {
	    FileInputStream fis = new FileInputStream(path);
	    byte buf[] = new byte[1024];
	    int read=0;
	    ByteArrayOutputStream sb = new ByteArrayOutputStream();
	    while(-1 != (read = fis.read(buf))) {
		sb.write(buf, 0, read);
	    }
	    // Bytes are decoded with the platform default charset. Any failure, including a missing
	    // file, gives null.
	    result = sb.toString();
	    fis.close();
	} catch (Throwable e) {}
	return result;
    }

    public static void writeTextFileISO(String path, String txt) {
	try {
	    // A null text deletes the file; otherwise the file is overwritten in ISO-8859-1. Errors
	    // are ignored.
	    if (txt == null) {
		(new File(path)).delete();
		return ;
	    } else {
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(path), "ISO-8859-1");
		out.write(txt);
		out.close();
	    }
	} catch (Throwable e) {
	}
    }

   /**
    * Writes the specified text into the file specified with
    * the absolute path. Overwrites the whole file content.
    * @param path the absolte path of the file
    * @param txt the text to be written
    */
    public static void writeTextFile(String path, String txt) {
	try {
	    (new File(path)).delete();
	    // The file is deleted before writing, so a null text removes it and a failed write leaves
	    // no file. Missing parent directories are created, and the text is encoded with the
	    // platform default charset.
	    if(txt != null) {
                //force to create the directory tree of the Path
                (new File(path)).getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(path);
		fos.write(txt.getBytes());
	        fos.close();
	    }
	} catch (Throwable e) {
	    DEBUG("writeTextFile","Exception: "+e.toString());
	}
    }

   /**
    * Appends the specified text into the file with
    * specified absolute path.
    * @param path the absolute path of the file
    * @param txt the text to be written
    */
    public static void appendTextFile(String path, String txt) {
	try {
	    if(txt == null) return;
            // Each call ends with a newline, so appends form whole lines. Append mode creates a
            // missing file; errors are ignored.
            if(!txt.endsWith("\n")) txt += "\n";
	    FileOutputStream fos = new FileOutputStream(path, true);
	    fos.write(txt.getBytes());
	    fos.close();
	} catch (Throwable e) {}
    }

   /**
    * Runs a command and return the result
    * @param cmdArray command array
    * @param env array of envs
    * @return resulting String
    */
     public static String runCommand(String[] cmdArray, String[] env) {
	// Returns null when the process cannot start, otherwise stdout decoded with the platform
	// default charset. A non-null env replaces the child's whole environment. Stdout is read to
	// its end before waitFor, so a full pipe cannot stall the child.
	String result = null;
	try {
	    Process p = Runtime.getRuntime().exec(cmdArray, env);
	    // the error output is drained aside, so that a command writing much of it cannot block
	    new Thread(new FutureTask<>(p.getErrorStream()::readAllBytes)).start();
	    InputStream i = p.getInputStream();
	    int red=0;
	    byte buf[] = new byte[1024];
	    result = "";
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    while(-1 != (red = i.read(buf))) {
		out.write(buf, 0, red);
	    }
	    result = out.toString();
	    i.close();
	    p.waitFor();
	    p.destroy();
	} catch (Throwable e) {
	    Helper.DEBUG("Helper.runCommand", Helper.throwable2String(e));
	}
	return result;
    }

    public static String runCommand(String[] cmdArray) {
	String[] env = new String[1];
	// The child gets only HOME and no PATH, so commands are named by path.
	env[0] = "HOME="+IMEnvBase.getEnv("HOME");
	return runCommand(cmdArray, env);
    }

    public static String runCommand(String cmd) {
	String[] cmdArray = new String[1];
	// The whole string is the program name and is not split on spaces; arguments need the array
	// form.
	cmdArray[0] = cmd;
	return runCommand(cmdArray);
    }

   /**
    * Runs a command and returns a RunCommandResult object
    * containing error output, output and exitcode
    * @param cmdArray command array
    * @return RunCommandResult object
    */
     public static RunCommandResult runCommandEx(String[] cmdArray) {
	String[] env = new String[1];
	env[0] = "HOME="+IMEnvBase.getEnv("HOME");
	return runCommandEx(cmdArray, env);
     }
    /**
     * Runs a command and returns a RunCommandResult object
     * containing error output, output and exitcode
     * @param cmdArray command array
     * @param env array of envs
     * @return RunCommandResult object
     */
    public static RunCommandResult runCommandEx(String[] cmdArray,  String[] env) {
	// Returns null when the process cannot start; callers treat null as failure.
	RunCommandResult result = null;
	try {
	    Process p = Runtime.getRuntime().exec(cmdArray, env);
	    InputStream iError = p.getErrorStream();
	    InputStream iStd = p.getInputStream();
	    // the error output is read aside while the output is read, so that neither pipe can fill and block
	    FutureTask<byte[]> errRead = new FutureTask<>(iError::readAllBytes);
	    new Thread(errRead).start();
	    int red=0;
	    byte buf[] = new byte[1024];
	    ByteArrayOutputStream stdBuf = new ByteArrayOutputStream();
	    StringBuffer errBuf = new StringBuffer();
	    try {
		while( -1 != (red = iStd.read(buf))) {
		    stdBuf.write(buf, 0, red);
		}
		iStd.close();
	    } catch (Throwable e) {
		Helper.ERRORLOG("Helper.runCommandEx", Helper.throwable2String(e));
	    }
	    try {
		// get() waits until the error stream reaches its end.
		errBuf.append(new String(errRead.get()));
		iError.close();
	    } catch (Throwable e) {
		Helper.ERRORLOG("Helper.runCommandEx", Helper.throwable2String(e));
	    }
	    int exitVal = p.waitFor();
	    result = new RunCommandResult(stdBuf.toString(), errBuf.toString(), exitVal);
	    p.destroy();
	} catch (Throwable e) {
	    Helper.ERRORLOG("Helper.runCommandEx", Helper.throwable2String(e));
	}
	return result;
    }
    static int counter = 0;
    public static synchronized int getCounter() {
	// Values run from 1 to Integer.MAX_VALUE and then start again at 1, never 0 or negative.
	if (counter == Integer.MAX_VALUE) counter = 0;
	counter++;
	return counter;
    }

    public static String getIntWithZeros(int number, int digits){
      char[] buf = new char[digits];
      int i;
      for(i=0; i < buf.length; i++) buf[i] = '0';
      // Left-pads with zeros and keeps only the last digits chars: (7, 3) gives "007" and (1234,
      // 2) gives "34".
      String result = String.valueOf(buf)+String.valueOf(number);
      return result.substring(result.length()-digits);
    }

    /**
     * Turns one date part into "N minutes", its distance from the current time. After
     * IMTypeDate.parseDate the part must be "YYYYMMDD_HHMMSS" (15 chars), otherwise a
     * RuntimeException naming the part is thrown. An empty part is returned unchanged.
     */
    private static String shiftFilterPart(String part, int addMinutes, boolean first, boolean fullFormat) {
	if (part.length() == 0) return part;
	part = IMTypeDate.parseDate(part, fullFormat);
	if (part.indexOf('_') == -1) {
	    // complete with missing time part "_000000" (begin of a day) "_235959" (end of a day)
	    part += "_"+(first?"000000":"235959");
	}
	Date dt=null;
	try {
	    if (part.length() != 15) throw new Exception();
	    int year = Integer.parseInt(part.substring(0,4));
	    int month = Integer.parseInt(part.substring(4,6));
	    int day = Integer.parseInt(part.substring(6,8));
	    int hour = Integer.parseInt(part.substring(9,11));
	    int minute = Integer.parseInt(part.substring(11,13));
	    int second = Integer.parseInt(part.substring(13,15));
	    Calendar gc = Calendar.getInstance();
	    gc.set(year, month-1, day, hour, minute, second);
	    gc.add(Calendar.MINUTE, addMinutes);
	    Calendar cur = Calendar.getInstance();
	    BigDecimal diff = new BigDecimal(cur.getTimeInMillis() - gc.getTimeInMillis());
	    // fullFormat picks the side. With it, only parts in the past give a non-zero distance;
	    // without it, only parts in the future do. The other side yields "0 minutes".
	    if (diff.floatValue() > 0 == fullFormat) {
		// Begin parts round toward zero and end parts away from zero. A distance of 90 s gives "1
		// minutes" for a begin part and "2 minutes" for an end part.
		diff = diff.divide(new BigDecimal(60*1000), 0, (first?BigDecimal.ROUND_DOWN:BigDecimal.ROUND_UP));
		return diff.abs()+" minutes";
	    } else {
		return "0 minutes";
	    }
	} catch (Throwable e) {
	    throw new RuntimeException("Invalid filterPart:"+part);
	}
    }

    /**
     * Rewrites a filter "beg-end" or "beg+end", optionally wrapped as "(beg-end)suffix", into
     * minute distances from now. The suffix is kept unchanged and the brackets are put back around
     * the result.
     */
    public static String shiftLogDTFilter(String filter, int addMinutes) {
	String xts = null;
	if (filter.startsWith("(")) {
	    int ind = filter.indexOf(')');
	    if (ind < 1) {
		throw new RuntimeException("Invalid filter: "+filter);
	    }
	    // Example: for "(a-b)c" the ')' is at 4. inner is "a-b)c", the suffix is inner from 4
	    // ("c"), and the filter becomes inner up to 3 ("a-b").
	    String inner = filter.substring(1);
	    xts = inner.substring(ind);
	    filter = inner.substring(0,ind-1);
	}
	// Any '-' selects the minus form, and only without one is '+' searched, so a filter must hold
	// one of the two signs.
	boolean negative = filter.indexOf('-') != -1;
	// After this the begin distance is now − (beg + addMinutes) in the minus form and now − (beg −
	// addMinutes) in the plus form.
	if (!negative) addMinutes *= -1;
	int pos = filter.indexOf(negative ? '-':'+');
	String beg = filter.substring(0,pos);
	String end = filter.substring(pos+1);
	// In a minus filter containing a space the two parts trade places before conversion, and the
	// result is still written as end-beg.
	if (filter.indexOf(' ') != -1 && negative) {
	    String aux = beg; beg = end; end = aux;
	}
	// Only the begin part receives the shift; the end part is converted with 0.
	beg = shiftFilterPart(beg, addMinutes, true, negative);
	end = shiftFilterPart(end, 0, false, negative);
	String result = (negative) ? end +'-'+beg : beg +'+'+end;
	if (xts != null) result = "("+result+")"+xts;
	return result;
    }

    public static String getTimeDate() {
      GregorianCalendar calendar = new GregorianCalendar();
      StringBuffer buf = new StringBuffer();
      buf.append(calendar.get(Calendar.YEAR)+"/");
      // Calendar months are 0-based, hence +1. The result is local time as "YYYY/MM/DD HH:MM:SS".
      buf.append(Helper.getIntWithZeros(calendar.get(Calendar.MONTH)+1, 2)+"/");
      buf.append(Helper.getIntWithZeros(calendar.get(Calendar.DAY_OF_MONTH), 2)+" ");
      buf.append(Helper.getIntWithZeros(calendar.get(Calendar.HOUR_OF_DAY),2)+":");
      buf.append(Helper.getIntWithZeros(calendar.get(Calendar.MINUTE),2)+":");
      buf.append(Helper.getIntWithZeros(calendar.get(Calendar.SECOND),2));
      return buf.toString();
    }

    public static String longToDate(long time) {
        try {
          Date d=new Date(time);
          GregorianCalendar gc=new GregorianCalendar();
          gc.setTime(d);
          // "YYYYMMDD" in local time; the year is not padded.
          StringBuffer result=new StringBuffer(String.valueOf(gc.get(Calendar.YEAR)));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.MONTH)+1,2));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.DAY_OF_MONTH),2));
          return result.toString();
        } catch (Throwable e) {
       }
       return "";
    }
    public static String longToTime(long time) {
        try {
          Date d=new Date(time);
          GregorianCalendar gc=new GregorianCalendar();
          gc.setTime(d);
          StringBuffer result=new StringBuffer();
          result.append(Helper.getIntWithZeros(gc.get(Calendar.HOUR_OF_DAY),2));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.MINUTE),2));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.SECOND),2));
          return result.toString();
        } catch (Throwable e) {
       }
       return "";
    }
    public static String longToDateTime(long time) {
        try {
          Date d=new Date(time);
          GregorianCalendar gc=new GregorianCalendar();
          gc.setTime(d);
          // "YYYYMMDDHHMMSS" with no separator between date and time.
          StringBuffer result=new StringBuffer(String.valueOf(gc.get(Calendar.YEAR)));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.MONTH)+1,2));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.DAY_OF_MONTH),2));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.HOUR_OF_DAY),2));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.MINUTE),2));
          result.append(Helper.getIntWithZeros(gc.get(Calendar.SECOND),2));
          return result.toString();
        } catch (Throwable e) {
       }
       return "";
    }

    public static String longToDateTimeSeparated(long time) {
        try {
            Date d = new Date(time);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(d);
            StringBuffer result=new StringBuffer(String.valueOf(gc.get(Calendar.YEAR)));
            result.append('/').append(getIntWithZeros(gc.get(Calendar.MONTH)+1,2)).append('/')
                  .append(getIntWithZeros(gc.get(Calendar.DAY_OF_MONTH),2)).append(' ')
                  .append(getIntWithZeros(gc.get(Calendar.HOUR_OF_DAY),2)).append(':')
                  .append(getIntWithZeros(gc.get(Calendar.MINUTE),2)).append(':')
                  .append(getIntWithZeros(gc.get(Calendar.SECOND),2));
            return result.toString();
        } catch (Throwable e) {}
        return "";
    }
    
    
   /**
     * Encode password and return its hash string
     * @param pwd the password
     * @return the MD5 hash as upper case hex string
     */
    public static String encodePwd(String pwd ) throws NoSuchAlgorithmException {     
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] streamBytes = pwd.getBytes();
        messageDigest.update(streamBytes,0,streamBytes.length);
        // Signum 1 keeps the digest positive. BigInteger drops leading zero bytes, so the format
        // pads back to 32 upper-case hex digits.
        BigInteger  bi = new BigInteger(1,messageDigest.digest());
        return String.format("%1$032X", bi); // zero prepended String, Capitals hexstring
    }
   /**
     * Checks whether the passed password matches the stored one.
     * Stored values shorter than 32 chars are checked as crypt hashes, longer ones as MD5 hashes.
     * @param passedPwd the password to check
     * @param storedPwd the stored password hash
     * @return true if the password matches
     */
    public static boolean checkPwd(String passedPwd, String storedPwd ) throws NoSuchAlgorithmException {    
        if (storedPwd.length() < 32){
            return  UnixCrypt.matches(storedPwd, passedPwd);
        }else{
            // The MD5 comparison is exact and case-sensitive, so a stored hash must be upper-case
            // hex as encodePwd writes it. A null storedPwd throws NullPointerException.
            return MessageDigest.isEqual(encodePwd(passedPwd).getBytes(StandardCharsets.UTF_8),
                                         storedPwd.getBytes(StandardCharsets.UTF_8));
        }
    }
    
    public static String getUserName(String user) {
	String result = null;
	String sel = "select USERNAME from "+IMEnvBase.getEnv("ACCESSTBL")+" where ID=?";
	try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sel)) {
	    ps.setString(1, user);
	    ResultSet rs = ps.executeQuery();
	    if (rs.next()) {
		result =  rs.getString("USERNAME");
	    }
	    rs.close();
	} catch (Throwable e) {}
	// With no row, an empty name, or any error, the given id is returned as the name.
	if (result == null || "".equals(result)) result = user;
	return result;
    }
    public static String passParamsExcept(HttpServletRequest hsr, String except){ 
      return passParamsExcept(new IMRequest(hsr), except); 
   }
        
    public static String passParamsExcept(IMRequest request, String except){ 
      String names;
      // except is a comma list. Wrapping it in commas matches whole names only: "id,page" excludes
      // "page" but not "pag". Null excludes nothing.
      if(except == null) names = "";
      else names = ","+except+",";
      String lurl="";
      String param;
      String[] vals;
      Enumeration enu=request.getParameterNames();
      while(enu.hasMoreElements()) {
         param=(String)enu.nextElement();
         if(-1 == names.indexOf(","+param+",")) {
            vals=request.getVals(param);
            // Each non-null value gives "&name=value", and multi-valued parameters repeat the
            // name. Values are URL-encoded in ISO-8859-1; names are not.
            for(int i=0;i<vals.length;i++) 
               if(vals[i]!=null) lurl+="&"+param+"="+URLEncode(vals[i]);
         }
      }
      if(!lurl.equals("")) lurl=lurl.substring(1);
      return lurl;
   }/*passParamsExcept*/

    public static String passParamsExcept(HttpServletRequest hsr, Set<String> except){ 
        return passParamsExcept(new IMRequest(hsr), except); 
    }

    public static String passParamsExcept(IMRequest request, Set<String> except){ 
      StringBuilder lurl = new StringBuilder(256);
      String param;
      String[] vals;
      Enumeration enu=request.getParameterNames();
      while(enu.hasMoreElements()) {
         param=(String)enu.nextElement();
         // Gives the same output as the comma-list form; a null set excludes nothing.
         if(null != except && except.contains(param)) continue;
         vals=request.getVals(param);
         for(int i=0;i<vals.length;i++) 
            if(vals[i]!=null) lurl.append("&").append(param).append("=")
                                  .append(URLEncode(vals[i]));
      }
      return lurl.length() > 0 ? lurl.substring(1) : "";
   }/*passParamsExcept*/

    public static final void showProperties(Properties props) {
	// Always throws; the dump travels as the exception message.
	throw new RuntimeException(props2String(props));
    }


    public static final String props2String(Properties props) {
	// Null gives "NULL". propertyNames also lists default properties.
	if (props == null) return "NULL";
	Enumeration enu = props.propertyNames();
	String s = "\n";
	while(enu.hasMoreElements()) {
	    String name = (String) enu.nextElement();
	    s += name + " -> " + props.getProperty(name)+"\n";
	}
	return s;
    }

    public static final String request2String(ServletRequest req) {
	Enumeration enu = req.getParameterNames();
	String s = "\n";
	while(enu.hasMoreElements()) {
	    String name = (String) enu.nextElement();
	    // getParameter returns only the first value of a multi-valued parameter.
	    String param = req.getParameter(name);
	    if (param == null) param = "";
	    s += name + " -> " + param+"\n";
	}
	return s;
    }

    public static final String request2String(MultipartRequest req) {
	Enumeration enu = req.getParameterNames();
	String s = "\n";
	while(enu.hasMoreElements()) {
	    String name = (String) enu.nextElement();
	    String param = req.getParameter(name);
	    if (param == null) param = "";
	    s += name + " -> " + param+"\n";
	}
	return s;
    }

    public static final String request2String2(HttpServletRequest req) {
	Enumeration enu = req.getParameterNames();
	String s = "\n";
	s += "-------- parameters:\n";
	while (enu.hasMoreElements()) {
	    String name = (String) enu.nextElement();
	    String param = req.getParameter(name);
	    if (param == null) param = "";
	    s += name + " -> " + param + " \n";
	}
	s += "-------- header fields:\n";
	enu = req.getHeaderNames();
	while (enu.hasMoreElements()) {
	    String name = (String) enu.nextElement();
	    // Cookies are skipped here because they are listed separately below.
	    if ("cookie".equals(name)) continue;
	    String param = req.getHeader(name);
	    s += name + " -> " + param + "\n";
	}
	s += "-------- cookies:\n";
	Cookie[] cookies = req.getCookies();

	if (cookies != null) {
	    for (int i = 0; i < cookies.length; i++) {
		s+= cookies[i].getName() + " -> " + (cookies[i].getValue()) + " \n";
	    }
	}
	return s;
    }


    public static final String session2String(IMSession session) throws IOException {
	String s = "";
	MultipartRequest req = session.getMpRequest();
	Enumeration enu = req.getParameterNames();
	s += "\n";
	s += "-------- " + (req.isMultiPart() ? "multipart ":"")+"parameters:\n";
	while (enu.hasMoreElements()) {
	    String name = (String) enu.nextElement();
	    String param = req.getParameter(name);
	    if (param == null) param = "";
	    s += name + " -> " + param + " \n";
	}
	s += "-------- header fields:\n";
	enu = session.request.getHeaderNames();
	while (enu.hasMoreElements()) {
	    String name = (String) enu.nextElement();
	    if ("cookie".equals(name)) continue;
	    String param = session.request.getHeader(name);
	    s += name + " -> " + param + "\n";
	}
	s += "-------- cookies:\n";
	Cookie[] cookies = session.request.getCookies();

	if (cookies != null) {
	    for (int i = 0; i < cookies.length; i++) {
		s+= cookies[i].getName() + " -> " + (cookies[i].getValue()) + " \n";
	    }
	}
	s += "-------- sessionVariables:\n";
	s += props2String(session.sessionVariables);
	s += "-------- sessionStuff:\n";
	s += map2String(session.sessionStuff);
	return s;
    }

    public static final void showRequest(ServletRequest req) {
	throw new RuntimeException(request2String(req));
    }

    public static final void showRequest2(HttpServletRequest req) {
	throw new RuntimeException(request2String2(req));
    }

    // returns the position of the first c not escaped by a backslash, or -1
    public static int findNextUnProtected(String txt, char c) {
    	// Each backslash toggles the escape state, so paired backslashes cancel: in a\"b" the
    	// quote is found at 4, and in a\\" at 3.
    	boolean escaped = false;
    	int i = -1;
    	do {
    	    i++;
    	    if (i >= txt.length()) return -1;
    	    if (txt.charAt(i) == '\\') {
    		escaped = !escaped;
    	    } else if (txt.charAt(i) == c && !escaped) {
    		return i;
    	    } else {
    		escaped = false;
    	    }
    	} while(true);
     }


   /*
    * Protecting special characters: ", ', \ and newline
    */
    public static String protect(String txt){
       // Backslashes must be doubled first, or the backslashes added before quotes would be
       // doubled too. A newline gets a backslash in front of the newline char itself.
       txt=Helper.replace(txt,"\\","\\\\");
       txt=Helper.replace(txt,"\"","\\\"");
       txt=Helper.replace(txt,"'","\\'");
       txt=Helper.replace(txt,"\n","\\\n");
       return txt;
    }

   /**
    * Unprotecting special character
    */
    public static String unprotect(String txt){
       txt=Helper.replace(txt,"\\\\","\\");
       txt=Helper.replace(txt,"\\\"","\"");
       txt=Helper.replace(txt,"\\'","'");
       txt=Helper.replace(txt,"\\\n","\n");
       return txt;
    }

   /**
     * Writes a body attribute reloading the page on resize
     * for Netscape browsers.
     *
    **/
    public static void writeBodyFix(IMSession s) throws IOException {
       if(s.isNetscape())
        s.out.print(" onResize='location.reload()'");
    }

   /**
    * List all referrers of given object. It returns
    * an array of strings containing referrer string.
    * @param part part of object (e.g. DICOM)
    * @param objectName name of the object
    * @return String array of found referrers 
     * @deprecated 
    */
    public static List<String> listReferrers(String part, String objectName) {
	List<String> al = new ArrayList<>();
	try {
 	    String[] cmd = new String[6];
	    // The child process gets only these four variables.
	    String[] env = new String[4];
	    cmd[0] = IMEnvBase.getEnv("UTILS_HOME")+"/bin/refcount";
	    cmd[1] = "-p";
	    cmd[2] = "-i";
	    cmd[3] = objectName;
	    cmd[4] = "-t";
	    cmd[5] = part;
	    env[0] = "HOME="+IMEnvBase.getEnv("HOME");
	    env[1] = "CONF="+IMEnvBase.getEnv("CONF");
	    env[2] = "LOCK_VAR="+IMEnvBase.getEnv("LOCK_VAR");
	    env[3] = "REFCOUNT_VAR="+IMEnvBase.getEnv("REFCOUNT_VAR");
	    // read referrers from refcount
	    RunCommandResult ret = Helper.runCommandEx(cmd, env);
	    // If the command cannot start, ret is null; the resulting exception is caught and an empty
	    // list is returned.
	    StringTokenizer st = new StringTokenizer(ret.getOutput(), "\n");
	    while(st.hasMoreTokens()) al.add(st.nextToken());
	} catch (Throwable e) {
	    Helper.DEBUG("Helper.listReferrers", Helper.throwable2String(e));
	}
	return al;
    }




   /**
    * @deprecated 
    */
    public static boolean hasReference(String part, String objectName, String referrer) {
	return listReferrers(part, objectName).contains(referrer);
    }

    @Deprecated
    public static final int REFERENCE_MODE_DEFAULT = 0;
    @Deprecated
    public static final int REFERENCE_MODE_CREATE_ONLY = 1;
    @Deprecated
    public static final int REFERENCE_MODE_EXISTING_ONLY = 2;
    @Deprecated
    public static final int REFERENCE_MODE_DONT_CHECK = 3;


    /**
    * @deprecated 
    */
    // add a reference
    public static boolean addReference(String part, String objectName,
		String referrer, int mode) {
	boolean ret = false;
	try {
	    ///////////// Update Reference Counter
 	    String[] cmd = new String[7 + ((mode==REFERENCE_MODE_CREATE_ONLY||mode==REFERENCE_MODE_EXISTING_ONLY)?1:0)];
	    String[] env = new String[4];
	    cmd[0] = IMEnvBase.getEnv("UTILS_HOME")+"/bin/refcount";
	    cmd[1] = "-a";
	    cmd[2] = referrer;
	    cmd[3] = "-i";
	    cmd[4] = objectName;
	    cmd[5] = "-t";
	    cmd[6] = part;
	    if (mode == REFERENCE_MODE_CREATE_ONLY) cmd[7] = "-C";
	    else if (mode == REFERENCE_MODE_EXISTING_ONLY) cmd[7] = "-E";
	    env[0] = "HOME="+IMEnvBase.getEnv("HOME");
	    env[1] = "CONF="+IMEnvBase.getEnv("CONF");
	    env[2] = "LOCK_VAR="+IMEnvBase.getEnv("LOCK_VAR");
	    env[3] = "REFCOUNT_VAR="+IMEnvBase.getEnv("REFCOUNT_VAR");
	    RunCommandResult ret2 = Helper.runCommandEx(cmd, env);
	    // True only for exit code 0; a command that cannot start gives false.
	    ret = (ret2.getExitCode() == 0);
	} catch (Throwable e) {
	}
	return ret;
    }

   /**
    * Add a reference (default mode).
    *
    * @deprecated 
    */
    public static boolean addReference(String part, String objectName,
		String referrer) {
	return addReference(part, objectName, referrer, REFERENCE_MODE_DEFAULT);
    }

    public static String convertPathForJavaTask(String path) {
	// With HOME "/h", "/h/component/a/b/C" becomes "a.b.C". Paths outside are returned unchanged.
	if (path.startsWith(COMPONENT)) {
	    path = path.substring(COMPONENT.length());
	    return path.replace('/', '.');
	}
	else return path;
    }

    private static String COMPONENT = IMEnvBase.getEnv("HOME") + "/component/";
    /**
    * @deprecated 
    */
    // create a reference
    public static boolean createReference(String part, String objectName,
		String referrer, int mode) {
	boolean ret = false;
	try {
	    ///////////// Update Reference Counter
 	    String[] cmd = new String[7 + ((mode==REFERENCE_MODE_CREATE_ONLY||mode==REFERENCE_MODE_EXISTING_ONLY)?1:0)];
	    String[] env = new String[4];
	    cmd[0] = IMEnvBase.getEnv("UTILS_HOME")+"/bin/refcount";
	    cmd[1] = "-n";
	    cmd[2] = referrer;
	    cmd[3] = "-i";
	    cmd[4] = objectName;
	    cmd[5] = "-t";
	    cmd[6] = part;
	    if (mode == REFERENCE_MODE_CREATE_ONLY) cmd[7] = "-C";
	    else if (mode == REFERENCE_MODE_EXISTING_ONLY) cmd[7] = "-E";
	    env[0] = "HOME="+IMEnvBase.getEnv("HOME");
	    env[1] = "CONF="+IMEnvBase.getEnv("CONF");
	    env[2] = "LOCK_VAR="+IMEnvBase.getEnv("LOCK_VAR");
	    env[3] = "REFCOUNT_VAR="+IMEnvBase.getEnv("REFCOUNT_VAR");
	    RunCommandResult ret2 = Helper.runCommandEx(cmd, env);
	    ret = (ret2.getExitCode() == 0);
	} catch (Throwable e) {
	}
	return ret;
    }

   /**
     * Checks whether the file is a link.
     */
    public static boolean isLink(String filepath) {
        return isLink(new File(filepath));
    }
   /**
     * Checks whether the file is a link.
     */
    public static boolean isLink(File f) {
        // A missing file, and any IOException, count as a link. The canonical path resolves links
        // and "." or ".." anywhere in the path, so a link in a parent directory or a path with
        // ".." also gives true.
        try {
            if (!f.exists())
                return true;
            String path = f.getCanonicalPath();
            return !f.getAbsolutePath().equals(path);
        } catch (IOException e) {
            return true;
        }
    }

   /**
    * Creates a reference (default mode).
    *
    * @deprecated 
    */
    public static boolean createReference(String part, String objectName,
		String referrer) {
	return createReference(part, objectName, referrer, REFERENCE_MODE_DEFAULT);
    }

    // remove a reference
    /**
    * @deprecated 
    */
    public static boolean removeReference(String part, String objectName,
		String referrer) {
	boolean ret = false;
	try {
	    ///////////// Update Reference Counter
 	    String[] cmd = new String[7];
	    String[] env = new String[4];
	    cmd[0] = IMEnvBase.getEnv("UTILS_HOME")+"/bin/refcount";
	    cmd[1] = "-r";
	    cmd[2] = referrer;
	    cmd[3] = "-i";
	    cmd[4] = objectName;
	    cmd[5] = "-t";
	    cmd[6] = part;
	    env[0] = "HOME="+IMEnvBase.getEnv("HOME");
	    env[1] = "CONF="+IMEnvBase.getEnv("CONF");
	    env[2] = "LOCK_VAR="+IMEnvBase.getEnv("LOCK_VAR");
	    env[3] = "REFCOUNT_VAR="+IMEnvBase.getEnv("REFCOUNT_VAR");
	    RunCommandResult ret2 = Helper.runCommandEx(cmd, env);
	    ret = (ret2.getExitCode() == 0);
	} catch (Throwable e) {
	}
	return ret;
    }


    public static String URLEncode(String value){
       try {
          // Spaces become '+'. Every Java platform must support ISO-8859-1, so the catch does not
          // occur in practice.
          return URLEncoder.encode(value, "ISO-8859-1");
       }
       catch(UnsupportedEncodingException uee){
         throw new RuntimeException("Default encoding \"ISO-8859-1\" not implemented!!!");
       }
    }


    public static String URLDecode(String encodedValue){
       try {
          return URLDecoder.decode(encodedValue, "ISO-8859-1");
       }
       catch(UnsupportedEncodingException uee){
         throw new RuntimeException("Default encoding \"ISO-8859-1\" not implemented!!!");
       }
    }




   /**
     * Removes the directory with all its content;
     * with onlySubFiles only the content is removed.
    */
    public static void removeDirectoryRecursively(String path, boolean onlySubFiles) {
	// A path that is not a directory lists null and is only deleted, unless onlySubFiles is set.
	// onlySubFiles applies to the top level only; subdirectories are removed whole. Failed deletes
	// are ignored.
	File fileDir = new File(path);
	File[] tempFiles = fileDir.listFiles();
	if (tempFiles != null) for (int j=0;j<tempFiles.length;j++) {
	    if (tempFiles[j].isDirectory()) {
		removeDirectoryRecursively(tempFiles[j].getAbsolutePath());
	    } else {
		tempFiles[j].delete();
	    }
	}
	if (!onlySubFiles) fileDir.delete();
    }

   /**
     * Removes the directory with all its content.
    */
    public static void removeDirectoryRecursively(String path) {
	removeDirectoryRecursively(path, false);
    }

    /*
     *	Returns the stacktrace for a Throwable object.
     */
    public static String throwable2String(Throwable t) {
	StringWriter sw = new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	return sw.toString();
    }


    public static void debugTrace() {
	Syslog.debugLog("Helper", getTrace());
    }

    public static String getTrace() {
	try {
	    throw new Exception("");
	} catch(Exception e) {
	    // Newlines become '/', so the trace fits in one log line; it includes getTrace itself.
	    return replace(throwable2String(e), "\n", "/");
	}
    }

    public static String array2String(Object[] arr) {
        // Null gives "null" and empty gives "empty". Elements go through toString, so nested
        // arrays are expanded.
        if (arr == null) return "null";
	if (arr.length == 0) return "empty";
	StringBuffer sb = new StringBuffer(1000);
	sb.append("[" + toString(arr[0]));
	for(int i=1; i < arr.length; i++) {
	    sb.append(", " + toString(arr[i]));
	}
	sb.append("]");
	return sb.toString();
    }
    
    public static String toString(Object obj) {
	String s = "" + obj;
	if (obj == null) return s;
	if (obj instanceof byte[]) {
	    byte[] b = (byte[]) obj;
	    if (b.length == 0) return "empty";
	    StringBuffer sb = new StringBuffer(1000);
	    // Bytes are shown unsigned, so (byte) -1 prints as 255. Arrays of other primitives fall
	    // through to the default Object text.
	    sb.append("[" + (0xFF & b[0]));
	    for(int i=1; i < b.length; i++) {
		sb.append(", " + (0xFF & b[i]));
	    }
	    sb.append("]");
	    s = sb.toString();
	} else if (obj instanceof boolean[]) {
	    boolean[] o = (boolean[]) obj;
	    if (o.length == 0) return "empty";
	    StringBuffer sb = new StringBuffer(1000);
	    sb.append("[" + o[0]);
	    for(int i=1; i < o.length; i++) {
		sb.append(", " + o[i]);
	    }
	    sb.append("]");
	    s = sb.toString();
	} else if (obj instanceof Object[]) {
	    s = array2String((Object[]) obj);
	} else if (obj instanceof Properties) {
	    s = props2String((Properties) obj);
	} else if (obj instanceof Throwable) {
	    s = throwable2String((Throwable) obj);
	} else if (obj instanceof Map) {
	    s = map2String((Map)obj);
	}
	return s;
    }

    public static String map2String(Map<?,?> map) {
        StringBuffer sb = new StringBuffer();
        Iterator<?> it = map.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            sb.append(toString(key)+"->"+toString(map.get(key))+"\n");
        }
        return sb.toString();
    }
    
    public static boolean filesAreIdentical(File f1, File f2) throws IOException {
	// Two missing files count as identical and one missing as different. Equal length is checked
	// before any byte is read.
	if (f1.exists() != f2.exists()) {
	    return false;
	}
	if (!f1.exists() && !f2.exists()) {
	    return true;
	}
	if (f1.length() != f2.length()) return false;
	FileInputStream fis1 = new FileInputStream(f1);
	FileInputStream fis2 = new FileInputStream(f2);
	try {
	    byte[] fis1Buf = new byte[BUFFER_SIZE];
	    byte[] fis2Buf = new byte[fis1Buf.length];
	    int read1;
	    while ((read1 = fis1.read(fis1Buf)) > 0) {
		// fill the second buffer with the same number of bytes
		int offset = 0;
		int read2;
		// read may return fewer bytes than asked, so the second buffer is filled until it holds
		// read1 bytes. Once offset equals read1, the zero-length read returns 0 and ends the loop.
		while ((read2 = fis2.read(fis2Buf, offset, read1 - offset)) > 0) {
		    offset += read2;
		}
		for (int i = 0; i < read1; i++) {
		    if (fis1Buf[i] != fis2Buf[i]) {
			return false;
		    }
		}
	    }
	    return true;
	} finally {
	    fis1.close();
	    fis2.close();
	}
    }

    static final int BUFFER_SIZE = 4096;

    /**
     * The target is truncated and overwritten; both streams close even on error.
     */
    public static void copy(File source, File target) throws IOException {
	try (InputStream inputStream = new FileInputStream(source);
	     OutputStream outputStream = new FileOutputStream(target)) {
	    byte[] buffer = new byte[1024];
	    int len;
	    while ((len = inputStream.read(buffer)) > 0) {
		outputStream.write(buffer, 0, len);
	    }
	}
    }

    public static boolean renameTo(File source, File target) throws IOException {
	return renameTo(source, target, true);
    }

    /**
     * Returns the first free name among "<target>.tmp0", "<target>.tmp1" and so on. The file
     * itself is not created here.
     */
    private static synchronized File getTmpBrother(File f) {
	String prefix = f.getAbsolutePath() + ".tmp";
	int index = 0;
	File target = new File(prefix + index);
	while (target.exists()) {
	    target = new File(prefix + (++index));
	}
	return target;
    }

    public static boolean renameTo(File source, File target, boolean checkContents) throws IOException {
	if (source.renameTo(target)) {
	    // no need for contents check
	    return true;
	} else {
	    // When a plain rename fails, the source is copied next to the target and then renamed
	    // within the target's directory. The target name only appears once the copy is complete.
	    File tmpTarget = getTmpBrother(target);
	    copy(source, tmpTarget);
	    // verify the copy
	    if (checkContents && !filesAreIdentical(source, tmpTarget)) {
		// A differing copy is removed and the source is kept.
		tmpTarget.delete();
		return false;
	    }
	    // successfull copy, rename tmpTarget to target and delete source
	    if (tmpTarget.renameTo(target)) {
		// The source is deleted only after the target exists. If the last rename fails, false is
		// returned, the source stays, and the temporary copy remains.
		source.delete();
		return true;
	    } else {
		return false;
	    }
	}
    }

    public static boolean renameAllFiles(String fromDir, String toDir) throws IOException {
	File from = new File(fromDir);
	// Only plain files are moved; subdirectories stay. Every file is tried, and false means at
	// least one failed, or the directories were unusable.
	if (!from.exists() || !from.isDirectory()) return false;
	File to = new File(toDir);
	if (!to.exists()) {
	    to.mkdirs();
	} else if (!to.isDirectory()) {
	    return false;
	}
	boolean ok = true;
	String[] list = from.list();
	for (int i=0;i<list.length;i++) {
	    File source = new File(fromDir+"/"+list[i]);
	    if (!source.isDirectory()) {
		if (!Helper.renameTo(source, new File(toDir+"/"+list[i]))) {
		    ok = false;
		}
	    }
	}
	return ok;
    }


    // reads a tag value from a DICOM file using dcmdump
    public static String readTagValueFromFile(String fullFno, String tag) {
	String[] cmd = new String[6];
	cmd[0] = IMEnvBase.getEnv("DCMTK_HOME")+"/bin/dcmdump";
	cmd[1] = "-s";
	cmd[2] = "+L";
	cmd[3] = "+P";
	cmd[4] = tag;
	cmd[5] = fullFno;
	// A null env lets the tool inherit the environment. The value is the text between the first
	// '[' and the last ']', so "(x) [ABC]" gives "ABC". With several bracketed values the result
	// spans from first to last.
	String s = Helper.runCommand(cmd, null);
	if (s == null) return null;
	int begBracket = s.indexOf('[');
	if (begBracket == -1) return null;
	int endBracket = s.lastIndexOf(']');
	if (endBracket != -1 && endBracket >= begBracket) {
	    return s.substring(begBracket+1, endBracket);
	}
	return null;
    }

    public static String readValueFromDicom(String studyUid, String colId) throws SQLException {
	// Lookup order: the tag for colId, then the study's object of class PBREPORT_SOPCLASS, then,
	// unless MODFLAG holds 'R', the object named by the study's MINSOPIUID. Null when location,
	// field row, tag or file is missing; SQLException reaches the caller.
	String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUid);
	if (dir == null) return null;
	PreparedStatement ps = IMEnv.getDB().prepareStatement("select DICOMTAG, MODFLAG from "+IMEnvBase.getEnv("FIELDSTBL")+" where COLID=?");
	ps.setString(1, colId);
	ResultSet rs = ps.executeQuery();
	if (!rs.next()) { ps.close(); return null; }
	String dcmTag = rs.getString("DICOMTAG");
	String modFlags = rs.getString("MODFLAG");
	rs.close();
	ps.close();
	if (dcmTag == null || "".equals(dcmTag)) return null;
	String fno = null;
	// try first SR
	String auxsel = "select FNAME from "+IMEnvBase.getEnv("OBJECTTBL")+" where STYIUID=? AND SOPCLUID=?";
	ps = IMEnv.getDB().prepareStatement(auxsel);
	ps.setString(1, studyUid);
	ps.setString(2, IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
	rs = ps.executeQuery() ;
	fno = null;
	if (rs.next()) {
	    fno = rs.getString("FNAME");
	}
	rs.close();
	ps.close();
	String value = null;
	if (fno != null) {
	    value = readTagValueFromFile(dir+"/"+fno, dcmTag);
	    if (value != null) return value;
	}
	if (modFlags != null && modFlags.indexOf('R') != -1) return null;
	// try first object
	auxsel = "select FNAME from "+IMEnvBase.getEnv("OBJECTTBL")+" as o, "+IMEnvBase.getEnv("STUDYTBL")+" as s where s.STYIUID=? AND s.MINSOPIUID = o.SOPIUID";
	ps = IMEnv.getDB().prepareStatement(auxsel);
	ps.setString(1, studyUid);
	rs = ps.executeQuery() ;
	if (!rs.next()) { ps.close(); return null; }
	fno = rs.getString("FNAME");
	rs.close();
	ps.close();
	if (fno == null) return null;
	return readTagValueFromFile(dir+"/"+fno, dcmTag);
    }

    /**
     * Removes specified lockFile.
     */
    public static void removeLockFile(String lockFile) {
	// A null or empty name is ignored.
	if (lockFile != null && lockFile.length() > 0) {
	    File lockFile1 = new File(lockFile);
	    if (lockFile1.exists()) lockFile1.delete();
	}
    }

    /**
     * Creates specified lockFile.
     * The lock file is created by the external createLockFile utility.
     * If the lock cannot be created wait 10ms and try again (up to 100 attempts).
     * Throws InterruptedException.  
     * @return true if new file created.
     */
    public static boolean createLockFile(String lockFile) throws InterruptedException {
	return createLockFile(lockFile, true);
    }

    /**
     * Creates specified lockFile.
     * The lock file is created by the external createLockFile utility.
     * Throws InterruptedException.  
     * @return true if new file created.
     */
    public static boolean createLockFile(String lockFile, boolean wait) throws InterruptedException {
	int i = 0;
	String[] cmd = new String[2];
	cmd[0] = IMEnvBase.getEnv("UTILS_HOME")+"/bin/createLockFile";
	cmd[1] = lockFile;
	// A null env lets the utility inherit the environment. A null result, a process that did not
	// start, counts as failure.
	RunCommandResult ret = Helper.runCommandEx(cmd, null);
	if (!wait) {
	    return ret != null && ret.getExitCode() == 0;
	}
	// 100 attempts in all, with 99 sleeps of 10 ms between them, about one second before giving
	// up.
	while(ret == null || ret.getExitCode() != 0) {
	    i++;
	    if (i == 100) {
		return false;
	    }
	    Thread.sleep(10);
	    ret = Helper.runCommandEx(cmd, null);
	}
	return true;
    }

    /**
     * Return all tokens of th first String that are not in the second String.
     * @param A 
     * @param B 
     * @return String
     */
    public static String diffStrings(String A, String B, String delim) {
	// Both lists must be sorted ascending by String.compareTo, since they are merged in one pass.
	// A "a\nc\nd" and B "b\nc" give "a\nd\n". Each result token ends with "\n", whatever delim is.
	StringTokenizer stA = new StringTokenizer(A, delim);
	StringTokenizer stB = new StringTokenizer(B, delim);
	StringBuffer result = new StringBuffer("");
	String aTok = "";
	String bTok = "";
        int cmp = aTok.compareTo(bTok);
	while(stA.hasMoreTokens()) {
	    aTok = stA.nextToken();
	    cmp = aTok.compareTo(bTok);
	    while (cmp > 0) {
                if (stB.hasMoreTokens()) {
		    bTok = stB.nextToken();
	        } else {
		    cmp = -1;
		    break;
	        }
		cmp = aTok.compareTo(bTok);
	    }
	    if (cmp < 0) {
		result.append(aTok);
		result.append("\n");
	    }
	}
	return result.toString();
    }

    public static String diffStrings(String A, String B) {
	return diffStrings(A, B, "\n");
    }

    /**
     * Same sorted precondition. Tokens equal at both heads are written once: "a\nc" and "b\nc"
     * give "a\nb\nc\n". Duplicates within one list are kept.
     */
    public static String unionStrings(String A, String B, String delim) {
	StringTokenizer stA = new StringTokenizer(A, delim);
	StringTokenizer stB = new StringTokenizer(B, delim);
	StringBuffer result = new StringBuffer("");
	String aTok = null;
	String bTok = null;
	if (stA.hasMoreTokens()) aTok = stA.nextToken();
	if (stB.hasMoreTokens()) bTok = stB.nextToken();
        int cmp ;
	while(aTok != null || bTok != null) {
	    if (aTok == null) {
		result.append(bTok+"\n");
		if (stB.hasMoreTokens()) bTok = stB.nextToken();
		else bTok = null;
		continue;
	    }
	    if (bTok == null) {
 		result.append(aTok+"\n");
		if (stA.hasMoreTokens()) aTok = stA.nextToken();
		else aTok = null;
		continue;
	    }
	    cmp = aTok.compareTo(bTok);
	    if (cmp > 0) {
		result.append(bTok+"\n");
		if (stB.hasMoreTokens()) bTok = stB.nextToken();
		else bTok = null;
	    }
	    else if (cmp < 0) {
		result.append(aTok+"\n");
		if (stA.hasMoreTokens()) aTok = stA.nextToken();
		else aTok = null;
	    } else {
		result.append(aTok+"\n");
	        if (stA.hasMoreTokens()) aTok = stA.nextToken();
                else aTok = null;
	        if (stB.hasMoreTokens()) bTok = stB.nextToken();
                else bTok = null;
	    }
	}
	return result.toString();
    }

    public static String unionStrings(String A, String B) {
	return unionStrings(A, B, "\n");
    }

    /**
     * handle generated numbers
     *
     * @param newNumber new proposed number
     * @param generatedNumbersIdentifier identifier for generated number (e.g GNI.obj.type.medprtIui)
     * @return new number
     */
    public static synchronized int  handleGeneratedNumber(String generatedNumbersIdentifier, int newNumber) {
	// The result is the larger of newNumber and every stored value plus one, and that result is
	// stored. Stored 41 with proposal 10 gives 42; with proposal 50 it gives 50. synchronized only
	// orders callers within this JVM. Any error returns 0.
	try {
	      String query;
	      boolean haveRow = false;
	      String tbl = IMEnvBase.getEnv("SCHEDULERGENERATEDTBL");
	      String iCol = IMBaseFieldManager.staticGetDbName("0GNI");
	      String vCol = IMBaseFieldManager.staticGetDbName("0GNV");
	      String where = " where "+iCol+" = ?";
	      query = "select * from "+tbl+where;
	     Helper.DEBUG("handleGeneratedNumber","query:"+query);
	      PreparedStatement sel = IMEnv.getDB().prepareStatement(query);
	      sel.setString(1, generatedNumbersIdentifier+" ");
	      ResultSet rs = sel.executeQuery();
	      int generatedValue = newNumber;
	      while(rs.next()) {
		int genNumber = rs.getInt(vCol);
		genNumber++;
		if (genNumber > generatedValue) generatedValue = genNumber;
		haveRow=true;
	      }
	      rs.close();
	      sel.close();
	      PreparedStatement stm;
	      // if we have a row 
	      if (haveRow) {
		  query = "update "+tbl+ " set "+vCol+"=? "+where;
		  Helper.DEBUG("handleGeneratedNumber","update:"+query);
		  stm = IMEnv.getDB().prepareStatement(query);
		  stm.setString(1, String.valueOf(generatedValue));
		  stm.setString(2, generatedNumbersIdentifier+" ");
	      }
	      else {
		// insert a new number in table 
		 query = "insert into "+tbl+"("+iCol+","+vCol+")"+
			      " values(?,?)";
		 Helper.DEBUG("handleGeneratedNumber","insert:"+query);
		 stm = IMEnv.getDB().prepareStatement(query);
		 stm.setString(1, generatedNumbersIdentifier);
		 stm.setString(2, String.valueOf(generatedValue));
	      }
	      stm.executeUpdate();
	      stm.close();
	      return generatedValue;
	} catch(Throwable e) {
	    Helper.DEBUG("Exception in handleGeneratedNumber: ", Helper.throwable2String(e));
	    return 0;
	}
    }
    public static String eliminateSpace(String uid){
	// Only ' ' is removed; tabs and other whitespace stay.
	if(uid == null) return null;
	String result="";
	for(int u=0;u<uid.length();u++){
	    if(!(uid.charAt(u)==' ')) result+=uid.charAt(u);
        }
	return result;
    }

    public static String[] getFileNamesNotDirectories(String dir) {
	// Returns names, not paths. The result is null when dir does not exist or is not a directory.
	File file = new File(dir);
	return file.list(new FilenameFilter() {
	    public boolean accept(File dir, String name) {
		return (new File(dir, name)).isFile();
	    }
	});
    }

    public static boolean equals(Object o1, Object o2) {
	// Null equals only null.
	if (o1 == null) return o2 == null;
	return o1.equals(o2);
    }


    // find first difference in longer string
    public static int compareFindFirstDifference(String s1, String s2) {
	// Returns the first differing index; when one string is a prefix of the other, the shorter
	// length; -1 when equal. "abc","abd" gives 2, and "ab","abc" gives 2.
	int retVal = -1;
	int min = s1.length();
	if (s2.length() < min) min = s2.length();
	for (int i=0;i<min;i++){
	    if (s1.charAt(i) != s2.charAt(i)) return i;
	}
	if (s1.length() > min || s2.length() > min) retVal = min;
	return retVal;
    }


    /**
     * Returns date string from GregorianCalendar object in DICOM format (YYYYMMDD).
     * @param gc 
     * @return date String in DICOM format.
     */
    public static String calcDayStr(GregorianCalendar gc) {
	// "YYYYMMDD". MONTH is 0-based, hence the increment; the year is not padded.
	String dayStr = ""+gc.get(GregorianCalendar.DAY_OF_MONTH);
	if (dayStr.length() == 1) dayStr = "0"+dayStr;
	int month = gc.get(GregorianCalendar.MONTH);
	month++;
	String monthStr = ""+month;
	if (monthStr.length() == 1) monthStr = "0"+monthStr;
	return ""+gc.get(GregorianCalendar.YEAR)+
			monthStr+dayStr;
    }

    /**
     * Returns time string from GregorianCalendar object in DICOM format (HHMMSS).
     * @param gc 
     * @return time String in DICOM format.
     */
    public static String calcTimeStr(GregorianCalendar gc) {
	String hourstr = ""+gc.get(GregorianCalendar.HOUR_OF_DAY);
	if (hourstr.length() == 1) hourstr = "0"+hourstr;
	String minutestr = ""+gc.get(GregorianCalendar.MINUTE);
	if (minutestr.length() == 1) minutestr = "0"+minutestr;
	String secondstr = ""+gc.get(GregorianCalendar.SECOND);
	if (secondstr.length() == 1) secondstr = "0"+secondstr;
	return hourstr+minutestr+secondstr;
    }

    /**
     * Returns time&date string from GregorianCalendar object in format YYYYMMDD_HHMMSS.
     * @param gc 
     * @return time&date String.
     */
    public static String calcDayTimeStr(GregorianCalendar gc) {
	return calcDayStr(gc)+"_"+calcTimeStr(gc);
    }

    /**
     * returns a GregorianCalendar object from a String in the DateFormat YYYYMMDD
     *
     * @param date the date string in the format YYYYMMDD (optionally followed by _HHMMSS)
     * @return a GregorianCalendar; fields that could not be parsed stay 0
     */
    public static GregorianCalendar getCalendarFromDate(String date) {
	// datepart
        int year=0,month=0,day=0,hour=0,minute=0,sec=0;
        try {
	    // Parsing stops at the first failure, and later fields stay 0. The char at index 8 is not
	    // checked. The month moves to Calendar's 0-based count only once parsed.
	    year = Integer.parseInt(date.substring(0,4));
	    month = Integer.parseInt(date.substring(4,6)); 
	    month -= 1;
	    day = Integer.parseInt(date.substring(6,8));
	    if (date.length() > 8) {
		hour = Integer.parseInt(date.substring(9,11));
	        minute = Integer.parseInt(date.substring(11,13));
	        sec = Integer.parseInt(date.substring(13,15));
	    }
	} catch (Throwable e) {
	}
	return new GregorianCalendar(year,month, day, hour, minute, sec);
    }

    /**
     * returns a GregorianCalendar object from a String in the DICOM TimeFormat HHMMSS
     *
     * @param time the time string in the HHMMSS format
     * @return a GregorianCalendar with a time part set
     */
    public static GregorianCalendar getCalendarFromTime(String time) {
        // The date fields are 0, so only the time fields carry meaning; addTimes reads back only
        // those.
        int year=0,month=0,day=0,hour=0,minute=0,sec=0;
      	try {
	     hour = Integer.parseInt(time.substring(0,2));
	     minute = Integer.parseInt(time.substring(2,4));
	     sec = Integer.parseInt(time.substring(4,6));
	} catch (Throwable e) {
	    
	}
	return new GregorianCalendar(year,month, day, hour, minute,sec);
    }

    /**
     * add a time in DICOM TimeFormat HHMMSS to a dateTime expression.
     * Returns new dateTime expression
     */
    public static String addTimeToDateTime(String dateTime, String time) {
	return SchedulerInterface.addToDateTime(dateTime, getSecondsFromTime(time));
    }

    /**
     * add two timestrings
     */
    public static String addTimes(String time1, String time2) {
	GregorianCalendar gc = getCalendarFromTime(time1);
	int addSecs = getSecondsFromTime(time2);
	// The date part is discarded, so sums wrap at midnight: "235900" plus "000200" gives "000100".
	gc.add(GregorianCalendar.SECOND, addSecs);
	return calcTimeStr(gc);
    }

    /**
     * returns seconds from a DICOM timestring
     */
    public static int getSecondsFromTime(String time) {
        int hour=0,minute=0,sec=0;
      	try {
	     hour = Integer.parseInt(time.substring(0,2));
	     minute = Integer.parseInt(time.substring(2,4));
	     sec = Integer.parseInt(time.substring(4,6));
	} catch (Throwable e) {
	    
	}
	// "013005" gives 1*3600 + 30*60 + 5 = 5405. A failing field and those after it count as 0, and
	// null gives 0.
	return hour*3600 + minute*60 + sec;
    }

    /**
     * Extract all files from zip file. If files exist, zip overwrites them.
     * @param zipFileName 
     * @param destdir 
     * @throws IOException
     */
    public static void extractFilesFromZip(String zipFileName, String destdir) throws IOException {
	try (ZipFile zf = new ZipFile(zipFileName)) {
	    String destPath = new File(destdir).getCanonicalPath();
	    Enumeration entries = zf.entries();
	    ZipEntry ze;
	    while (entries.hasMoreElements()) {
		ze = (ZipEntry) entries.nextElement();
		// Directory entries are skipped; directories are created from the file paths. Existing
		// files are overwritten.
		if (ze.isDirectory()) {
		} else {
		    File f = new File(destdir, ze.getName());
		    String entryPath = f.getCanonicalPath();
		    // Each entry's canonical path must lie inside destdir. An entry like "../x" aborts
		    // with IOException, and files written before it stay. The appended separator keeps
		    // "/dest2/x" from passing for destdir "/dest".
		    if (!entryPath.startsWith(destPath + File.separator)) {
			throw new IOException("Zip entry outside of target directory: " + ze.getName());
		    }
		    f.getParentFile().mkdirs();
		    try (OutputStream os = new FileOutputStream(f);
			 InputStream is = zf.getInputStream(ze)) {
			int read;
			byte[] inbuf = new byte[BUFFER_SIZE];
			while ((read = is.read(inbuf, 0, BUFFER_SIZE)) > -1) {
			    os.write(inbuf, 0, read);
			}
		    }
		}
	    }
	}
    }


}/*class Helper*/

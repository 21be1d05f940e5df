/*
 * Helpers for study-edit pages. Static initialisers query the database once, at class load, to
 * build the shared lists of editable field ids and of field ids stored in the database. Other
 * helpers read field values from DICOM datasets or query results, check whether a study may be
 * edited, and build HTML links and buttons. Batch editing takes two page calls.
 * checkBatchEditStudies filters the selected studies, asks the user about problems and takes
 * locks, saving what it decided into the request. saveBatchEdit(session) then applies the values
 * on each owning device, unlocks every selected study and shows a text log.
 */
package mellevex.jsputil;

import mellevex.dcprocessing.EditStudy;
import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMMessageBoxException;
import mellevex.http.IMRequest;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.macro.misc.ShredEditMacro;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MessageBox;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class EditToolbox {
	/**
	 * Set only by the static initialiser below: an unmodifiable list, sorted by UI name, of field
	 * ids that have a DICOM tag or custom field and a MODFLAG of 'R' or empty, minus the
	 * blacklist, plus MODA and RPDT. saveBatchEdit(session) uses it to decide which request
	 * parameters count as edited values.
	 */
	public static  List<String> allEditColids=null;
	/**
	 * The entries of allEditColids whose db name is non-null and non-empty, in the same order.
	 */
	public static  List<String> allDbColids=null;

	static{

        //build up a set of internal fields and fields of the object table //////////////////////
		Set fieldSet= new HashSet();
		// fieldSet holds internal fields, PSYU, SONR, WFLG and every COLID registered for
		// Dcobject; it is added to the blacklist last, so none of these can become editable.
		fieldSet.addAll(IMBaseFieldManager.INTERNALFIELDS);
		fieldSet.add("PSYU");
		fieldSet.add("SONR");
		fieldSet.add("WFLG");

		try{
			// A SQLException here is rethrown as a RuntimeException from the static initialiser,
			// so loading the class fails and every later use of EditToolbox fails too.
			Statement stmt = IMEnv.getDB().createStatement();
			ResultSet rs = stmt.executeQuery("select COLID from Dctables where TABLENAME='Dcobject'");
			while(rs.next())fieldSet.add(rs.getString("COLID"));
			stmt.close();
		}catch(SQLException  e){
			throw new RuntimeException(Helper.throwable2String(e));
		}
             // build up a list of allEditColids////////////////////////
		String sql ="SELECT DISTINCT COLID FROM "+
		            IMEnvBase.getEnv("FIELDSTBL")+
		            " WHERE (DICOMTAG<>'' OR CUSTOMFIELD<>'')" +
		            " AND MODFLAG in ('R','')"+
		            " ORDER BY UINAME";
	     try{
			//blacklist the following fields
			Set editBlackfields = new HashSet();
			//blacklist all fields in IMOBJECT
			editBlackfields.addAll(IMBaseFieldManager.getColidSet(IMEnvBase.getEnv("OBJECTTBL")));

			// Report-table colids are blacklisted unless staticGetTableNames lists the colid in
			// more than one table.
			Set colidSetInReport = IMBaseFieldManager.getColidSet(IMEnvBase.getEnv("REPORTTBL"));
			//add all fields in report
			editBlackfields.addAll(colidSetInReport);
			//remove fields belonging to more than one table
			for (Iterator i = colidSetInReport.iterator(); i.hasNext();) {
				String colid = (String)i.next();
				List tableList = IMBaseFieldManager.staticGetTableNames(colid);
				if(tableList.size()>1){
					// This removal runs after the object-table colids were added, so it also
					// clears a colid that sits in both sets; only the later fieldSet addition can
					// put it back.
					editBlackfields.remove(colid);
				}
		   }

			editBlackfields.addAll(fieldSet);
			Statement stmt1 = IMEnv.getDB().createStatement();
			ResultSet rs2 = stmt1.executeQuery(sql);

			// Filled in query order; the query sorts by UINAME and returns each COLID once because
			// of DISTINCT.
			Vector colidVector=new Vector();
			while (rs2.next()){
	    		String colid = rs2.getString("COLID");
				if(!editBlackfields.contains(colid)){
					colidVector.add(colid);
				}
	    	}
			stmt1.close();
			//add extra field
            colidVector.add("MODA");
			colidVector.add("RPDT");
			allEditColids = Collections.unmodifiableList(Arrays.asList(IMBaseFieldManager.sortFieldsByUiName (colidVector)));

			//remove empty dbName fields
			Vector temp=new Vector();
			// Keeps the sorted order, so allDbColids is a subsequence of allEditColids.
			Iterator iterator=allEditColids.iterator();
			while(iterator.hasNext()){
				String colid=(String)iterator.next();
				String dbField=IMBaseFieldManager.staticGetDbName	(colid);
				if((dbField!=null)&&(dbField.length()>0))temp.add(colid);
			}
			allDbColids=Collections.unmodifiableList(temp);
		}catch (SQLException e){
			// Logged and rethrown, so a failure in this block also aborts class loading.
			Helper.ERRORLOG(Helper.toString(e));
			throw new RuntimeException(Helper.toString(e));
		}
	}
  ////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////
		public static boolean isRetrieved(StoreState sstate){
			// Both comparisons are exact and case-sensitive; a missing attribute counts as not
			// "yes".
			return "yes".equals(sstate.getAttribute("Retrieved")) ||  "yes".equals(sstate.getAttribute("FromQR"));
		}

  ///////////////////////////////////////////////////////////////////
 public static void isStudyEditable(IMSession session,String STUI,String PANM,String nextUrl) throws IMGeneralException{
        StoreState sstate = new StoreState(STUI);
        try{
            // An IMException from load is ignored, and the checks below run on the state as it
            // stands afterwards.
            sstate.load();
        }catch(IMException ex){}
        // The method returns normally when the study is editable and throws only when DontEdit is
        // "yes". Retrieved studies get their own message and title; all others get the generic
        // edit-disabled error.
        if ("yes".equals(sstate.getAttribute("DontEdit" ))){
            if(isRetrieved(sstate)) {
                throw new IMGeneralException(session,
                                             "<center>Can't edit study of " + PANM + ".<BR><font size=-1>(" + STUI+")</font>"+
                                             "<p>The study is retrieved from the Archive.&nbsp;&nbsp;</center>",
                                             "cases/index.jsp","Edit Error (Prior study)",nextUrl);
            }
            throw new IMGeneralException(session,
                                             "<center>Can't edit study of " + PANM + ".<BR><font size=-1>(" + STUI+")</font>" +
                                             "<p> Editing this study is disabled on this server.</center>",
                                             "cases/index.jsp","Edit Error (Edit disabled)",nextUrl);
        }




 }


/**
     * defines all fields stored in the database (rather than residing only in
     * dicom)
     */
    final static Set DBFIELDSET = new HashSet();
    static{


		// Filled once at class load from Dctables for Dcstudy and Dcobject; fromDicom reads it to
		// decide where a field value comes from. A SQLException aborts class loading as above.
		try{
			Statement stmt = IMEnv.getDB().createStatement();
			ResultSet rs = stmt.executeQuery("select COLID from Dctables where TABLENAME in ('Dcstudy', 'Dcobject')");
			while(rs.next())DBFIELDSET.add(rs.getString("COLID"));
			stmt.close();
		}catch(SQLException  e){
			throw new RuntimeException(Helper.throwable2String(e));
		}
    }

    /**
     * The same five keys isSelect examines.
     */
    public static final String[] selectFields = {"PAID", "PANM", "PHRF", "PHRD", "PHPR"};

    /**
     * return true if the field is not stored in the database
     */
    public static boolean fromDicom(String key){
        // A key not registered for Dcstudy or Dcobject gives true, and getValue(String, boolean,
        // DicomItem, Result) then reads it from the dataset instead of the result row.
        return ! DBFIELDSET.contains(key);
	}


    public static boolean isSelect(String key){
		// PAID and PANM are select fields unconditionally.
		if(key.equals("PAID") || key.equals("PANM")) return true;

		if("PHRF".equals(key) || "PHRD".equals(key)|| "PHPR".equals(key)){
			// The physician fields read CONF/<key>.lst. They are select fields when readTextFile
			// returns null or the text has no newline: "A" gives true, "A\nB" gives false.
			String tempStr=Helper.readTextFile(IMEnvBase.getEnv("CONF")+"/"+key+ ".lst");
			if((tempStr==null)||(-1==tempStr.indexOf('\n')))return true;
			return false;
		}
		return false;
	}



 //////////////////////////////////////////////////////////////////////
    /** Obtains the value of a field from the dataset; the values of
     * several dicom tags are joined with "_".
     */
    public static String getValue(DicomItem ds, String key){
		try{

			// The tag string holds one or more "group,element" pairs in hex joined by "_". A null
			// tag makes the tokenizer throw, which the catch below turns into null.
			String dicomTag= IMBaseFieldManager.staticGetDicomTag ( key);
			String value="";
			String item=null;
			StringTokenizer st=new StringTokenizer(dicomTag,"_");
			while(st.hasMoreTokens()){
				item=null;
				String tag=st.nextToken();
				int index=tag.indexOf(",");
				// A token without a comma still adds an empty slot, so the joined value keeps one
				// position per token.
				if(index==-1)item="";
				else {
					// Both halves are parsed as hex, so "0010" gives 16; a non-hex part throws and
					// the method returns null.
					int group=Integer.parseInt(tag.substring(0,index),16);
					int element=Integer.parseInt(tag.substring(index+1),16);
					item=ds.getElementValueRecursively(group,element);
					if(item==null)item="";
				}
				// Every item is prefixed with "_". For tags A_B with A = "X" and B missing, value
				// grows "" to "_X" to "_X_", and the substring below yields "X_".
				value=value + "_"+ item;
			}
			// value is empty only when the tag string has no tokens, such as "" or "___".
			if("".equals(value))return null;
			value=value.substring(1);
			return value;
		}catch(Throwable e){};
		return null;
	}


///////////////////////////////////////////////////////////////////////
    public static boolean  hasReport(String pathName){
		// A null path gives false without opening a file.
		if(pathName==null)return false;
		DicomParser dParser = new DicomParser(pathName);
        DicomFile dFile = DicomFile.createDicomFile(dParser);
        DicomItem dataSet= dFile.getDicomParser().getDataset();

        // The file counts as having a report when either private element 0x1031 or 0x1032 of group
        // PB_GROUP is present in the top-level dataset.
        DicomSequence reportSQ = (DicomSequence)dataSet.getElement(DicomItem.PB_GROUP,0x1031);
		DicomSequence scannedDocumertSQ = (DicomSequence)dataSet.getElement(DicomItem.PB_GROUP,0x1032);
		if(reportSQ==null && scannedDocumertSQ==null)return false;
		return true;
	}
        /**
         * calls herelo and populates the properties with the
         * information of the dicom file.
         */
    static public Properties callHerelo(String pathName, boolean topLevelOnly){

		Properties properties = null;
		boolean hasReport=false;
		Process proc = null;
		try {
			String[] cmdArry = new String[3];
			// The command is <DCVIEWER_HOME>/herelo -d <path>. Its stderr is discarded, so only
			// stdout is parsed.
			cmdArry[0]=IMEnvBase.getEnv("DCVIEWER_HOME")+"/herelo";
			cmdArry[1]="-d";
			cmdArry[2]=pathName;

			proc = new ProcessBuilder(cmdArry).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			BufferedReader ins=new BufferedReader( new InputStreamReader( proc.getInputStream()));
			String line=null;
			properties=new Properties();

			while(null!=(line=ins.readLine())){
				try{
					// With topLevelOnly true, lines are not trimmed, so any line starting with
					// whitespace fails the "(" test below and is skipped.
					if(!topLevelOnly)line = line.trim();
					if(line.startsWith("(")){
						// Characters 1 to 9 form the key and everything from index 15 is the
						// value; for a line beginning "(0010,0010" the key is "0010,0010".
						String key = line.substring(1,10);
						String value = line.substring(15);
						if(!"Empty Value".equals(value)){
							// Only the first occurrence of a key is kept, so later lines with the
							// same tag never overwrite it; "Empty Value" lines are not stored.
							if(!(properties.containsKey(key)))properties.setProperty(key,value);
						}
						// The report flag is set even when the element's value is "Empty Value".
						if("f215,1031".equals(key)||"f215,1032".equals(key))hasReport=true;
					}

				} catch(Throwable thr){}
			}
    	}catch(Throwable ex){
			// A failure to start the process or read its output returns null. The finally block
			// still destroys the process.
			return null;
		}finally{
			if(proc!=null)proc.destroy();
		}

		// HasReport is always added, as "true" or "false", to a non-null result.
		properties.setProperty("HasReport",""+hasReport);
		return properties;
    }
///////////////////////////////////////////////////////////////////
 public static void printCopyStudy(IMSession session, String[] copyFields,String cFormName) throws IOException{
        // Writes the markup from getCopyStudy to the session output.
        session.out.print(getCopyStudy(session,copyFields, cFormName));
    }
    public static String getCopyStudy(IMSession session, String[] copyFields,String cFormName){
        String str="";
        for(int i=0;i<copyFields.length;i++){
			str+="_"+copyFields[i];
		}
        // Field ids are joined with "_" and URL-encoded: {"PAID","PANM"} becomes
        // "&cFields=PAID_PANM". An empty array adds no parameter.
        if(!("".equals(str)))str="&cFields="+Helper.URLEncode(str.substring(1));
        StringBuilder s = new StringBuilder();
		// The link calls openSelect with groupselect.jsp, the form name and 600.
		s.append("&nbsp;&nbsp;<A href=\"javascript:openSelect('groupselect.jsp?cFormName="+cFormName);
		s.append(str+"', 600)\" onMouseOver=\"window.status='Copy patient'; return true;\">");
		s.append(Button.getJsImage(session,"dotdot",18,18," align=top alt=\\\"Copy patient\\\"")+"\n");
        s.append("</A>");
        return s.toString();
	}

    public static String getValue(String fieldName, boolean isInsert,DicomItem dataSet,Result resultObj){
		String tempValue="";
		// Only for inserts does SCHD get the current time instead of a stored value.
		if(isInsert && "SCHD".equals(fieldName)){
			try{
				tempValue=Helper.longToDateTime(System.currentTimeMillis());
				// An underscore is inserted after the eighth character, so a 14-character value
				// becomes 8 characters, "_", then 6. If longToDateTime succeeds but the result is
				// shorter than 8, the unsplit result is kept.
				tempValue=tempValue.substring(0,8) + "_" + tempValue.substring(8);

			}catch(Throwable e){}
		}
		else {

         // Fields outside DBFIELDSET come from the dataset via getValue(DicomItem, String), which
         // can return null. All others come from the result row.
         if(fromDicom(fieldName)){
             tempValue = getValue(dataSet, fieldName);

         } else tempValue = resultObj.getValue(fieldName);

		}
		return tempValue;
	}



public static void printSelectButton(IMSession session, String key, String cFormName,String selectValue, String className) throws IOException{
    session.out.println (getSelectButton(session,key,cFormName,selectValue,className));
}
public static String getSelectButton(IMSession session, String key, String cFormName,String selectValue, String className){
    StringBuilder s = new StringBuilder();
    if(selectValue==null) selectValue="";
	// Opens editselect.jsp for the field key in a 460-wide selector; className becomes the image's
	// alt text.
	s.append("<A href=\"javascript:openSelect('editselect.jsp?cField=" + key + "&cFormName="+cFormName+"', 460)\">");
    s.append(Button.getJsImage(session,"dotdot",18,18,
        " align=top vspace=3 hspace=2 alt=\\\""+className+"\\\""));
	s.append("</a>\n");
	return s.toString();
}


public static int getNumOfValidValues(String[] list){
		// A null array counts as zero, and null entries are not counted.
		if(list==null)return 0;
		int total=0;
		for(int i=0;i<list.length;i++){
			if(list[i]!=null)total++;
		}
		return total;
	}
	/**
	 * The caller must size dest for all non-null entries of src. The return value is the next free
	 * index, so calls can be chained.
	 */
	public static int addValidValuesToArray(String[] src,String[] dest, int startPosition){
		if(src==null)return startPosition;
		int position=startPosition;
		for(int i=0;i<src.length;i++){
			if(src[i]!=null)dest[position++]=src[i];
		}
		return position;
	}
public static String[] addArrays(String[] array1, String[] array2){
	// The result has exactly one slot per non-null entry: {"a",null} plus {"b"} gives {"a","b"},
	// and two nulls give an empty array.
	int size=getNumOfValidValues(array1)+getNumOfValidValues(array2);
	String[] destArray=new String[size];
	int nextPosition=0;
	nextPosition=addValidValuesToArray(array1,destArray,nextPosition);
	nextPosition=addValidValuesToArray(array2,destArray,nextPosition);
	return destArray;
}

	private static void printTable(IMSession session, String txt, List list) throws IOException, SQLException, IMException {
        session.out.println("<center><P><FONT color=red><B>" + txt);
        // The ids are rendered through OperToolbox.getPatientNames, inside a red bold heading that
        // carries txt.
        session.out.println("<table> <tr> <td> "+OperToolbox.getPatientNames(
			(String[]) list.toArray(new String[0]), session, false, false, null).getStudiesTable()+"</td></tr></table></b></FONT></p</center>");
    }
	private static void printButtons(IMSession session, String[] buttonsHref, String[] buttonsTxt) throws IOException {
		session.out.println("<p><center><table><tr>");
		// buttonsHref and buttonsTxt are paired by index, so buttonsTxt must be at least as long
		// as buttonsHref.
		for (int i = 0; i < buttonsHref.length; i++){
			session.out.println("<td><a href=\"" + escapeAttribute(buttonsHref[i]) + "\">" +
				Button.getJsButton(session, buttonsTxt[i], "") + "</td>");
		}
		session.out.println("</tr></table></center></p>");
	}

	/**
	 * Replaces the five characters that end or alter a double-quoted attribute, so "x=1&y=2"
	 * becomes "x=1&amp;y=2"; null gives "".
	 */
	private static String escapeAttribute(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * @return true if it is ok to go on.
	 */
	public static boolean checkBatchEditStudies(IMSession session) throws IOException, SQLException, IMException {
		// cGr carries the selected study ids and cBack the page to return to.
		String [] GrList = session.imRequest.getVals("cGr");
		String cBack=session.imRequest.getVal("cBack");
		if (GrList == null || GrList.length==0){
			throw new IMGeneralException("At least one study should be selected.",
				"cases/index.jsp", "Batch Error", cBack);
		}
		// One query fetches SSUI and SONR for all ids; ids missing from the database are absent
		// from the map.
		Map studiesProperties = getStudiesProperties(Arrays.asList(GrList));
		List shortcuts = new Vector();
		List studies = new Vector();
		List orders = new Vector();
		List ordersWithSONR = new Vector();
		List readOnly = new Vector();
		for (int i = 0; i < GrList.length; i++) {
			String SYUI = GrList[i];
			Properties p = (Properties)studiesProperties.get(SYUI);
			// An id missing from the database aborts the whole batch.
			if (p == null) {
				throw new IMGeneralException("Could not find study " + Helper.htmlEncode(SYUI) + " in database.",
					"cases/index.jsp", "Batch Error", cBack);
			}
			if (!SYUI.equals(p.getProperty("SSUI"))) {
				shortcuts.add(SYUI); // shortcut
				continue;
			}
			StoreState studyStoreState = new StoreState(SYUI);
			studyStoreState.load();
			if ("yes".equals(studyStoreState.getAttribute("DontEdit"))) {
				readOnly.add(SYUI); // read only study
				continue;
			}
			// SONR is never null here because getStudiesProperties stores "" for null.
			if (StudyToolbox.isOrder(SYUI)) {
				if (p.getProperty("SONR").length() > 0) {
					ordersWithSONR.add(SYUI);
				} else {
					orders.add(SYUI);
				}
			} else {
				studies.add(SYUI);
			}
		}
		if (ordersWithSONR.size() > 0) {
			throw new IMGeneralException("Batch editing orders is not supported.",
				"cases/index.jsp", "Batch Error", cBack);
		}
		// Each Math.min term is 1 when its list is non-empty, so the sum exceeds 1 only when both
		// are. For example, 3 orders and 2 studies give 1 + 1 = 2 and throw, while 3 orders alone
		// give 1.
		if (Math.min(1, orders.size()) + Math.min(1, studies.size()) > 1) {
			throw new IMGeneralException("Batch editing orders and studies mixed is not supported.",
				"cases/index.jsp", "Batch Error", cBack);
		}
		// Only one of the two lists can be non-empty by this point.
		List editableList = new Vector();
		editableList.addAll(orders);
		editableList.addAll(studies);
		// Skipped studies are reported, and cGr is rewritten to the editable ids and saved.
		// SkipThem reloads batchEdit.jsp with this context; on that call the skipped lists are
		// empty, and an empty cGr hits the selection error.
		if (shortcuts.size() > 0 || readOnly.size() > 0) {
			if (shortcuts.size() > 0) {
				int l = shortcuts.size();
				printTable(session, "Cannot edit the following sortcut"+
					(l > 1 ? "s" : "")+ ", batch editing shortcuts is not supported.", shortcuts);
			}
			if (readOnly.size() > 0) {
				int l = readOnly.size();
				printTable(session, "Cannot edit the following stud"+(l > 1 ? "ies" : "y")+
					", as "+(l > 1 ? "they are" : "it is")+" read only.", readOnly);
			}
			session.imRequest.delProperty("ccContext");
			session.imRequest.setProperty("cGr", (String[])editableList.toArray(new String[editableList.size()]));
			session.imRequest.save();
			String link = "/cases/batchEdit.jsp?cContext=" + session.imRequest.m_context;
			printButtons(session,
				new String[] {link, cBack},
				new String[] {"SkipThem", "Cancel"});
			return false;
		}
		List lockedOnes = new Vector();
		// First pass: ids whose IsLocked query sets IMLock to "OK" are collected as the locked
		// ones the message below reports.
		for (Iterator i = editableList.iterator(); i.hasNext(); ) {
			String SYUI = (String)i.next();
			Properties p = new Properties();
			IMLock.lockStudy(session, SYUI, "IsLocked", p);
			if ("OK".equals(p.getProperty("IMLock"))) {
				lockedOnes.add(SYUI);
			}
		}
		if (lockedOnes.size() > 0) {
			// cSkip=true drops the locked ids, saves the smaller cGr and goes on to lock the rest.
			if ("true".equals(session.imRequest.getVal("cSkip"))) {
				editableList.removeAll(lockedOnes);
				if (editableList.size() == 0) {
					throw new IMGeneralException("At least one study should be selected.",
						"cases/index.jsp", "Batch Error", cBack);
				}
				session.imRequest.setProperty("cGr", (String[])editableList.toArray(new String[editableList.size()]));
				session.imRequest.save();
			} else if (!"true".equals(session.imRequest.getVal("cBreak"))) {
				boolean several = lockedOnes.size() > 1;
				// SkipThem is offered only if unlocked studies would remain. With 4 editable and 1
				// locked, several is false and serveralStudies true, giving three buttons.
				boolean serveralStudies = editableList.size() > lockedOnes.size();
				printTable(session, "The followin stud"+
					(several ? "ies are" : "y is")+
					" locked, you may break the lock"+(several ? "s" : "")+
					(serveralStudies ? ", or skip "+(several ? "them" : "it") : "")+".",
					lockedOnes);
				session.imRequest.save();
				String link = "/cases/batchEdit.jsp?cContext=" + session.imRequest.m_context;
				if (serveralStudies) {
					printButtons(session,
						new String[] {link+"&cSkip=true", link+"&cBreak=true", cBack},
						new String[] {"SkipThem", "Break", "Cancel"});
				} else {
					printButtons(session,
						new String[] {link+"&cBreak=true", cBack},
						new String[] {"Break", "Cancel"});
				}
				return false;
			}
		}
		List locks =new ArrayList();
		for (Iterator i = editableList.iterator(); i.hasNext(); ) {
			String SYUI = (String)i.next();
			Properties p = new Properties();
			// Second pass takes each lock with "Break". Only non-null lock ids are paired with
			// their SYUI via Helper.encodeList.
			String lock = IMLock.lockStudy(session, SYUI, "Break", p);
			if (lock != null) {
				 locks.add(Helper.encodeList(new String[] {SYUI, lock}));
			}

		}

		// Saved into the request so the following page call can reach the lock ids.
		session.imRequest.setProperty("cLocks", (String[])locks.toArray(new String[locks.size()]));
        session.imRequest.save();
        return true;
    }
///////////////////////////////////////////////////////////////


    private static Map getStudiesProperties(List<String> SYUIList) throws SQLException {
		Map result = new HashMap();
		// A null or empty list returns an empty map without querying, since "in ()" would be
		// invalid.
		if (SYUIList == null || SYUIList.size() == 0) return result;
		String SONR = IMBaseFieldManager.staticGetDbName("SONR");
		String SSUI = IMBaseFieldManager.staticGetDbName("SSUI");
        String SYUI = IMBaseFieldManager.staticGetDbName("SYUI");
		StringBuilder sb = new StringBuilder("select "+SYUI+", "+SSUI+", "+SONR+" from Dcstudy where "+
			SYUI+" in (?");
		// One placeholder per id: 3 ids give "in (?, ?, ?)". Column names come from
		// staticGetDbName, and the ids are bound as parameters.
		for (int i = 1; i < SYUIList.size(); i ++) sb.append(", ?");
		sb.append(")");
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sb.toString())) {
			for (int i = 0; i < SYUIList.size(); i ++) ps.setString(i + 1, SYUIList.get(i));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// A null SONR is stored as "", so callers can call length() on it. Duplicate ids
				// collapse into one map entry.
				String sonr = rs.getString(SONR); if (sonr == null) sonr = "";
				Properties p = new Properties();
				p.setProperty("SONR", sonr);
				p.setProperty("SSUI", rs.getString(SSUI));
				result.put(rs.getString(SYUI), p);
			}
		}
		return result;
	}

	public static String saveBatchEdit(
        RMISubstitute.RMIContext ctx,
		String serverRegID,
        String [] list,
        HashMap<String, String> values,
        EditStudy.EditMode editMode,
        Properties locks
    ) {
		Map devAdr2Studies = new HashMap();
		List notOrigL = new Vector();
		Map problemStudies = new HashMap();
		for (String SYUI: list) {
			try {
				// A null proxy id means this device owns the study. Other ids are grouped by
				// owning device, so each device gets one remote call.
				String otherdevAdr = Dotcom.getProxyID(null, SYUI, false);
				if (otherdevAdr == null) { // we're orig device
					notOrigL.add(SYUI);
				} else {
					if (!devAdr2Studies.containsKey(otherdevAdr)) {
						devAdr2Studies.put(otherdevAdr, new Vector());
					}
					((List)devAdr2Studies.get(otherdevAdr)).add(SYUI);
				}
			} catch (Exception e) {
				// A failed owner lookup is recorded and the study is skipped, while the rest
				// continue.
				problemStudies.put(SYUI, "Acquiring owher failed: "+Helper.toString(e));
			}
		}
		// The log lists local results first, then owner-lookup failures, then each remote device's
		// results.
		StringBuilder log = new StringBuilder(
			saveBatchEditLocal(
				serverRegID,
				notOrigL,
		        values,
		        editMode,
		        locks
			)
		);
		for (Object SYUI : problemStudies.keySet()) log.append(SYUI+" -> FAILED: "+problemStudies.get(SYUI)+"\n");
		for (Iterator it = devAdr2Studies.keySet().iterator(); it.hasNext(); ) {
			String devAdr = (String)it.next();
			String [] SYUIs = (String[])((List)devAdr2Studies.get(devAdr)).toArray(new String[0]);
			try {
				// Runs this same method on the owning device with that device's ids as an array,
				// and appends the text it returns.
				log.append(RMISubstitute.invokeThere(ctx, devAdr, EditToolbox.class, "saveBatchEdit",
					new Object[] {
						serverRegID, SYUIs, values, editMode, locks
					}
				));
			} catch (Exception e) {
				log.append("------------------------------------------------\n"+
					"Failed to call device \""+devAdr+"\": "+
					Helper.toString(e));
				// A minimal session carrying only serverRegID is built just to look up names for
				// the failure lines.
				IMSession session = new IMSession();
				session.imRequest = new IMRequest();
				session.COOKIE = new Properties();
				session.regID = serverRegID;
				for (String SYUI: SYUIs) {
					Properties sProps = StudyToolbox.getStudyProperties(SYUI, new String [] {"PANM", "MODA"}, session);
					if (sProps == null) {
						log.append(SYUI+" -> FAILED.\n");
					} else {
						String PANM = sProps.getProperty("PANM");
						String MODA = sProps.getProperty("MODA");
						PANM = (
							(IMTypePN)IMType.getTypeFor("PN")
						).displayOrdinaryText(
							PANM
						);
						// An empty modality becomes "=", and spaces become "_": "CT MR" gives
						// "CT_MR".
						MODA = (MODA == null || "".equals(MODA)) ? "=" :
							Helper.replace(MODA, " ", "_");
						log.append(SYUI+"("+PANM+"/"+MODA+") -> FAILED.\n");
					}
			} 
			log.append("------------------------------------------------\n");
			}
		}
		return log.toString();
	}

	private static String saveBatchEditLocal(
		String serverRegID,
		List<String> list,
        HashMap values,
        EditStudy.EditMode editMode,
        Properties lockIds
	) {
		// An empty list returns "" before any logger or session is created.
		if (list.size() == 0) return "";
		Syslog jsLogger = null;
		StringBuilder ret =new StringBuilder();
		String fileNameTag = "batchEdit.jsp";
		jsLogger = new Syslog(fileNameTag, 0,
			IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        // One synthetic session is shared by all studies, with sessionVariables created so the
        // per-study lock id can be set.
        IMSession session = new IMSession();
        session.imRequest = new IMRequest();
        session.COOKIE = new Properties();
        session.regID = serverRegID;
		session.sessionVariables = new Properties();

        for (String SYUI: list){
			Properties sProps = StudyToolbox.getStudyProperties(SYUI, new String [] {"PANM", "MODA"}, session);
			if (sProps == null) {
				ret.append(SYUI+" -> FAILED: could not find study in database on owner device.\n");
				continue;
			}
			String PANM = sProps.getProperty("PANM");
			String MODA = sProps.getProperty("MODA");
			PANM = ( (IMTypePN)IMType.getTypeFor("PN")).displayOrdinaryText(PANM);
			MODA = (MODA == null || "".equals(MODA)) ? "=" :
				Helper.replace(MODA, " ", "_");
			Properties logStuff = new Properties();
			logStuff.setProperty("LOG_PATIENT", sProps.getProperty("PANM"));
			logStuff.setProperty("LOG_MODALITY", MODA);
			// Set before each EditStudy, so every edit runs under its own study's lock id, or ""
			// if none was passed.
			session.sessionVariables.setProperty("IMLockID", lockIds.getProperty(SYUI, ""));
	        EditStudy es = new EditStudy(SYUI, null, jsLogger, editMode);
			Properties prevValues = null;
			try {
				 // parseRequest applies the shared values map and returns the previous values that
				 // edit compares against. A failure skips only this study.
				 prevValues = es.parseRequest(session, null, logStuff, values);
			} catch (IMException e) {
				ret.append(PANM+"/"+MODA+" -> FAILED: "+Helper.toString(e)+"\n");
				continue;
			}
			Properties errorsExist = new Properties();
			Properties newValues = es.edit(prevValues, errorsExist, session, null);
			// A null result means failure. errorsExist is checked for a failed lock first, then an
			// exception, then an unknown error.
			if (newValues == null) {
				if ("FAILED".equals(errorsExist.getProperty("IMLock"))) {
					ret.append(PANM+"/"+MODA+" -> FAILED: Lock has been stolen.\n");
					continue;
				}
				if (errorsExist.containsKey("Exception")) {
					ret.append(PANM+"/"+MODA+" -> FAILED: "+errorsExist.getProperty("Exception")+"\n");
					continue;
				}
				ret.append(PANM+"/"+MODA+" -> FAILED: An unknown error occurred.\n");
				continue;
			}
			// Only successful edits are logged before being reported as SAVED.
			es.log(newValues, false, session.regID, null);
			ret.append(PANM+"/"+MODA+" -> SAVED.\n");
		}
		return ret.toString();
	}


	public static void saveBatchEdit(IMSession session) throws IOException, IMMessageBoxException {
		String cBack=session.imRequest.getVal("cBack");
		HashMap<String, String> values = new HashMap<String, String>();

		// Any edit-field parameter present in the request is taken, including an empty string;
		// only absent parameters are ignored.
		for (String key: EditToolbox.allEditColids) {
			String value= session.imRequest.getVal(key);
            if (value != null) {
                values.put(key, value);
            }
		}
		if (values.isEmpty()) {
			throw new IMGeneralException("Nothing changed.",
				"cases/index.jsp", "Batch Error", cBack);
		}
        Properties prop = new Properties();
        ShredEditMacro.getEditMode(session, prop);
		// Only Mode "Hard" selects HARD; any other value, or no Mode at all, gives SOFT.
		EditStudy.EditMode editMode =
			("Hard".equals(prop.getProperty("Mode","Soft"))) ?
				EditStudy.EditMode.HARD:
				EditStudy.EditMode.SOFT;

        String [] GrList = session.imRequest.getVals("cGr");
		Properties locks = new Properties();
		// Only ids with a lock id are put in locks; saveBatchEditLocal uses "" for the others.
		for (String SYUI: GrList) {
			if (IMLock.getLockIDFromIS(session, SYUI) != null) locks.setProperty(SYUI, IMLock.getLockIDFromIS(session, SYUI));
		}
		// A null RMI context is passed for this local entry point.
		String log = saveBatchEdit(
            null,
			session.regID,
            GrList,
            values,
            editMode,
            locks
        );
		//unlock
		for (String SYUI: GrList) {
			// Every selected id is unlocked after the save, whatever the outcome recorded in the
			// log.
			IMLock.lockStudy(session, SYUI, "Unlock", new Properties());
		}
		MessageBox mb = new MessageBox("Batch edit results", "");
		// The combined log is shown preformatted, and OK returns to cBack.
		mb.setMessage("<pre>"+log+"</pre>");
		mb.addButton(new Button(cBack, "OK", ""));
		session.out.println("<br><br><center>"+mb.getPrintable()+"</center>");
	}
}

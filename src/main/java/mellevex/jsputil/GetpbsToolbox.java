/*
 * Answers a request to open one or more studies by checking access and writing a response made of
 * "# Key: value" lines, or an HTML error page instead. The constructor reads the request flags,
 * may copy the context, and runs the rights check. collectAndCheckStudiesToOpen then fills
 * m_studies with access-checked studies, and sendResponse writes the output. Call them in that
 * order, because sendResponse prints whatever m_studies and m_errorMessage hold at that point. The
 * worklist result behind the access checks and the previous/next scan is built lazily, once per
 * toolbox, on a static field manager that every instance shares.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.FieldManager;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Button;
import mellevex.util.Check;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMProperties;
import mellevex.util.MessageBox;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class GetpbsToolbox {
    /**
     * Built at most once by checkAndCreateFieldManager and then reused for every worklist result.
     */
    static FieldManager FIELD_MANAGER = null;   // shared by all threads

    IMSession m_is;
    boolean   m_bPrevNext;
    boolean   m_bRedictateOnly;
    boolean   m_bDictateOnly;
    boolean   m_bEditReportOnly;
    boolean   m_bTranscribeOnly;
    /**
     * Studies that passed the access check, in request order; sendResponse prints one section and
     * one fingerprint block per entry.
     */
    Vector<Check>  m_studies;
    /**
     * Set when the request named a base study in cExpMain; the URLs this class builds then carry
     * cExpMain instead of cGr.
     */
    boolean   m_isExpanded;
    /**
     * Set when the base study is expanded without an explicit cGr list; ThisURL then omits the
     * study list so a reload expands again.
     */
    boolean   m_openAllPriors;
    String    m_baseStudy;
    String    m_user;
    WorklistResult m_wr;
    /**
     * Context string passed on in every generated URL; the constructor may replace it with a
     * copied context.
     */
    String    m_context;
    /**
     * A non-null value stops study collection and makes sendResponse write the error page instead.
     */
    String    m_errorMessage;

    /**
     * Joins the lines with newlines, drops the leading separator, then passes the result through
     * Helper.replace to fold "\n\n" into "\n" and remove "\r"; a null array gives null.
     */
    public static String getParGr(String[] gr) {
        StringBuffer sb = new StringBuffer("");

        if (gr == null)
            return null;
        for (int i = 0; i < gr.length; i++)
            sb.append("\n" + gr[i]);
        // Each element appends at least "\n", so the buffer is empty only for a zero-length array.
        if (sb.length() == 0)
            return "";
        // Example: {"a", "", "b"} builds "\na\n\nb", substring(1) gives "a\n\nb", and folding the
        // double newline gives "a\nb".
        return Helper.replace(Helper.replace(sb.substring(1), "\n\n", "\n"), "\r", "");
    }

    /**
     * Method checks if given study currently is displayed in details area of
     * worklist and where it is. If study was found - prints next and prev URLs
     *
     * @param study the study to look for
     */
    void printPrevNextPart(String study) throws IOException {
        String urlNext = null;
        String urlPrev = null;
        String cStudy;
        // 0 = still looking for the study, 1 = found it and the next visible row becomes sNext, 2
        // = done, which ends the loop.
        int    nState = 0;
        String sPrev  = null;
        String sNext  = null;

        checkAndCreateWorklistResult();
        // collectAndCheckStudiesToOpen moves this result's cursor with next and findRowByID, so it
        // is reset before the scan.
        m_wr.reset();
        while ((nState != 2) && m_wr.next()) {
            // Rows whose STAT starts with "-" are skipped and never become a neighbour. For rows
            // A, B (STAT "-x"), C, D and study C, sPrev is A and sNext is D.
            if (m_wr.getValue("STAT", "").startsWith("-")) continue;
            cStudy = m_wr.getValue("SYUI", "");
            switch (nState) {
            case 0:
                if (!study.equals(cStudy))
                    sPrev = cStudy;
                else
                    nState = 1;
                break;
            case 1:
                sNext = cStudy;
                nState = 2;
                break;
            }
        }
        // If the study is not in the worklist, nState stays 0 and no URL is printed; at the first
        // or last row only one URL appears.
        if (nState >= 1) {
            // The neighbour opens as an expanded base when this view is expanded. cPrevNext keeps
            // navigation on, and cClone=false makes the constructor reuse the context instead of
            // copying it.
            if (sPrev != null)
                urlPrev =  "/cases/getpbs.jsp?" +
                    (m_isExpanded ? "cExpMain=" : "cGr=") +
                    sPrev +
                    "&cContext=" + m_context +
                    "&cPrevNext=true" +
                    "&cClone=false";

            if (sNext != null)
                urlNext =  "/cases/getpbs.jsp?" +
                    (m_isExpanded ? "cExpMain=" : "cGr=") +
                    sNext +
                    "&cContext=" + m_context +
                    "&cPrevNext=true" +
                    "&cClone=false";
        }

        // print urls
        if (urlNext != null)
            m_is.out.println("# NextURL: " + urlNext);
        if (urlPrev != null)
            m_is.out.println("# PrevURL: " + urlPrev);
    }

    /**
     * Returns the newest lastModified time, in milliseconds, among the study's object files that
     * exist under its data location; it returns 0 when no row matches or no file exists.
     */
    public static long getLastTime(String study) throws SQLException {
        long theTime = 0;
        String stDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/";

        // 1.2.840.10008.5.1.4.1.1.11.1 == GrayscalePresentationState
        // 1.2.840.10008.5.1.4.1.1.88.50 == MammographyCADSR
        String sql = "select FNAME from Dcobject WHERE STYIUID=?" +
                " AND ( (IROWS<>0 AND ICOLUMNS<>0 ) OR SOPCLUID='1.2.840.10008.5.1.4.1.1.11.1' OR SOPCLUID='1.2.840.10008.5.1.4.1.1.88.50' OR " + IMTypeATNM.isPDFAttachmentClause() + ")";

        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
            st.setString(1, study);
            ResultSet rs = st.executeQuery();
            // Rows whose file is missing on disk are ignored and do not lower or reset the
            // maximum.
            while (rs.next()) {
                String fn = rs.getString("FNAME");
                File iobj = new File(stDir + fn);
                if (iobj.exists()) {
                    long theIMETime = iobj.lastModified();
                    if (theIMETime > theTime)  {
                        theTime = theIMETime;
                    }
                }
            }
        }
        return theTime;
    }

    /**
     * Collects the user names of all members of the access groups configured
     * under the given key.
     * @return the user names, or null if no groups are configured.
     */

    private static List<String> getGroupMembers(String groupConfKey, String dflt) throws SQLException {
        List<String> userList = new Vector<String>();

        try {
            Connection  conn  = IMEnv.getDB();
            String[]    lGroups = IMProperties.readValuesFromFile
                (IMEnv.GUI_CONF,
                 groupConfKey,
                 new String[] {dflt});

            // No configured groups returns null, which callers use to omit the whole line;
            // configured groups that have no members give an empty list.
            if ((lGroups == null) || (lGroups.length == 0)) return null;

            // The group names are placed inside quotes and joined with "', '", so {"Radiologist",
            // "Chief"} becomes AGROUP in ('Radiologist', 'Chief').
            try (PreparedStatement pstmt =
                conn.prepareStatement("select distinct USERNAME from " + IMEnvBase.getEnv("ACCESSTBL") +
                                      " where AGROUP in ('" + IMProperties.assemble(lGroups, "', '") + "') " +
                                      "order by USERNAME")) {
                ResultSet         rs = pstmt.executeQuery();

                while (rs.next()) userList.add(rs.getString("USERNAME"));
            }
        } catch (SQLException e) {
            Helper.DEBUG("getpbs.jsp", Helper.throwable2String(e));
            // The failure is written to the debug log and then passed on to the caller unchanged.
            throw e;
        }
        return userList;
    }

    /**
     * Generates a list of radiologists which can be printed to the HTTP stream.
     * @return a List containing the user names of all radiologists.
     */

    public static List<String> getRadiologists() throws SQLException {
        return getGroupMembers("RadiologistGroups", "Radiologist");
    }

    /**
     * Writes one line such as "# Radiologists: anna|ben", built by prefixing each name with "|"
     * and dropping the first character.
     */
    public static void printRadiologistsPart(JspWriter out) throws IOException, SQLException {
        StringBuffer    sb         = new StringBuffer(256);
        List<String>    userList   = getRadiologists();
        if (userList == null) return;

        for (String user : userList) sb.append("|").append(user);
        out.print("# Radiologists: ");
        // An empty member list still prints the label with an empty value.
        if (sb.length() > 0)
            out.print(sb.substring(1));
        out.println();
    }

    public static List<String> getTranscriptionists() throws SQLException {
        return getGroupMembers("TranscriptionistGroups", "Transcriptionist");
    }

    /**
     * Uses the same format and the same null and empty rules as printRadiologistsPart, under the
     * label "Transcriptionists".
     */
    public static void printTranscriptionistsPart(JspWriter out) throws IOException, SQLException {
        StringBuffer    sb              = new StringBuffer();
        List<String>    transcriptionists   = getTranscriptionists();

        if (transcriptionists == null) return;
        for (String user : transcriptionists) sb.append("|").append(user);
        out.print("# Transcriptionists: ");
        if (sb.length() > 0)
            out.print(sb.substring(1));
        out.println();
    }

    /**
     * Prints "# <modifier>ServerLocal: true|false" only when a redirect host exists for the study
     * and the host argument is non-null; the host argument is only checked for null.
     */
    public static void printServerLocal
        (IMSession    is,
         String       study,
         String       host,
         String       modifier) throws IOException, IMException {

        String redirectHost = RedirectToolbox.getClosestRedirectHostForStudy(is, study);
        if (redirectHost != null) {
            boolean bLocal = RedirectToolbox.isRedirectLocalByDefault(is, redirectHost);

            if (host != null)
                is.out.println("# " + modifier + "ServerLocal: " + bLocal);
        }
    }

    /**
     * Writes the block for one study: server-local flag, patient and study data for the primary
     * study, an operation-log entry, the packed and open URLs, and counts. It calls itself once
     * for a packed study's source, passing sourceStudy so that the nested lines get SourceStudy
     * labels.
     */
    public void printPerStudyPart(Check c, String sourceStudy)
        throws SQLException, IOException, IMException {

        String study          = c.getStudy();
        String key            = c.getKey();
        
        long    theTime       = getLastTime(study);
        String  sql           = "select * from Dcstudy WHERE STYIUID=?";
        String  nImgsSql      = "select COUNT(*) as N from Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0";
        String  urlPrefix;
        String  uri           = m_is.request.getRequestURI();
        int     nPos          = uri.indexOf("getpbs.jsp");

        // The request URI must contain getpbs.jsp or oper.jsp, because with neither one
        // substring(0, -1) throws. Example: "/app/cases/getpbs.jsp" gives uri "/app/cases/", and
        // urlPrefix is the host followed by "/app/cases/".
        if (nPos == -1) nPos = uri.indexOf("oper.jsp");
        uri = uri.substring(0, nPos);
        urlPrefix = m_is.httpx_host + uri;

        try (PreparedStatement    st      = IMEnv.getDB().prepareStatement(sql);
             PreparedStatement    imgStmt = IMEnv.getDB().prepareStatement(nImgsSql)) {
            st.setString(1, study);
            imgStmt.setString(1, study);
            ResultSet            rs      = st.executeQuery();
            ResultSet            countRs = imgStmt.executeQuery();

            if (rs.next()) {
                String pName     = rs.getString("PNAME");
                String srcStudy  = rs.getString("SRCSTUDY");
                String nImgs     = "0";
                // A study counts as packed when its SRCSTUDY column differs from its own UID.
                boolean bPacked  = !study.equals(srcStudy);
                String  linkName = "# StudyURL: ";
                String  packedName = "# Packed: ";
            
                if (countRs.next()) {
                    nImgs = countRs.getString("N");
                }
                countRs.close();
            
                // When this returns a host, the open URL points at that host and carries the
                // parent session cookie.
                String host = RedirectToolbox.getClosestRedirectForStudy(m_is, study);
                printServerLocal
                    (m_is,
                     study,
                     host,
                     sourceStudy != null ? "SourceStudy" : ""
                     );

                // Patient fields and the operation-log entry appear only for the primary study,
                // never for a source study printed through recursion.
                if (sourceStudy == null) {
                    String modality = rs.getString("MODALITY");
                    String thedate  = rs.getString("THEDATE");

                    m_is.out.println("# Modality: "    + modality);
                    if (m_bDictateOnly) {
                        m_is.out.println("# PatientsName: " + (pName == null ? "" : pName));
                        m_is.out.println("# StudyDate: "    + (thedate == null ? "" : thedate));
                    }
                    if (m_bEditReportOnly || m_bTranscribeOnly) {
                        m_is.out.println("# PatientsName: " + (pName    == null ? "" : pName));
                        m_is.out.println("# StudyDate: "    + (thedate  == null ? "" : thedate));

                        String thetime   = rs.getString("THETIME");
                        m_is.out.println("# StudyTime: "    + ( thetime == null ? ""      : thetime));

                        String pid       = rs.getString("PID");
                        m_is.out.println("# PatientID: "    + ( pid     == null ? ""      : pid));

                        String patsex    = rs.getString("PSEX");
                        m_is.out.println("# PatientsSex: "  + ( patsex  == null ? ""      : patsex));

                        String birthdate = rs.getString("PBDATE");
                        m_is.out.println("# BirthDate: "    + ( birthdate  == null ? ""   : birthdate));

                        String orderNr   = rs.getString("ACCNO");
                        m_is.out.println("# OrderNr: "      + ( orderNr  == null ? ""     : orderNr));

                        String referrer  = rs.getString("REFPHNAME");
                        m_is.out.println("# Referrer: "     + ( referrer  == null ? ""    : referrer));

                        String reason    = rs.getString("STYDESCR");
                        m_is.out.println("# Reason: "       + ( reason  == null ? ""      : reason));
                    }

                    if (rs.getInt("MAINST") < 0) {
                                    // got proposed study
                        String pSTYIUID = rs.getString("PSTYIUID");
                        m_is.out.println("# ProposedStudyIUID: " + ( pSTYIUID  == null ? ""     : pSTYIUID));
                    }
                    // Records an "open" event for this user and study on the configured
                    // operation-log facility.
                    Syslog log = new Syslog("getpbs", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
                    OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "open");

                    entry.setField(OperLogEntry.FIELD.USER, m_is.regID);
                    entry.setField(OperLogEntry.FIELD.STUDY, study);
                    entry.setField(OperLogEntry.FIELD.PNAME, pName);
                    entry.setField(OperLogEntry.FIELD.MODALITY, modality);
                    entry.setField(OperLogEntry.FIELD.HOST, host);
                    entry.log(log, 6);
                }

                // If more than one mode flag is set, the later checks win, so the transcribe label
                // overrides the edit-report label, which overrides the dictation label.
                if (sourceStudy != null)
                    linkName                     = "# SourceStudyURL: ";
                else {
                    if (m_bDictateOnly)
                        linkName                 = "# DictationURL: " ;
                    if (m_bEditReportOnly)
                        linkName                 = "# EditReportURL: ";
                    if (m_bTranscribeOnly)
                        linkName                 = "# TranscribeURL: ";
                }

                // The dictation mode gives the packed line its own label; edit-report, transcribe
                // and default all use "# Packed: ".
                if (m_bDictateOnly)
                    packedName                   = "# Dictate: ";
                if (m_bEditReportOnly)
                    packedName                   = "# Packed: ";
                if (m_bTranscribeOnly)
                    packedName                   = "# Packed: ";

                // The packed URL always uses the local prefix and is written only for the primary
                // study.
                if (sourceStudy == null) {
                    m_is.out.print(packedName + urlPrefix + "herpa.jsp?f=" + study + "&nImgs=" + nImgs + "&t=" + theTime);

                    if (key != null)
                        m_is.out.print("&cKey=" + Helper.URLEncode(key));
                    m_is.out.println();
                }

                m_is.out.print(linkName);
                if (host != null)
                    m_is.out.print(host + uri);
                else
                    m_is.out.print(urlPrefix);

                m_is.out.print("herpa.jsp?f=" + study + "&nImgs=" + nImgs + "&t=" + theTime);
                if (key != null)
                    m_is.out.print("&cKey=" + Helper.URLEncode(key));

                if (m_bTranscribeOnly)
                    m_is.out.print("&cTranscribe=true");
                if (m_bEditReportOnly)
                    m_is.out.print("&cEditReport=true");
                // The parent session cookie is only sent along when the link points to a redirect
                // host.
                if (host != null)
                    m_is.out.print("&ParentSession=" + m_is.regCookie);
                m_is.out.println();

                // The source study gets a key generated from the session id, so the nested block
                // can build its own cKey parameter.
                if (bPacked) {
                    // packed study: also describe its source study
                    Check newC = new Check(srcStudy, IMKey.genStudyKey(srcStudy, m_is._sid));
                    newC.hasAccess(m_is, m_wr);
                    printPerStudyPart(newC, study);
                }
                // print, if it is indicated as changed
                if (IMTypeCHGD.isIndicatedAsChanged(study)) {
                    if (sourceStudy != null)
                        m_is.out.println( "# SourceStudyChanged: true");
                    else
                        m_is.out.println( "# Changed: true");
                }
                // The image count is the number of rows in Dcobject with nonzero rows and columns;
                // it is "0" when the count query returns nothing.
                if (sourceStudy != null)
                    m_is.out.println("# SourceStudyPackedNo: " + nImgs);
                else
                    m_is.out.println("# PackedNo: " + nImgs);
            }
        }
    }

    /**
     * Lazily creates the shared field manager.
     */
    static synchronized void checkAndCreateFieldManager() {
        // The method is synchronized, so requests running at the same time cannot create two field
        // managers.
        if (FIELD_MANAGER == null)
            FIELD_MANAGER = new IMSQLFieldManager("Dcfields", "Dctypes", new String[] {"Dcstudy", "Dcobject"});
    }

    /**
     * Each flag is true only when its parameter is exactly "true". m_errorMessage is set here from
     * the rights check, so a failed check blocks collection and produces the error page.
     */
    public GetpbsToolbox(IMSession is) {
        m_is                     = is;
        m_bPrevNext              = "true".equals(m_is.imRequest.getVal("cPrevNext"));
        m_bRedictateOnly         = "true".equals(m_is.imRequest.getVal("cReDictate"));
        m_bDictateOnly           = "true".equals(m_is.imRequest.getVal("cDictate"));
        m_bEditReportOnly        = "true".equals(m_is.imRequest.getVal("cEditReport"));
        m_bTranscribeOnly        = "true".equals(m_is.imRequest.getVal("cTranscribe"));
        m_context                = m_is.imRequest.m_context;

        // When cClone is missing or is anything other than "false", the context is loaded into a
        // new request and backed up again, and m_context takes the returned string. The URLs this
        // class builds pass cClone=false so that follow-up requests keep the same context.
        if (!"false".equals(m_is.imRequest.getVal("cClone"))) {
            // work on a copy of the request context
            IMRequest r = new IMRequest(m_is, false);
            r.loadContext(m_context);
            m_context = r.backupContext();
        }

        m_isExpanded             = false;
        m_openAllPriors          = false;
        m_baseStudy              = null;
        m_studies                = new Vector<Check>();
        m_user                   = new Defs(is, null).getFilterUser();
        m_wr                     = null;
        m_errorMessage           = Check.checkRights(is, m_bTranscribeOnly, m_bEditReportOnly);
    }

    /**
     * Builds the worklist result on first use and keeps it for the rest of this toolbox's life.
     */
    void checkAndCreateWorklistResult() {
        if (m_wr != null) return;
        checkAndCreateFieldManager();
        TableDescriptor td = new TableDescriptor();
        td.setFieldManager(FIELD_MANAGER);

        // The "A" right is passed to the table parameters as the admin flag for the worklist
        // query.
        boolean bAdmin = m_is.hasRight("A");
        td.setTableParams(new WorklistTableParams(m_is, m_user, bAdmin));

        m_wr = new WorklistResult(m_is, td, true, true);
    }

    /**
     * this method is final filter to weed out illegal studies,
     * no matter what "clients thinks they can get"
     */
    public boolean collectAndCheckStudiesToOpen() {
        // Returns false and leaves the reason in m_errorMessage on the first failed check. Studies
        // accepted before that failure stay in m_studies.
        if (m_errorMessage != null) return false;

        String[] sAry      = m_is.imRequest.getVals("cGr");
        m_baseStudy        = m_is.imRequest.getVal("cExpMain");

        checkAndCreateWorklistResult();

        // test for expanded multiset
        if (m_baseStudy != null) {

           // cExpMain makes the base study's access the first gate; its key is read from
           // cKey_<base>.
           m_isExpanded = true;

            String    key    = m_is.imRequest.getVal("cKey_" + m_baseStudy);
            Check     c      = new Check(m_baseStudy, key);
            m_errorMessage   = c.hasAccess(m_is, m_wr);
            if (m_errorMessage != null) return false;

            // With no cGr list, the base study comes first and its expanded rows follow; each row
            // gets a key generated from the session id rather than one taken from the request.
            if (sAry == null) {
                m_openAllPriors = true;
                m_studies.add(c);
                // The cursor is advanced once before findRowByID; expandRow then works on the row
                // it found, and a base study not in the worklist is opened without priors.
                m_wr.next();
                SingleRowResult[] expArray = m_wr.findRowByID(m_baseStudy) == null ? new SingleRowResult[0] : m_wr.expandRow(m_is, true);

                // Rows from the expansion are added whatever their hasAccess call returns.
                for (int i = 0; i < expArray.length; i++) {
                    String    mSyui = expArray[i].getRowID();
                    String    mKey  = IMKey.genStudyKey(mSyui, m_is._sid);
                    Check     mCheck = new Check(mSyui, mKey);
                    mCheck.hasAccess(m_is, m_wr);
                    m_studies.add(mCheck);
                }
            } else {
                // check and add all from cGr
                for (int i = 0; i < sAry.length; i++) {
                    // In the expanded case with cGr, only the listed studies are opened, each
                    // checked with its own cKey_<study> parameter; the base study itself is not
                    // added.
                    key              = m_is.imRequest.getVal("cKey_" + sAry[i]);
                    c                = new Check(sAry[i], key);
                    m_errorMessage   = c.hasAccess(m_is, m_wr);
                    if (m_errorMessage != null) return false;
                    m_studies.add(c);
                }
            }
            return true;
        }

        // non expanded multiset or single
        if (sAry == null) {
            // Without cExpMain, a request with no cGr at all is refused.
            m_errorMessage = "No studies has been selected.";
            return false;
        }
        // A single study may use the plain cKey parameter; if cKey is absent, it falls through to
        // the loop below and is checked with cKey_<study>.
        if (sAry.length == 1) {
           String    key  = m_is.imRequest.getVal("cKey");
           if (key != null) {
               Check c = new Check(sAry[0], key);
               m_errorMessage   = c.hasAccess(m_is, m_wr);
               if (m_errorMessage != null) return false;
               m_studies.add(c);
               return true;
           }
        }
        // non expanded multiset
        for (int i = 0; i < sAry.length; i++) {
            // Example: cGr=S1&cGr=S2 checks S1 with cKey_S1 and then S2 with cKey_S2, and stops at
            // the first refusal.
            String    key = m_is.imRequest.getVal("cKey_" + sAry[i]);
            Check     c   = new Check(sAry[i], key);
            m_errorMessage   = c.hasAccess(m_is, m_wr);
            if (m_errorMessage != null) return false;
            m_studies.add(c);
        }
        return true;
    }

    /**
     * Puts the message both in an "Error" response header and in a red message box whose Back
     * button steps back in browser history.
     */
    void sendErrorResponse() throws IOException {
        m_is.response.setContentType("text/html");
        m_is.response.setHeader("Error", m_errorMessage);
        m_is.response.setHeader("Cache-control", "must-revalidate");

        m_is.out.println("<HTML><HEAD><TITLE>eRAD PACS - Open study/studies</TITLE>");
        TabBean.writeStyleOnly(m_is);
        m_is.out.println("</HEAD><BODY><CENTER>");

        MessageBox msgBox = new MessageBox("Open Error","50%");
        msgBox.setMessage("<font color=\"red\">" + m_errorMessage + "</font>");
        msgBox.addButton(new Button("javascript:self.history.back();", "Back", "Back", true));
        msgBox.print(m_is.out);

        m_is.out.println("</CENTER></BODY></HTML>");
    }

    /**
     * Writes the header lines first, then the radiologist and transcriptionist lines, then one
     * block per study. After all of that it writes the collected fingerprints into the
     * view-session file.
     */
    public void sendResponse() throws IOException, SQLException, IMException {
        if (m_errorMessage != null) {
            sendErrorResponse();
            return;
        }

        m_is.response.setHeader("Content-type", "application/pb-study");
        m_is.response.setHeader("Cache-control", "must-revalidate");

        // tell the client when it connects from a local address
        if (LocalIp.isLocal(m_is.regIP))
            m_is.out.println("# Local: true");

        m_is.out.println("# Compression: cw1");
        m_is.out.println("# Host: " + m_is.httpx_host);

        // generate and output session string
        File tmpDir = new File(IMEnvBase.getEnv("LOGIN_TMP"));
        // The temp directory is created if needed before the view-session file is placed in it.
        tmpDir.mkdirs();
        File   vid  = File.createTempFile("" + System.currentTimeMillis(), ".vid", tmpDir);
        String vtmp = vid.getName();

        // createTempFile inserts random digits between the prefix and ".vid", so the view session
        // ID is the name up to the first dot, for example "12345678901" from "12345678901.vid".
        int    iPos = vtmp.indexOf('.');
        String vids = vtmp.substring(0, iPos);
        
        StringBuffer urlThis = new StringBuffer(256);
        urlThis.append("/cases/getpbs.jsp?cContext=").append(m_context);
        // With all priors open, the study list is left out so that cExpMain alone rebuilds the
        // same expansion; otherwise each study and its URL-encoded key are repeated.
        if (!m_openAllPriors) {
            Iterator<Check> iter = m_studies.iterator();
            while (iter.hasNext()) {
                Check c = iter.next();
                urlThis.append("&cGr=" + c.getStudy());
                if (c.getKey() != null) {
                    urlThis.append("&cKey_" + c.getStudy() + "=" + Helper.URLEncode(c.getKey()) );
                }
            }
        }
        if (m_isExpanded)
            urlThis.append("&cExpMain=").append(m_baseStudy);
        if (m_bPrevNext)
            urlThis.append("&cPrevNext=true");
        // ThisURL always ends with cClone=false so that reloading it keeps the current context.
        urlThis.append("&cClone=false");
        
        m_is.out.println("# FrameRequest: /cases/frame.jsp?f=");
        m_is.out.println("# DocumentRequest: /cases/document.jsp?f="); 
        m_is.out.println("# SessionID: " + m_is.regCookie);
        if (m_is.regID != null)
            m_is.out.println("# UserName: " + m_is.regID);
        if (m_is.regRights != null)
            m_is.out.println("# UserRights: " + m_is.regRights);
        m_is.out.println("# ViewSessionID: " + vids);
        m_is.out.println("# ThisURL: " + urlThis);

        // Previous/next links are only computed around the base study of an expanded view or
        // around a single opened study.
        if (m_bPrevNext && (m_isExpanded || (m_studies.size() == 1))) {
            printPrevNextPart(m_isExpanded ? m_baseStudy : m_studies.firstElement().getStudy());
        }
        // The group member lists are written before "# MultiPart: Yes" and the per-study blocks.
        printRadiologistsPart(m_is.out);
        printTranscriptionistsPart(m_is.out);

        m_is.out.println("# MultiPart: Yes");
        StringBuffer sb = new StringBuffer();

        Iterator<Check> iter = m_studies.iterator();
        while (iter.hasNext()) {
            Check c = iter.next();
            String cStudy = c.getStudy();
            sb.append("[" + cStudy + "]\n");

            // Each study's fingerprint lines are collected under a "[study]" header for the
            // view-session file.
            String currentFingerprint[] = StudyToolbox.getCurrentFingerprint(cStudy);

            for (int i = 0; i < currentFingerprint.length; i++)
                sb.append(currentFingerprint[i] + "\n");

            printPerStudyPart(c, null);
        }
        // The file is written only after every study block has been printed, using the platform's
        // default charset.
        FileOutputStream tmpOut = new FileOutputStream(vid);
        tmpOut.write(sb.toString().getBytes());
        tmpOut.close();
    }
}

/*
 * Supports prefetching of studies for a client workstation. It decides whether prefetching may run
 * now and finds the prefetch lists that apply to a user or are forwarded to a target. It then
 * writes a transfer block for each study to the session output. pushUser and pushFwdPrefLists
 * resolve (owner, list) pairs, pushList loads each list through getListContent, pushResult walks
 * its rows and expanded sub-rows, and pushStudy sends each study through sendPrefetchingStudy. All
 * push methods share the caller's prefetched set, which skips repeated study UIDs and caps pushing
 * at 40 studies in normal mode or 500 in lite mode.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.lists.GenericUserList;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class WorklistToolbox {
	/**
	 * Table names handed, together with the Dcfields and Dctypes tables, to the shared
	 * IMSQLFieldManager when worklist results are built.
	 */
	public static final String [] SQLTABLES = {
		"Dcstudy", "Dcobject", "CacheState"};

    /*
     * Does user have an open session with the given IP?
     * 
     */
    public static boolean isUserOnline (final String userID, final String regIP)
        throws SQLException {
            // Only the first matching session row is read: a SIGNSTAT starting with Y in either
            // case, such as "yes" or "Y", counts as online, and any other value counts as offline.
            String dbQuery = "select SIGNSTAT from " + IMEnvBase.getEnv ("SESSIONTBL") + " where USERID=? and IPADDR=?";
            try (PreparedStatement ps = IMEnv.getDB ().prepareStatement (dbQuery)) {
                ps.setString (1, userID);
                ps.setString (2, regIP);
                ResultSet dbList = ps.executeQuery();

                if (dbList.first ()) {
                    return (dbList.getString ("SIGNSTAT").toUpperCase().startsWith("Y"));
                }
                // No session for this user with this IP
                return false;
            }
    }

    /* 
     * Is prefetching enabled?
     * 
     */
	public static boolean prefetchEnabled () {
         // The optional file holds seven whitespace-separated triples, one per day starting with
         // Monday. The first token of each triple is skipped and the next two are the start and
         // end hour of a window in which prefetching is blocked. Without the file, prefetching is
         // always allowed.
         String fname = IMEnvBase.getEnv("CONF") + "/preftime.txt";
         boolean retval = true;

         if (new File (fname).exists()) {
            int frm[] = new int[7];
            int to[] = new int[7];
            String content = Helper.readTextFile (fname);
            StringTokenizer  st = new StringTokenizer (content, " \t\n");
            int idx = 0;
            try {
                for (idx = 0; idx < 7; idx++) {
                    st.nextToken ();
                    frm[idx] = Integer.parseInt (st.nextToken()); 
                    to[idx] = Integer.parseInt (st.nextToken()); 
                }
            } catch (Throwable t) {
                // days not read successfully are left without a blocked window
                for (; idx < 7; idx++) {
                    frm[idx] = 0; to[idx] = 0; 
                }
            }
            GregorianCalendar now = new GregorianCalendar ();
            int h = now.get (Calendar.HOUR_OF_DAY);
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 2 maps Monday to index
            // 0, while Sunday gives -1 and is moved to index 6.
            int d = now.get (Calendar.DAY_OF_WEEK) - 2;
            if (d < 0) d = 6;
            // Prefetching is allowed outside the half-open window [from, to): with from=8 and
            // to=18 it is blocked from hour 8 through 17 and allowed again at 18. A 0/0 entry
            // never blocks, because 0 <= h always holds.
            retval = (h < frm[d]) || (to[d] <= h);
         }
         return (retval);
    }

    /*
     * Is there an archive?
     * 
     */
    public static boolean hasArchive () {
        try {
            // Any failure while checking, including unchecked errors, is treated as having no
            // archive.
            return (RelevantResult.hasArchive ());
        } catch (Throwable t) { }
        return (false);
    }

    /* 
     * Is there a parent server that we have to push studies to?
     * 
     */
    public static boolean hasParent () throws SQLException {
        String dbQuery = "select AE from " + IMEnvBase.getEnv ("TARGETTBL") + " where TYPE='P'";
        try (Statement st = IMEnv.getDB ().createStatement ()) {
            ResultSet dbList = st.executeQuery (dbQuery);
            // True as soon as one target row of type P exists; the AE value is never read.
            return (dbList.first ());
        }
    }

    /* pushes the studies of a result, including expanded rows, until the prefetch limit is reached */
    private static void pushResult (IMSession is, WorklistResult r, Set<String> prefetched, String listowner, Syslog log, final boolean bPrefetchLite)
        throws IOException, IMException, SQLException {
            while (r.next ()) {
                // The cap is checked before every row, and pushStudy repeats the same test, so
                // sub-rows of an expanded row also stop once the shared set reaches the cap.
                if (prefetched.size () == 500 || (bPrefetchLite == false && prefetched.size () == 40)) return;
                // The main row is identified by its prefetch STYIUID value and expanded sub-rows
                // by their SYUI value; a UID already in the set is skipped inside pushStudy.
                pushStudy (is, listowner, r.getPrefetchFieldValue ("STYIUID"), r, prefetched, log, bPrefetchLite);
                if (r.isExpanded ()) {
                    SingleRowResult [] subResults = r.expandRow (is, true);
                    for (int i = 0; i < subResults.length; i++) {
                        pushStudy (is, listowner, subResults [i].getValue ("SYUI"), subResults [i], prefetched, log, bPrefetchLite);
                    }
                }
            }
    }

    /* pushes all forwarded prefetch lists */
    public static void pushFwdPrefLists (IMSession is, Set<String> prefetched, Syslog log, final String regIP, final boolean bPrefetchLite)
        throws IOException, IMException, SQLException {
        // A null owner searches every user in the access table plus @system, and the client's
        // registered IP is used as the target name. The result is a flat list in which entry 2*idx
        // is an owner and entry 2*idx+1 that owner's list.
        List<String> fwPrefLists = getFwdPrefetchLists (null, regIP, bPrefetchLite);
        for (int idx = 0; idx < fwPrefLists.size() / 2; idx++)
            pushList (is, fwPrefLists.get(2*idx), fwPrefLists.get(2*idx+1), prefetched, log, bPrefetchLite);
    }

    /*
     * Pushes studies according to user / group preferences
     * 
     */
    public static void pushUser (IMSession is, Set<String> prefetched, Syslog log, String userID, final boolean bPrefetchLite) throws IOException, IMException {
    	// A null user pushes nothing. SQL errors while resolving the user's list are logged at
    	// debug level instead of being thrown to the caller.
    	if (userID != null) {
    		try {
    			String [] prefConf = getPrefetchListFor (userID, bPrefetchLite);
    			if (prefConf != null) {
    	            // prefConf[0] is the owner, either the user ID or # followed by the group, and
    	            // prefConf[1] is the list base name.
    	            pushList (is, prefConf [0], prefConf [1], prefetched, log, bPrefetchLite);
    			}
    		} catch (SQLException ex) {
    		    Helper.DEBUG ("WorklistToolbox.pushUser", Helper.throwable2String (ex));
    		}
    	}
    }

    /*
     * Gets contents of a prefetch list
     * 
     */
    public static WorklistResult getListContent (final IMSession is, final String owner, final String listName, boolean bPrefetchLite) {
        // The session's own client ID is used as the workstation ID.
        return (getListContent (is, owner, listName, is.getClientID(), bPrefetchLite));
    }

    /*
     * Get the content of a prefetch list
     * 
     */
    public static synchronized WorklistResult getListContent (final IMSession is, final String owner, final String listName, final String clientID, boolean bPrefetchLite) {
        WorklistResult r;

        // Both list builders share this field manager. Because both methods are static
        // synchronized, the lazy creation cannot run twice at the same time.
        if (FLDMAN == null) 
            FLDMAN = new IMSQLFieldManager ("Dcfields", "Dctypes", SQLTABLES);
         TableDescriptor tD = new TableDescriptor ();
         tD.setFieldManager (FLDMAN);

         WorklistTableParams wtp = new WorklistTableParams (owner, listName, bPrefetchLite);
         
         wtp.setWorkstationID (clientID); 
 
         tD.setTableParams (wtp);
         r = new WorklistResult (is, tD, true, true);
         return (r);
   }


    /**
     * Created lazily by getListContent or getListContentForAction and reused by every later call.
     */
    private static FieldManager FLDMAN;

    /*
     * Gets the list content for the action performed on the new
     * page.
     * 
     */
    public static synchronized WorklistResult getListContentForAction
        (final IMSession is, final String userID, final String listName) {
            WorklistResult r;

            if (FLDMAN == null) 
                FLDMAN = new IMSQLFieldManager ("Dcfields", "Dctypes", SQLTABLES);
                TableDescriptor tD = new TableDescriptor ();
                tD.setFieldManager (FLDMAN);

                // Unlike getListContent, this list is always queried in normal mode. Only the SYUI
                // column is selected, the list is sorted by it, and default priority-first and
                // changed-first ordering are switched off.
                WorklistTableParams wtp = new WorklistTableParams (userID, listName, false);
                wtp.setFieldsDirectly(new String[] { "SYUI" });
                wtp.setSortsDirectly(new String[] { "a_SYUI" });
                wtp.setDefaultPriorityFirst ("false");
                wtp.setDefaultChangedFirst ("false");
                tD.setTableParams (wtp);
                r = new WorklistResult (is, tD, true, true);
                r.ignoreRequiredFields();

                return (r);
    }

    public static void pushStudy (IMSession is, String listowner, String StyIUID, Result r, Set<String> prefetched, Syslog log, boolean bPrefetchLite)
        throws IOException, IMException, SQLException {
        // Same cap as in pushResult: nothing more is pushed once the set holds 500 studies, or 40
        // outside lite mode, and a study already in the set is not sent again.
        if (prefetched.size() == 500 || (bPrefetchLite == false && prefetched.size() == 40)) 
            return;
        if (prefetched.contains (StyIUID))
            return;
    
        sendPrefetchingStudy (is, r, listowner, log);
        // The UID is added only after sendPrefetchingStudy returns, so a study whose output threw
        // an exception is not marked as prefetched.
        prefetched.add (StyIUID);
    }

    public static void pushList (IMSession is, String listowner, String listname, Set<String> prefetched, Syslog log, boolean bPrefetchLite)
        throws IOException, IMException, SQLException {
        // The list content is always loaded with the lite flag set, while the caller's flag still
        // decides the cap that pushResult applies.
        pushResult (is, getListContent (is, listowner, listname, true), prefetched, listowner, log, bPrefetchLite);
    }

    /*
     * Gets names of prefetch lists to be pushed to a particular filter 
     *
     */
    public static List<String> getFwdPrefetchLists (String listOwner, String targetList, boolean bPrefetchLite) {
        try {
            List<String> r = new ArrayList<String> ();

            // A null owner fans out: the method recurses for each ID in the access table and then
            // for @system, and concatenates the pairs. An SQL error ends the scan and returns the
            // pairs gathered so far.
            if (listOwner == null) {
                String dbQuery = "select ID from " + IMEnvBase.getEnv ("ACCESSTBL");
                try (PreparedStatement ps = IMEnv.getDB ().prepareStatement (dbQuery)) {

                    ResultSet rs = ps.executeQuery ();
                    while (rs.next ())
                        r.addAll (getFwdPrefetchLists (rs.getString ("ID"), targetList, bPrefetchLite));

                    r.addAll (getFwdPrefetchLists ("@system", targetList, bPrefetchLite));
                } catch (SQLException ex) { }
                return (r);
            }

            String directory = IMType.getFilterDirectoryName (0, listOwner);

            if (new File (directory).exists()) {
                // Forward definitions are files in the owner's filter directory named
                // <list>.<SERVERIP>.fwd, so only forwards for this server are considered.
                String lists [] = new File (directory).list (new FilenameFilter () {
                    public boolean accept (File dir, String fname) {
                        return (fname.endsWith ("." + IMEnvBase.getEnv ("SERVERIP") + ".fwd"));
                    }
                });
                        
                for (int idx = 0; idx < lists.length; idx++) {
                    IMProperties fwdCfg = new IMProperties ();
                    // The configuration is read from the forward file name with .cfg appended,
                    // e.g. reports.<SERVERIP>.fwd.cfg.
                    fwdCfg.recRead (directory + "/" + lists [idx] + ".cfg");
                    // TARGET is a space-separated list compared case-insensitively, word by word.
                    // Padding both sides with spaces makes target "b" match "a B c" but not "ab
                    // c".
                    boolean match =
                        ((" " + fwdCfg.getProperty ("TARGET", "").toLowerCase() + " ").indexOf (
                        (" " + targetList.toLowerCase() + " ")) > -1);
                    // A forward matches only when its PREFETCHLITE mark agrees with the requested
                    // mode; a missing value or any value other than yes counts as normal mode.
                    match &= (bPrefetchLite == "yes".equals(fwdCfg.getProperty ("PREFETCHLITE")));

                    if (match == false) continue;
                    String sourceList = lists [idx];
                    // Stripping the server suffix recovers the source list name, e.g.
                    // reports.<SERVERIP>.fwd gives reports.
                    sourceList = sourceList.substring (0, sourceList.lastIndexOf ("." + IMEnvBase.getEnv ("SERVERIP") + ".fwd"));
                    // Owner and list are appended as a consecutive pair, the layout that
                    // pushFwdPrefLists reads back.
                    r.add (listOwner);
                    r.add (sourceList);
                }
            }

            return (r);
        } catch (Throwable t) {
            // Any failure in the per-owner scan, checked or not, is rethrown as an unchecked
            // exception carrying the throwable's text.
            throw new RuntimeException (Helper.throwable2String (t));
        }
    }

    /*
     * Get name of actual prefetch list applicable to this user 
     * and indicate owner (user / group) of the prefetch
     * list.
     * 
     */
    public static String [] getPrefetchListFor (String userID, boolean bPrefetchLite) throws SQLException {
        String agroup = null;
        
        // Check if user is a member of a group
        String sql = "SELECT AGROUP FROM " + IMEnvBase.getEnv ("ACCESSTBL") +
                    " WHERE ID=?";
        try (PreparedStatement pst = IMEnv.getDB ().prepareStatement (sql)) {
            pst.setString (1, userID);
            ResultSet rs = pst.executeQuery ();
            // Group owners get a leading #, the same form returned as the list owner when the
            // group's list is chosen.
            if (rs.next ())
                agroup = "#" + rs.getString ("AGROUP");
        }

        // (1) private to user
        String fbase = bPrefetchLite ? "prefetch-lite" : "prefetch";
        // The user's own list takes precedence over the group's. The base name, prefetch-lite or
        // prefetch, selects the mode.
        if (new File (GenericUserList.getListFileName (0, userID, fbase)).exists()) return (new String [] {userID, fbase});
        // (2) private to group
        if (new File (GenericUserList.getListFileName (0, agroup, fbase)).exists()) return (new String [] {agroup, fbase});

        // Null means neither the user nor the group has a prefetch list for this mode.
        return null;
    }


    /*
     * Writes the transfer information of a study to the session output.
     * 
     * Updates flag file if appropriate.
     * 
     */
	public static void sendPrefetchingStudy (IMSession is, Result r, String clientID, Syslog log) throws IOException, IMException, SQLException {
        // Flag files live in TMP/prefflag and are named <client IP>.<study UID>.
        String flagdir = IMEnvBase.getEnv ("TMP") + "/prefflag";
		String prefFlags = flagdir + "/" + is.regIP + ".";

        // Base URL
        String uri = is.request.getRequestURI ();
        int idx = uri.indexOf ("index.jsp");
        // The base URL is the request URI up to index.jsp. The URI must contain index.jsp;
        // otherwise indexOf yields -1 and substring throws.
        String baseurl =  uri.substring (0, idx);
        String localbase = is.httpx_host + baseurl;

        // Required information
	    String stIUID = r.getValue ("SYUI");
	    String bdName = r.getValue ("PANM");
	    String mod = r.getValue ("MODY");
	    String imgCount = r.getValue ("N___");
        if (r instanceof WorklistResult) {
           WorklistResult wr = (WorklistResult)r;
           stIUID = wr.getPrefetchFieldValue ("STYIUID");
           bdName = wr.getPrefetchFieldValue ("PNAME");
           mod = wr.getPrefetchFieldValue ("MODALITY");
           imgCount = wr.getPrefetchFieldValue ("N");
        }
        long tstamp = 0;
        // The study's last time stamp is added to both URLs as the t parameter.
        tstamp = GetpbsToolbox.getLastTime (stIUID);

        // URL to query server where study lives
        String server = RedirectToolbox.getClosestRedirectHostForStudy (is, stIUID);
        String serverurl = RedirectToolbox.getClosestRedirectForStudy (is, stIUID);
        // The ServerLocal line is written only when both a redirect host and a redirect URL are
        // found for the study.
        if (server != null) {
            boolean localOriginal = RedirectToolbox.isRedirectLocalByDefault (is, server);

            if (serverurl != null) {
                if (localOriginal)
                    is.out.println ("# ServerLocal: true");
                else
                    is.out.println ("# ServerLocal: false");
            }
        }

        // Each study becomes a block of # lines ending with an empty line: the locally packed URL,
        // the study URL and the image count.
        is.out.println ("# Packed: " + localbase + "herpa.jsp?f=" + stIUID + "&nImgs=" + imgCount + "&t=" + tstamp);
        // With a redirect URL, the study is requested from that server under the same base path
        // and the session cookie is passed as ParentSession; otherwise the local base is used.
        is.out.println ("# StudyURL: " + (serverurl == null ? localbase : serverurl + baseurl) + "herpa.jsp?f=" + stIUID + "&nImgs=" + imgCount + "&t=" + tstamp + 
                (serverurl == null ? "" : ("&ParentSession=" + is.regCookie)));
        is.out.println ("# PackedNo: " + imgCount);
        is.out.println ();

        File myprefFlags = new File (prefFlags + stIUID);
        // The operation log entry is written only the first time a study is sent for this IP,
        // because the flag file created afterwards suppresses it later; the output lines above are
        // written every time. pushStudy passes the list owner, which is logged as the user.
        if (myprefFlags.exists() == false) {
            OperLogEntry ole = new OperLogEntry (OperLogEntry.LEVEL.STUDY, "prefetch");
            ole.setField (OperLogEntry.FIELD.USER, clientID);
            ole.setField (OperLogEntry.FIELD.STUDY, stIUID);
            ole.setField (OperLogEntry.FIELD.PNAME, bdName);
            ole.setField (OperLogEntry.FIELD.MODALITY, mod);
            ole.setField (OperLogEntry.FIELD.HOST, is.regIP);
            ole.log (log, 6);

	        new File (flagdir).mkdirs();
	        myprefFlags.createNewFile();
        }
	}
}

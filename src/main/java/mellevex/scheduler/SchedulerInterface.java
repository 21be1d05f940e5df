/*
 * Reads and writes scheduler orders, blocks and log rows, prints the order calendar as
 * tab-separated text, and passes order data to the PACS import through OrderImport. The request
 * handlers schedule, unSchedule, createBlock and deleteBlocks share one pattern: set up a
 * TableDescriptor and TableParams, load or change orders through DBLayoutDataSource, validate and
 * save, log through makeLogFieldsFromOrder and logIntoTable, print "#Result=", and end with
 * sendOrderTable. Block creation finds overlaps with checkCollision. State changes go to
 * sendOrderMessageToPacsBasedOnState. The static initializer sets the shared admin version and
 * needed-colid set at class load.
 */
package mellevex.scheduler;

import mellevex.dcprocessing.OrderImport;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMMergeResult;
import mellevex.imtables.QueryPart;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.StyleToolbox;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.validator.MTDBIterator;
import mellevex.layout.validator.Validator;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypeos;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class SchedulerInterface
{
  /**
   * Starts with " AND" so it can be appended to an existing WHERE clause. It matches rows whose
   * STATE is below -40. sendTable adds it as a QueryPart when it lists the extra schOrder rows.
   */
  public static final String m_unscheduledWhereClause = " AND (" + "STATE" + " < -40) ";

  /**
   * Matches a STATE of -40 or higher, except exactly -35. For example, -40, -30 and 5 pass, while
   * -35 and -80 do not.
   */
  public static final String m_scheduledWhereClause = " AND (" + "STATE" + " >= -40) AND (" + "STATE" + " != -35) ";

  /**
   * Also starts with " AND" and keeps only rows whose BLOCK column is 'no'.
   */
  public static final String m_notBlockWhereClause =  " AND (" + "BLOCK" + " = 'no') ";
  /**
   * Applies the same test to the database column that IMBaseFieldManager maps colid 0HBL to.
   * createCorrection appends it to the procedure match condition, so only procedures with 0HBL
   * 'no' are offered.
   */
  public static final String m_notBlockProcedureWhereClause =  " AND (" + IMBaseFieldManager.staticGetDbName("0HBL") + " = 'no') ";
  
  /**
   * These are the config files sendConfig will send. The bubble and info-panel files are also read
   * at class load by getNeededColids to fill m_neededColids.
   */
  private static final String m_propertiesConfigFileName = "properties.config";
  private static final String m_bubbleConfigFileName = "bubble.config";
  private static final String m_infoPanelConfigFileName = "infopanel.config";
  private static final String m_infoPanelPatientConfigFileName = "infopanelPatient.config";
  private static final String m_GUIConfigFileName = "ui.config";

  /**
   * Clients must echo this timestamp back as adminVersion. The static initializer replaces the
   * starting value through setNewAdminVersion, and setNewAdminVersionIfNeeded renews it when a
   * config-relevant field changes.
   */
  private static String m_adminVersion = "19700101_000000";

  // colids referenced by the field config files
  private static Set<String> m_neededColids = new HashSet<>();

  static {
    // The setup steps run in a fixed order. createBlockingProcedure runs first because both later
    // steps look for a procedure with 0HBL 'yes'. fixDevProcBlocking then flags existing
    // device-procedure rows of that procedure, so createBlockingDevProcRecordWhereNeeded, which
    // checks for 0EBL 'yes', does not add a second row for those devices. All steps share one try,
    // so a failure that escapes one step also skips the later ones, including the filling of
    // m_neededColids.
    try {
      setNewAdminVersion();
      createBlockingProcedure();
      fixDevProcBlocking();
      createBlockingDevProcRecordWhereNeeded();
      
      //Fill up m_neededColids
      m_neededColids.clear();
      getNeededColids(m_bubbleConfigFileName);
      getNeededColids(m_infoPanelConfigFileName);
      getNeededColids(m_infoPanelPatientConfigFileName);
    }
    catch(Throwable e){
      // Any Throwable is logged and swallowed, so the class still loads. Callers then work with
      // whatever the finished steps left behind. For example, an empty m_neededColids makes
      // addNeededFields return its input unchanged.
      Helper.ERRORLOG("SchedulerInterface::static", Helper.throwable2String(e));
    }
  }

  //Utility function
  public static String getNoDeletedWhereClause(String tableID){
    // Unlike the constant clauses, this one has no leading AND and is wrapped in spaces and
    // parentheses. For tableID "T" it returns " (T_D = 'no') ", which tests the flag column that
    // orderDelete and deleteRecord set to 'yes'.
    return " ("+tableID+"_D"+" = 'no') ";
  }


  /**
   * Prints the calendar for a time window through sendTable, using three filters. Filter A puts a
   * range on 0ZSS from timeFrom to timeTo minus one. Filter B selects orders whose 0ZSS is before
   * timeFrom and whose 0ZSE is from timeFrom on. Filter C stays empty, because for schOrder
   * sendTable replaces it with the worklist defaults plus the STATE < -40 clause. A and B both
   * restrict 0ZST with "-40;-30:". It returns sendTable's result, which is always true.
   */
  public static boolean sendOrderTable(IMSession imSession,TableDescriptor tableDescriptor,TableParams tableParams, String timeFrom, String timeTo) throws IOException, IMException
  {
    // This fixed column list is extended by addNeededFields with colids that the bubble and
    // info-panel config files reference, but only those the schOrder layout can supply.
    String[] colidList = {"0ZID", "0ZSS", "0ZSE", "0ZST", "0ZPI",
                          "0ZNO", "0ZVE", "0ZDP", "0ZBL", "0NAM", "0BDT", "0SEX", "0SSN",
                          "0EDI", "0DNA", "0EPI", "0HNA", "0ETI", "0ZRI", "0ZAN",
                          "0UPI", "0ZGR", "0ZWF", "0ZTI", "0ZPY", "0ZCS"
    };

    String[] sort = new String[0];

    String[] colids = addNeededFields(colidList, imSession, "schOrder");


    Properties schedPropA = new Properties();


    // Builds the range text "(from-to)()()". timeTo is treated as an exclusive end and lowered by
    // one, so timeFrom "10" and timeTo "20" give "(10-19)()()". A null bound leaves its side
    // empty. A timeTo that is not an integer is only logged, which also leaves the upper side
    // empty, giving "(10-)()()".
    String schQuery1 = "(";
    if (timeFrom != null) {
      schQuery1 += timeFrom;
    }
    schQuery1 += "-";
    if (timeTo != null) {
      try {
        int ttnum = Integer.parseInt(timeTo);
        ttnum--; // timeTo is shifted !
        schQuery1 += ttnum;
      }
      catch (Throwable e) {
        Helper.DEBUG("sendOrderTable","Cannot convert to int (timeTo):"+timeTo);
      }
    }
    schQuery1 += ")()()";
    Helper.DEBUG("getstate.jsp", "Query:" + schQuery1);
    schedPropA.setProperty("0ZSS", schQuery1);
    // "-40;-30:" is the state filter text passed to TableParams. Filter B and checkCollision use
    // the same text.
    String schQueryFinishState = "-40;-30:";
    Helper.DEBUG("getstate.jsp", "State Query:" + schQueryFinishState);
    schedPropA.setProperty("0ZST", schQueryFinishState);
    
    


    Properties schedPropB = new Properties();
    {
      // Filter B's 0ZSS bound is open below and ends at timeFrom minus one, so timeFrom "10" gives
      // "(-9)()()". A timeFrom that is not an integer leaves "(-)()()" and is only logged.
      String schQuery15 = "(-";
      if (timeFrom != null) {
        try {
          int ttnum = Integer.parseInt(timeFrom);
          ttnum--; // timeFrom is shifted !
          schQuery15 += ttnum;
        }
        catch (Throwable e) {
          Helper.DEBUG("sendOrderTable","Cannot convert to int (timeFrom):"+timeFrom);
        }
      }
      schQuery15 += ")()()";
      Helper.DEBUG("getstate.jsp", "Query15 (Start):" + schQuery15);

      schedPropB.setProperty("0ZSS", schQuery15);
    }

    {
      // Sets B's 0ZSE range from timeFrom with no upper end, such as "(10-)()()". A null timeFrom
      // gives "(-)()()".
      String schQuery15 = "(";
      if (timeFrom != null) {
        schQuery15 += timeFrom;
      }
      schQuery15 += "-)()()";
      Helper.DEBUG("getstate.jsp", "Query15 (End):" + schQuery15);

      schedPropB.setProperty("0ZSE", schQuery15);
    }
    String schQueryFinishState15 = "-40;-30:";
    schedPropB.setProperty("0ZST", schQueryFinishState15);

    // This filter stays empty. For layout schOrder, sendTable swaps in WorklistTableParams for the
    // third pass, so no filter values are needed here.
    Properties schedPropC = new Properties();
    String tableID = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    String emptyIDColumn = "0ZID";
    String layoutTableName = "schOrder";
    return sendTable(imSession,tableID,emptyIDColumn,tableDescriptor,tableParams,colids,sort,layoutTableName,schedPropA,schedPropC,schedPropB);
  }


  /**
   * Sends an arbitrary layout table. It builds a descriptor with default page 1 and page size -1
   * and takes the named layout's field manager. It prints "#Result=OK" before any data, then lets
   * sendTable print only the rows for filter.
   */
  public static boolean sendOtherTable(IMSession imSession,String tableID, String emptyIDColumn, String[] colids,String[] sort, Properties filter, String layoutTableName) throws IOException, IMException
  {

    TableDescriptor tableDescriptor = null;

    TableParams tableParams = new TableParams();
    tableParams.setDefaultPage(1);
    tableParams.setDefaultPageSize( -1);

    tableDescriptor = new TableDescriptor();
    tableDescriptor.setTableParams(tableParams);
    tableDescriptor.setTablePackage("mellevex.imtables");
    tableDescriptor.setTableProperties(new TableProperties());
    IMBaseFieldManager fieldManager = DBLayoutFactory.getDefaultFieldManager(imSession,layoutTableName);
    tableDescriptor.setFieldManager(fieldManager);

    imSession.out.println("#Result=OK");

    return sendTable(imSession,tableID,emptyIDColumn,tableDescriptor,tableParams,colids,sort,layoutTableName,filter);

  }


  /**
   * This is the single-pass form. With schedPropC and schedPropB null, sendTable prints only the
   * rows matching filter.
   */
  public static boolean sendTable(IMSession imSession,String tableID, String emptyIDColumn,TableDescriptor tableDescriptor,TableParams tableParams, String[] colids,String[] sort, String layoutTableName, Properties filter) throws IOException, IMException
  {
    return sendTable(imSession,tableID,emptyIDColumn,tableDescriptor,tableParams,colids,sort,layoutTableName,filter,null,null);
  }

  /**
   * Prints one table block to imSession.out: a "#Columns=" header row, then "#Table=", then the
   * rows for filter. Next come the rows for schedPropB and then schedPropC, when each is non-null,
   * and finally one "#Tableend". All passes reuse tableDescriptor and tableParams and only swap
   * the filters, so they share one column set and sort. B is printed before C even though C comes
   * first in the parameter list.
   */
  public static boolean sendTable(IMSession imSession,String tableID, String emptyIDColumn,TableDescriptor tableDescriptor,TableParams tableParams, String[] colids,String[] sort, String layoutTableName, Properties filter,Properties schedPropC, Properties schedPropB) throws IOException, IMException
  {
    // These calls overwrite any filters, sort and fields a caller such as checkCollision left in
    // tableParams. This is why handlers can use the same TableParams for collision checks and then
    // for the final table.
    tableParams.setFilters(filter);
    tableParams.setSort(sort);
    tableParams.setFields(colids);

    boolean globalRestriction = true;
    boolean dbRestriction = true;
    // The schProcedure layout lifts both the global and the database restriction. Every other
    // layout keeps both.
    if ("schProcedure".equals(layoutTableName)) {
      globalRestriction = false;
      dbRestriction = false;
    }

    DBLayoutDataSource dbl =
      DBLayoutFactory.getDefaultDBLDS(imSession,layoutTableName);

    DBLDSWrapperNatSqlResult sqlResult = new DBLDSWrapperNatSqlResult(tableDescriptor,dbl, 2,false,dbRestriction);
    if (!globalRestriction) sqlResult.ignoreGlobalRestriction();
    tableDescriptor.setResult(sqlResult);




    Table table = new Table(tableDescriptor);
    // The header and the rows use Table's tab-separated format, with columns in the order given to
    // setFields.
    imSession.out.print("#Columns=");
    table.printTabSepFieldsRow(imSession.out);
    imSession.out.println("#Table=");
    table.printTabSepPageContent(imSession.out,true);


    // The second pass reuses the same columns. Its rows go under the same "#Table=" header, with
    // no new column line.
    if (schedPropB != null) {
      tableParams.setFilters(schedPropB);
      sqlResult = new DBLDSWrapperNatSqlResult(tableDescriptor,dbl, 2,false,dbRestriction);
      if (!globalRestriction) sqlResult.ignoreGlobalRestriction();
      tableDescriptor.setResult(sqlResult);
      table =  new Table(tableDescriptor);
      table.printTabSepPageContent(imSession.out,true);
    }

    if (schedPropC != null) {
      tableParams.setFilters(schedPropC);
      // For schOrder the third pass ignores schedPropC. It merges the request context and builds
      // WorklistTableParams from the defaults stored for the scheduler index page, treating the
      // user as admin when regRights contains 'A'. It keeps the same colids and adds
      // m_unscheduledWhereClause, giving worklist rows with STATE below -40. tableDescriptor keeps
      // these WorklistTableParams after the call returns.
      if (!"schOrder".equals(layoutTableName)) {
        sqlResult = new DBLDSWrapperNatSqlResult(tableDescriptor,dbl, 2,false,dbRestriction);
        if (!globalRestriction) sqlResult.ignoreGlobalRestriction();
      }
      else {
        imSession.imRequest.mergeContext();
        WorklistTableParams defTableParams = new WorklistTableParams(imSession, imSession.getProfileUser(), imSession.regRights.indexOf('A') > -1, imSession.isRegisteredViewer());
        defTableParams.setDefaults("/scheduler/index.jsp", imSession);
        Helper.DEBUG("SendTable", "setDefaults: " + defTableParams.getFilters());
        defTableParams.setFields(colids);
        tableDescriptor.setTableParams(defTableParams);
        sqlResult = new DBLDSWrapperNatSqlResult(tableDescriptor,dbl, 2);
        sqlResult.addToWhereClause(
          new QueryPart(m_unscheduledWhereClause));
        if (!globalRestriction) sqlResult.ignoreGlobalRestriction();
      }
      tableDescriptor.setResult(sqlResult);
      table =  new Table(tableDescriptor);
      table.printTabSepPageContent(imSession.out,true);
    }




    // Printed once, after the last pass, to close all passes of the table.
    imSession.out.println("#Tableend");

    return true;
  }


  /**
   * Moves an order to a new slot. It first checks that the order exists and that version matches
   * the stored 0ZVE. It then loads the order through the schOrder layout and writes the start,
   * end, device-procedure, state and a fresh 0ZVE. Finally it validates, saves, logs and informs
   * PACS. Every exit path ends with sendOrderTable for timeFrom and timeTo, so the client always
   * gets a refreshed calendar.
   */
  public static void schedule(
                              IMSession imSession,
                              String id,
                              String version,
                              String devProcId,
                              String startTime,
                              String endTime,
                              boolean wholeDay,
                              boolean allowOverwrite,
                              boolean unscheduleOverwritten,
                              String reason,
                              String timeFrom,
                              String timeTo,
                              boolean ignoreWarns)
    throws IOException,IMException
  {
    String orderTableID = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    String devProcTableID = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
    String emptyIDColumn = "0ZID";
    String devProcEmptyIDColumn = "0ZDP";

    TableDescriptor tableDescriptor = null;

    TableParams tableParams = new TableParams();
    tableParams.setDefaultPage(1);
    tableParams.setDefaultPageSize( -1);

    tableDescriptor = new TableDescriptor();
    tableDescriptor.setTableParams(tableParams);
    tableDescriptor.setTablePackage("mellevex.imtables");
    tableDescriptor.setTableProperties(new TableProperties());
    IMBaseFieldManager fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    tableDescriptor.setFieldManager(fieldManager);

    // Builds a data source for the one order whose 0ZID equals id, joined to the device-procedure
    // table through 0ZDP. It is used only for the pre-checks; the edit itself goes through a
    // separate schOrder layout entry.
    DBLayoutDataSource defaultDBLDS = new DBLayoutDataSource(imSession, null, orderTableID, emptyIDColumn, id);
    defaultDBLDS.addJoinTable(orderTableID, devProcTableID, devProcEmptyIDColumn);

    // A repeat count of zero means no row matched id. The client gets ERROR and the table, and
    // nothing changes.
    if (defaultDBLDS.getRepeatCount(orderTableID) == 0) {
      imSession.out.println("#Result=ERROR");
      imSession.out.println("#Error=No matching order found");

      sendOrderTable(imSession,tableDescriptor,tableParams,timeFrom,timeTo);
      return;
    }
    // A missing state is treated as -80. Only -80 moves to -40; any other state is kept, so
    // scheduling an order already at -40 leaves it at -40. Integer.parseInt runs outside the try
    // block below, so a non-numeric stored state throws out of this method.
    int state = -80;
    String stateStr = defaultDBLDS.getValue(new FieldPointer(orderTableID,"0ZST"));
    if (stateStr != null) {
      state = Integer.parseInt(stateStr);
    }
    int newState = state;
    switch (state) {
      default: break;
      case -80: newState = -40;
    }

    // The client must send the 0ZVE it last read. Every save here writes the current time into
    // 0ZVE, so a client holding an older copy gets NOTCURRENT and a fresh table instead of
    // overwriting the newer change. A null stored version skips this check.
    String currentVersion = defaultDBLDS.getValue(new FieldPointer(orderTableID,"0ZVE"));

    if (currentVersion != null && !currentVersion.equals(version) ) {
      imSession.out.println("#Result=NOTCURRENT");

      sendOrderTable(imSession,tableDescriptor,tableParams,timeFrom,timeTo);
      return;
    }
    String result = "OK";

    boolean validation = true;

    boolean blocked = false;
    // Only the exact value "yes" counts as blocked. Blocked orders are saved and logged but not
    // passed on to PACS.
    String blockedStr = defaultDBLDS.getValue(new FieldPointer(orderTableID,"0ZBL"));
    if (blockedStr != null && blockedStr.equals("yes")) {
      blocked = true;
    }
    boolean noError = true;

    if (validation) {

      try {

        String layoutTableName = "schOrder";

        // The edit uses a fresh schOrder layout source with its own entry loaded from the
        // database, so validation sees the full layout record rather than the two-table join used
        // for the pre-checks.
        DBLayoutDataSource dbl = DBLayoutFactory.getDefaultDBLDS(imSession,layoutTableName);
        DBLDSEntry dblent = new DBLDSEntry(dbl);
        dbl.setEntry(dblent);
        dblent.initFromDB(id);

        // These request properties are set before Validator.doValidation runs, since that call
        // receives imSession. cIgnoreWarns is set only when the caller passed ignoreWarns.
        imSession.imRequest.setProperty("cDisplayType","TextOnly");

        Helper.DEBUG("checkintest","Validation");

        if (ignoreWarns) {
          imSession.imRequest.setProperty("cIgnoreWarns","true");
          Helper.DEBUG("checkintest","with IgnoreWarns");
        }

        DBLDSRecord dblrec = dblent.getRootRecord();

        dblrec.setValue("0ZSS",startTime);
        dblrec.setValue("0ZSE",endTime);
        dblrec.setValue("0ZDP",devProcId);
        dblrec.setValue("0ZST",""+newState);

        // This runs after 0ZDP is set, so the device-procedure children are collected with the
        // newly chosen devProcId in the record.
        dblrec.collectChildrenFromDB(IMEnvBase.getEnv("SCHEDULERDEVPROCTBL"), true);

        dblrec.setValue("0ZVE",Helper.calcDayTimeStr(new GregorianCalendar()));

        // The reason is stored only when the order was already at -40 before this call. When the
        // order started at -80, a reason is not written to 0ZRC.
        if (reason != null && !"".equals(reason) && state == -40) {
          dblrec.setValue("0ZRC",reason);
        }

        // If validation fails, noError becomes false, so no "#Result" line is written and the
        // client gets only the table. On success, 0ZMT is set just before saveToDB so it goes into
        // the same save.
        if (!Validator.doValidation(imSession, layoutTableName, dbl, null, null)) {
          noError = false;
        }
        else {
          setLastModified(dblent, "0ZMT");
          dblent.saveToDB();

          Properties logFields = new Properties();




          // The log action depends on the state read before the change: -80 logs "Schedule" and
          // any other state logs "Reschedule". getOrderNum counts only the "Schedule" rows.
          if (state == -80) {
            logFields.setProperty("0LAC","Schedule");
          }
          else {
            logFields.setProperty("0LAC","Reschedule");
          }

          // makeLogFieldsFromOrder reads the order from the database again after saveToDB, so the
          // log row holds the new start, end and state.
          makeLogFieldsFromOrder(imSession, id, logFields, reason);

          logIntoTable(imSession, logFields);


          Validator.makeLogs(imSession, dbl, layoutTableName);

          if (!blocked) {
            // Passes the new and old state as strings. sendOrderMessageToPacsBasedOnState then
            // chooses, based on SendOrdersToPACS.cfg, between action 1, 2, 3 or no message.
            sendOrderMessageToPacsBasedOnState(""+newState,""+state,id,imSession);
          }

        }
      }
      catch(Throwable e) {
        // Any exception during load, validation or save is reported as ERROR. Newlines in the
        // message become spaces, so the error stays on one reply line.
        Helper.DEBUG("Schedule", "Exception in validation:" + Helper.toString(e));
        noError = false;
        imSession.out.println("#Result=ERROR");
        imSession.out.println("#Error=" + ("" + e).replace('\n', ' '));
      }
    }
    // This is printed only when no error occurred; the error paths have already written their own
    // result lines.
    if (noError) imSession.out.println("#Result=" + result);
    sendOrderTable(imSession,tableDescriptor,tableParams,timeFrom,timeTo);
  }

  /**
   * Returns the orders on deviceID that overlap startDateTime to endDateTime, merged from two
   * queries and sorted by 0ZID. Only orders whose 0ZST passes "-40;-30:" count, and ignoredID,
   * when given, is excluded through a "!" filter. The queries write their filters into the shared
   * tableParams and replace the field manager of tableDescriptor, so a caller must set these again
   * before reusing them, as sendTable does for filters, sort and fields.
   */
  public static IMMergeResult checkCollision(
                                       IMSession imSession,
                                       String deviceID,
                                       String ignoredID,
                                       TableDescriptor tableDescriptor,
                                       TableParams tableParams,
                                       String orderTableID,
                                       String startDateTime,
                                       String endDateTime)
    throws IMException
  {

    SQLResult[] sqlResults = new SQLResult[2];

    String[] colids = {"0ZID", "0ZPI","0ZBL","0ZST"};
    String layoutTableName = "schOrder";

      // Collision1
      // just before
      Properties sched1 = new Properties();
      String schedQuery1 ="("+startDateTime;
      schedQuery1 += "-";

      // move back to the exclusive endTime !
      endDateTime = addToDateTime(endDateTime,-1);

      schedQuery1 +=""+endDateTime+")()()";
      sched1.setProperty("0ZSS",schedQuery1);
      // collison only in scheduled or ongoing SDY
      String schedQueryFinishState = "-40;-30:";
      sched1.setProperty("0ZST",schedQueryFinishState);
      if (deviceID != null) sched1.setProperty("0EDI",deviceID);
      if (ignoredID != null) sched1.setProperty("0ZID","!"+ignoredID);

      tableParams.setFilters(sched1);
      tableParams.setFields(colids);

      DBLayoutDataSource dbl =
          new DBLayoutDataSource(imSession,null, IMEnvBase.getEnv("SCHEDULERORDERTBL"),"0ZID",null);

      dbl.addJoinTable(orderTableID,
                       IMEnvBase.getEnv("SCHEDULERDEVPROCTBL"),
                       "0ZDP");
      dbl.addJoinTable(IMEnvBase.getEnv("SCHEDULERDEVPROCTBL"),
                       IMEnvBase.getEnv("SCHEDULERDEVICETBL"),
                       "0EDI");
      sqlResults[0] = new DBLDSWrapperNatSqlResult(tableDescriptor,dbl, 2, false,true);
      tableDescriptor.setResult(sqlResults[0]);
      // next() is called here while tableParams still holds the sched1 filters, so the first query
      // reads under them. reset() rewinds it when a row came back.
      if (sqlResults[0].next()) sqlResults[0].reset();


      Properties sched2 = new Properties();
      // The second query selects orders whose 0ZSS is up to startDateTime and whose 0ZSE is at
      // least one second later. The first query covers orders starting inside the interval, and
      // this one covers those starting before it and still running. An order ending exactly at
      // startDateTime is left out.
      schedQuery1 ="("+"-";
      schedQuery1 +=startDateTime;
      schedQuery1 +=")()()";
      sched2.setProperty("0ZSS",schedQuery1);

      // startDateTime is reassigned here and is used afterwards only as the lower bound of the
      // 0ZSE range.
      startDateTime = addToDateTime(startDateTime,1);
      schedQuery1 ="("+startDateTime;
      schedQuery1 +="-";
      schedQuery1 +=")()()";
      sched2.setProperty("0ZSE",schedQuery1);

      // collison only in scheduled or ongoing SDY
      schedQueryFinishState = "-40;-30:";
      sched2.setProperty("0ZST",schedQueryFinishState);
      if (deviceID != null) sched2.setProperty("0EDI",deviceID);
      if (ignoredID != null) sched2.setProperty("0ZID","!"+ignoredID);

      tableParams.setFilters(sched2);
      sqlResults[1] = new DBLDSWrapperNatSqlResult(tableDescriptor,dbl, 2, false, true);

    // The schOrder field manager is pointed at orderTableID and placed in tableDescriptor,
    // replacing whatever the caller had set.
    IMBaseFieldManager fieldManager = DBLayoutFactory.getDefaultFieldManager(imSession,layoutTableName);
    fieldManager.setTableName(orderTableID);
    tableDescriptor.setFieldManager(fieldManager);

    String[] sort = {"0ZID"};

    // The merge result reads both SQL results. Sorting by 0ZID orders the rows by order id.
    return new IMMergeResult(
      sqlResults,
      tableDescriptor.getFieldManager(),
      tableParams,
      sort
    );
  }

  /**
   * This short form passes no reason and ignores warnings. makeNewBlock uses it to clear orders
   * that a new block overwrites.
   */
  public static boolean unScheduleOrder(IMSession imSession,
      DBLayoutDataSource defaultDBLDS, String orderTableID, String idColValue) {
    return unScheduleOrder(imSession, defaultDBLDS, orderTableID, idColValue, null, true);
  }

  /**
   * Clears an order's slot through the schOrder layout. A state of -35 stays -35 and gets "_" in
   * 0ZSS and 0ZSE; any other state becomes -80. Both cases set 0ZDP to "NULL" and 0ZVE to the
   * current time. After validation it saves, logs "Unschedule" and calls
   * sendOrderMessageToPacsBasedOnState with the new and old state. It returns false on a
   * validation failure or an exception; exceptions are logged, not rethrown, and nothing is
   * printed to the client.
   */
  public static boolean unScheduleOrder(IMSession imSession,
      DBLayoutDataSource defaultDBLDS, String orderTableID, String idColValue, String reason, boolean ignoreWarns) {
    boolean ret = true;

    GregorianCalendar now = new GregorianCalendar();
    // The old state comes from the caller's data source and is read before the fresh entry is
    // loaded. It is then passed on as the previous state for the PACS decision.
    String stateStr = defaultDBLDS.getValue(new FieldPointer(orderTableID, "0ZST"));
    String distStateStr = "-80";
    try {
      String layoutTableName = "schOrder";

      DBLayoutDataSource dbl = DBLayoutFactory.getDefaultDBLDS(imSession, layoutTableName);
      DBLDSEntry dblent = new DBLDSEntry(dbl);
      dbl.setEntry(dblent);
      dblent.initFromDB(idColValue);

      imSession.imRequest.setProperty("cDisplayType", "TextOnly");

      if (ignoreWarns) {
        imSession.imRequest.setProperty("cIgnoreWarns", "true");
      }

      DBLDSRecord dblrec = dblent.getRootRecord();

      if ("-35".equals(stateStr)) {
        distStateStr = "-35";
        dblrec.setValue("0ZST", distStateStr);
        // makeLogFieldsFromOrder skips "_" when copying 0ZSS and 0ZSE, so unscheduling a -35 order
        // logs no start or end.
        dblrec.setValue("0ZSS", "_");
        dblrec.setValue("0ZSE", "_");
      }
      else {
        dblrec.setValue("0ZST", distStateStr);
      }
      dblrec.setValue("0ZVE", Helper.calcDayTimeStr(now));
      dblrec.setValue("0ZDP", "NULL");
      if (reason != null && !"".equals(reason)) {
        dblrec.setValue("0ZRC", reason);
      }

      if (!Validator.doValidation(imSession, layoutTableName, dbl, null, null)) {
        ret = false;
      }
      else {
        setLastModified(dblent, "0ZMT");
        dblent.saveToDB();

        Properties logFields = new Properties();

        logFields.setProperty("0LAC","Unschedule");

        makeLogFieldsFromOrder(imSession, idColValue, logFields, reason);

        logIntoTable(imSession, logFields);



        Validator.makeLogs(imSession, dbl, layoutTableName);

        sendOrderMessageToPacsBasedOnState(distStateStr, stateStr, idColValue, imSession);
      }
    }
    catch (Throwable e) {
      Helper.DEBUG("UnSchedule", "Exception in validation:" + Helper.toString(e));
      ret = false;
    }

    return ret;
  }

  /**
   * Handles an unschedule request. It runs the same existence and version checks as schedule.
   * Orders with 0ZBL "yes" are deleted with a "Delete" log row, and all other orders go through
   * unScheduleOrder. Every path ends with sendOrderTable.
   */
  public static void unSchedule(IMSession imSession,
                                String id,
                                String version,
                                String reason,
                                String timeFrom,
                                String timeTo,
                                boolean ignoreWarns)
    throws IOException, IMException {
    
    String orderTableID = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    String emptyIDColumn = "0ZID";

    TableDescriptor tableDescriptor = null;

    TableParams tableParams = new TableParams();
    tableParams.setDefaultPage(1);
    tableParams.setDefaultPageSize( -1);

    tableDescriptor = new TableDescriptor();
    tableDescriptor.setTableParams(tableParams);
    tableDescriptor.setTablePackage("mellevex.imtables");
    tableDescriptor.setTableProperties(new TableProperties());
    IMBaseFieldManager fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    tableDescriptor.setFieldManager(fieldManager);

    DBLayoutDataSource defaultDBLDS = new DBLayoutDataSource(imSession,null, orderTableID,emptyIDColumn,id);

    if (defaultDBLDS.getRepeatCount(orderTableID) == 0) {
      imSession.out.println("#Result=ERROR");
      imSession.out.println("#Error=No matching order found");

      sendOrderTable(imSession, tableDescriptor, tableParams, timeFrom, timeTo);
      return;
    }

    String currentVersion = defaultDBLDS.getValue(new FieldPointer(orderTableID,"0ZVE"));

    if (currentVersion != null && !currentVersion.equals(version)) {
      imSession.out.println("#Result=NOTCURRENT");

      sendOrderTable(imSession, tableDescriptor, tableParams, timeFrom, timeTo);
      return;
    }
    boolean ret = true;
    boolean blocked = false;
    String blockedStr = defaultDBLDS.getValue(new FieldPointer(orderTableID,"0ZBL"));
    if (blockedStr != null && blockedStr.equals("yes")) {
      blocked = true;
    }

    // The log fields are gathered from the stored order and written before deleteRecord runs.
    if (blocked) {
      Properties logFields = new Properties();

      logFields.setProperty("0LAC","Delete");
      logFields.setProperty("0LIN","Block deleted");

      makeLogFieldsFromOrder(imSession, id, logFields);

      logIntoTable(imSession, logFields);

      defaultDBLDS.deleteRecord(orderTableID, Arrays.asList(new String[] { id }));
    }
    else {
      ret = unScheduleOrder(imSession, defaultDBLDS, orderTableID, id, reason, ignoreWarns);
    }

    // The blocked branch leaves ret true, so it always reports OK. The unschedule branch reports
    // OK only when unScheduleOrder succeeded and otherwise writes no result line.
    if (ret == true) imSession.out.println("#Result=OK");
    sendOrderTable(imSession, tableDescriptor, tableParams, timeFrom, timeTo);
  }


  /**
   * Deletes every block of request parameter groupID whose 0ZSS lies between deleteFrom and
   * deleteTo. Each match is logged as "Block deleted by Group" before it is deleted, then the
   * client gets OK and the refreshed table for timeFrom and timeTo. A missing or empty groupID is
   * reported as an error, and nothing is deleted.
   */
  public static void deleteBlocks(IMSession imSession) throws IOException,IMException {
    String timeFrom = imSession.request.getParameter("timeFrom");
    String timeTo   = imSession.request.getParameter("timeTo");

    String orderTableID = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    String emptyIDColumn = "0ZID";

    TableDescriptor tableDescriptor = null;

    TableParams tableParams = new TableParams();
    tableParams.setDefaultPage(1);
    tableParams.setDefaultPageSize( -1);

    tableDescriptor = new TableDescriptor();
    tableDescriptor.setTableParams(tableParams);
    tableDescriptor.setTablePackage("mellevex.imtables");
    tableDescriptor.setTableProperties(new TableProperties());
    IMBaseFieldManager fieldManager = DBLayoutFactory.getDefaultFieldManager(imSession,"schOrder");
    fieldManager.setTableName(orderTableID);
    tableDescriptor.setFieldManager(fieldManager);

    String groupID = imSession.request.getParameter("groupID");
    if (groupID == null || "".equals(groupID)) {
      imSession.out.println("#Result=Error");
      imSession.out.println("#Error=groupID not found in deleteblocks");

      sendOrderTable(imSession,tableDescriptor,tableParams,timeFrom,timeTo);
      return;
    }

    String deleteFrom = imSession.request.getParameter("deleteFrom");
    String deleteTo = imSession.request.getParameter("deleteTo");

    // Builds the 0ZSS range text; for example, deleteFrom "100000" and deleteTo "120000" give
    // "(100000-120000)()()". A missing bound leaves its side empty.
    String schQuery = "(";
    if (deleteFrom != null) {
      schQuery += deleteFrom;
    }
    schQuery += "-";
    if (deleteTo != null) {
      schQuery += deleteTo;
    }
    schQuery += ")()()";

    Helper.DEBUG("deleteblocks.jsp", "Query:" + schQuery);
    Properties schedPropA = new Properties();
    schedPropA.setProperty("0ZSS", schQuery);

    // The group id is given as a range with equal ends, which limits the match to that one 0ZGR
    // value. 0ZBL "yes" limits it to blocks. createBlock writes one shared timestamp into 0ZGR for
    // all blocks of one call.
    schQuery = "("+groupID+"-"+groupID+")()()";
    Helper.DEBUG("deleteblocks.jsp", "GroupQuery:" + schQuery);
    schedPropA.setProperty("0ZGR", schQuery);
    schedPropA.setProperty("0ZBL", "yes");

    String[] colids = { "0ZID" };
    tableParams.setFilters(schedPropA);
    tableParams.setFields(colids);

    // SQLResult reads the filters through tableDescriptor, which holds tableParams, and returns
    // only column 0ZID.
    SQLResult sqlResults = new SQLResult(tableDescriptor);
    DBLayoutDataSource defaultDBLDS = new DBLayoutDataSource(imSession,null, orderTableID,emptyIDColumn, null);
    // Rows with an empty 0ZID are skipped. A single order-table data source is reused for every
    // deletion.
    while(sqlResults.next()) {
      String delID = sqlResults.getValue("0ZID", "");
      if (!"".equals(delID)) {
        Properties logFields = new Properties();
        logFields.setProperty("0LAC","Delete");
        logFields.setProperty("0LIN","Block deleted by Group");

        makeLogFieldsFromOrder(imSession, delID, logFields);

        logIntoTable(imSession, logFields);

        defaultDBLDS.deleteRecord(orderTableID, Arrays.asList(new String[] { delID }));

      }
    }

    imSession.out.println("#Result=OK");

    sendOrderTable(imSession,tableDescriptor,tableParams,timeFrom,timeTo);
  }

  /**
   * Combines two occupancy results and keeps the more severe of "OK", "OCCUPIED" and
   * "HEAVILYOCCUPIED". pStr1 wins when it is HEAVILYOCCUPIED, or when it is OCCUPIED and pStr2 is
   * OK; otherwise pStr2 is returned. So ("OCCUPIED","OK") gives OCCUPIED and
   * ("OK","HEAVILYOCCUPIED") gives HEAVILYOCCUPIED. Any other pStr1 gives pStr2, and a null pStr1
   * throws.
   */
  public static String concatenate(String pStr1, String pStr2) {
    if (pStr1.equals("HEAVILYOCCUPIED") ||
        (pStr1.equals("OCCUPIED") && pStr2.equals("OK"))) {
      return(pStr1);
    }
    else {
      return(pStr2);
    }
  }

  /**
   * Creates blocks on the given device-procedures, either once or repeatedly. It prints the
   * combined makeNewBlock result as "#Result=" and then sends the calendar. All blocks from one
   * call share a groupID taken from the current time, which deleteBlocks uses to remove the whole
   * series. fromDateRecurr and toDateRecurr are read as yyyymmdd in their first eight characters,
   * and both ends of the range are included.
   */
  public static void createBlock(
                                 IMSession imSession,
                                 String[] devProcIds,
                                 String timeMode,
                                 String blockStart,
                                 String blockEnd,
                                 String fromDateRecurr,
                                 String toDateRecurr,
                                 boolean allowOverwrite,
                                 boolean unscheduleOverwritten,
                                 String blockNote,
                                 String timeFrom,
                                 String timeTo)
    throws IOException,IMException {

    TableDescriptor tableDescriptor = null;

    TableParams tableParams = new TableParams();
    tableParams.setDefaultPage(1);
    tableParams.setDefaultPageSize( -1);

    tableDescriptor = new TableDescriptor();
    tableDescriptor.setTableParams(tableParams);
    tableDescriptor.setTablePackage("mellevex.imtables");
    tableDescriptor.setTableProperties(new TableProperties());
    IMBaseFieldManager fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    tableDescriptor.setFieldManager(fieldManager);

    // Start and End distances for recurrences of
    int distStart, distEnd;

    String groupID = Helper.calcDayTimeStr(new GregorianCalendar());

    // In "once" mode, blockStart and blockEnd are used exactly as given.
    if (timeMode.equals("once")) {
      // Once
      String resultOnce = makeNewBlock(imSession, tableDescriptor, tableParams, devProcIds, blockStart,
                                       blockEnd, allowOverwrite, unscheduleOverwritten, blockNote, groupID);
      imSession.out.println("#Result=" + resultOnce);
    }
    else if (timeMode.equals("daily")) {
      // daily recurrence
      String resultDaily = "OK";
      // The month is reduced by one because GregorianCalendar counts months from zero.
      int startYear = Integer.parseInt(fromDateRecurr.substring(0, 4));
      int startMonth = Integer.parseInt(fromDateRecurr.substring(4, 6)) - 1;
      int startDay = Integer.parseInt(fromDateRecurr.substring(6, 8));
      GregorianCalendar startDate = new GregorianCalendar(startYear, startMonth, startDay);
      int endYear = Integer.parseInt(toDateRecurr.substring(0, 4));
      int endMonth = Integer.parseInt(toDateRecurr.substring(4, 6)) - 1;
      int endDay = Integer.parseInt(toDateRecurr.substring(6, 8));
      GregorianCalendar endDate = new GregorianCalendar(endYear, endMonth, endDay);

      // In the daily loop, every day from the start to the end date gets a block. Characters 9 to
      // 14 of blockStart and blockEnd hold the time after an eight-character day and a separator,
      // and their day part is ignored. If the end time is not after the start time, the block ends
      // on the next day: start 220000 and end 060000 on day D run from D_220000 to (D+1)_060000,
      // and equal times give a full day.
      while (!startDate.after(endDate)) {
        String nextBlockStart = blockStart.substring(9, 15);
        String nextBlockEnd = blockEnd.substring(9, 15);

        int nextStart = Integer.parseInt(nextBlockStart);
        int nextEnd = Integer.parseInt(nextBlockEnd);

        String startDateStr = Helper.calcDayStr(startDate);
        nextBlockStart = startDateStr + "_" + nextBlockStart;

        if (nextEnd > nextStart) {
          nextBlockEnd = startDateStr + "_" + nextBlockEnd;
        }

        // The loop date advances here, between the two end-time cases. The overnight case takes
        // the next day's string from it, and the loop moves on one day per pass.
        startDate.add(GregorianCalendar.DATE, 1);

        if (nextEnd <= nextStart) {
          String nextdate = Helper.calcDayStr(startDate);
          nextBlockEnd = nextdate + "_" + nextBlockEnd;
        }

        // Each day's result is folded in with concatenate, so a single HEAVILYOCCUPIED day makes
        // the whole reply HEAVILYOCCUPIED.
        resultDaily = concatenate(makeNewBlock(imSession, tableDescriptor, tableParams, devProcIds,
                                               nextBlockStart, nextBlockEnd, allowOverwrite,
                                               unscheduleOverwritten, blockNote, groupID), resultDaily);
      }
      imSession.out.println("#Result=" + resultDaily);
    }
    else if (timeMode.equals("weekly") || timeMode.equals("biweekly")) {
      String resultWeekly = "OK";
      int startYear = Integer.parseInt(fromDateRecurr.substring(0, 4));
      int startMonth = Integer.parseInt(fromDateRecurr.substring(4, 6)) - 1;
      int startDay = Integer.parseInt(fromDateRecurr.substring(6, 8));
      GregorianCalendar startDate = new GregorianCalendar(startYear, startMonth, startDay);
      int endYear = Integer.parseInt(toDateRecurr.substring(0, 4));
      int endMonth = Integer.parseInt(toDateRecurr.substring(4, 6)) - 1;
      int endDay = Integer.parseInt(toDateRecurr.substring(6, 8));
      GregorianCalendar endDate = new GregorianCalendar(endYear, endMonth, endDay);
      // In the weekly loop, characters 6 and 7 of blockStart and blockEnd are read as day offsets
      // from the loop date. With offsets 2 and 3 and loop date D, the block runs from D+2 to D+3
      // using the time parts of both strings. The date then moves on by 7-3 = 4, so the next pass
      // starts at D+7; biweekly moves by 14-3 = 11 to reach D+14.
      while (!startDate.after(endDate)) {

        // change the starting date to the following occurance
        distStart = Integer.parseInt(blockStart.substring(6, 8));
        distEnd = Integer.parseInt(blockEnd.substring(6, 8));

        String NextBlockStart = blockStart.substring(9, 15);
        String NextBlockEnd = blockEnd.substring(9, 15);

        startDate.add(GregorianCalendar.DATE, distStart);

        String start = Helper.calcDayStr(startDate);
        NextBlockStart = start + "_" + NextBlockStart;

        startDate.add(GregorianCalendar.DATE, distEnd - distStart);
        NextBlockEnd = Helper.calcDayStr(startDate) + "_" + NextBlockEnd;

        // A block is created only when its end day still lies within toDateRecurr, so an
        // occurrence that would end after the range is skipped.
        if (!startDate.after(endDate)) {
          resultWeekly = concatenate(makeNewBlock(imSession, tableDescriptor, tableParams, devProcIds, NextBlockStart, NextBlockEnd,
                                                        allowOverwrite, unscheduleOverwritten, blockNote, groupID), resultWeekly);
        }
        if (timeMode.equals("weekly")) {
          startDate.add(GregorianCalendar.DATE,7 - distEnd);
        } else {
          startDate.add(GregorianCalendar.DATE,14 - distEnd);
        }
        //now go back to week day, not to occurance day
      }
      imSession.out.println("#Result=" + resultWeekly);
    }
    else {
      // Any other mode is reported as an error, and no blocks are created. The table is still
      // sent.
      imSession.out.println("#Result=Error");
      imSession.out.println("#Error=Illegal mode:" + timeMode + " (legal modes are 'once', 'daily', 'weekly', 'biweekly')");
    }

    sendOrderTable(imSession, tableDescriptor, tableParams, timeFrom, timeTo);
  }

  /**
   * Adds one cell for applyFormData. The key is a new array of table, row id and colid, and the
   * value pairs an empty string with val. Java arrays hash by identity, so each call adds a
   * separate entry even when the same colid was set before.
   */
  public static void setColumn(Map<String[], String[]> hash, String tableID, String rowid, String colid, String val) {
    hash.put(new String[] { tableID, rowid, colid }, new String[] { "", val });
  }

  /**
   * Creates one block per id in devProcIds and returns "OK", "OCCUPIED" or "HEAVILYOCCUPIED". Any
   * overlapping non-block order raises the result to at least OCCUPIED. A state of -30 or higher
   * gives HEAVILYOCCUPIED and prevents the block. Lower states prevent it unless allowOverwrite is
   * set; with allowOverwrite the block is made, and the order is unscheduled only when
   * unscheduleOverwritten is also set. Overlapping blocks never prevent a new block. The result
   * carries over between ids.
   */
  public static String makeNewBlock(
                                 IMSession imSession,
                                 TableDescriptor tableDescriptor,
                                 TableParams tableParams,
                                 String[] devProcIds,
                                 String blockStart,
                                 String blockEnd,
                                 boolean allowOverwrite,
                                 boolean unscheduleOverwritten,
                                 String blockNote,
                                 String groupID)
    throws IOException,IMException {
    String orderTableID = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    String emptyIDColumn = "0ZID";
    String devProcTableID = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
    String devProcEmptyIDColumn = "0EID";
    String retVal ="OK";

    for (int i = 0; i < devProcIds.length; i++) {
      String devProcId = devProcIds[i];
      // The device-procedure row is looked up by 0EID. Its 0EDI gives the device to check for
      // collisions, and its 0EPI becomes the block's 0ZRI.
      DBLayoutDataSource defaultDBLDS = new DBLayoutDataSource(imSession,null, devProcTableID, devProcEmptyIDColumn, devProcId);

      String deviceID = defaultDBLDS.getValue("0EDI");
      String procedureID = defaultDBLDS.getValue("0EPI");
      // checkCollision writes its own filters and fields into tableParams. sendTable replaces them
      // again before createBlock prints the final table.
      IMMergeResult collisions = checkCollision(imSession, deviceID, null, tableDescriptor, tableParams, orderTableID, blockStart, blockEnd);
      boolean okschedule = true;
      // continue moves only to the next collision, so every overlap is still examined. Later
      // collisions can still raise the result or trigger an unschedule after okschedule has become
      // false.
      if (collisions.getRowNum() != 0) {
        while (collisions.next()) {
          boolean isBlock = false;
          String isBlockStr = collisions.getValue("0ZBL", "");
          if (isBlockStr != null && isBlockStr.equals("yes")) {
            isBlock = true;
          }
          if (!isBlock) {
            if (retVal.equals("OK")) {
              retVal = "OCCUPIED";
            }
            // The collision query returns only states that pass the "-40;-30:" filter. parseInt
            // still throws if 0ZST comes back null or non-numeric.
            int state = Integer.parseInt(collisions.getValue("0ZST"));
            if (state >= -30) {
              retVal = "HEAVILYOCCUPIED";
              okschedule = false;
              continue;
            }
            else if (!allowOverwrite) {
              okschedule = false;
              continue;
            }
            else if (unscheduleOverwritten) {
              String collisionID = collisions.getValue("0ZID");
              if (collisionID != null) {
                DBLayoutDataSource defaultDBLDStmp = new DBLayoutDataSource(imSession,null, orderTableID, emptyIDColumn, collisionID);
                unScheduleOrder(imSession, defaultDBLDStmp, orderTableID, collisionID);
              }
            }
          }
        }
      }
      // The new block is a fresh record with state -40, 0ZBL "yes", the shared groupID in 0ZGR and
      // the note in 0ZNO. 0ZVE and 0ZMT both get the current time.
      if (okschedule) {
        DBLayoutDataSource dbl = new DBLayoutDataSource(imSession,null, orderTableID,emptyIDColumn,null);
        DBLDSEntry dblent = new DBLDSEntry(dbl);
        dbl.setEntry(dblent);

        DBLDSRecord dblrec = dblent.addRecord(dbl.getTable(), null);

        dblrec.setValue("0ZSS", blockStart);
        dblrec.setValue("0ZSE", blockEnd);
        dblrec.setValue("0ZST", "-40");
        dblrec.setValue("0ZDP", devProcId);
        dblrec.setValue("0ZRI", procedureID);
        dblrec.setValue("0ZBL", "yes");
        dblrec.setValue("0ZVE", Helper.calcDayTimeStr(new GregorianCalendar()));
        dblrec.setValue("0ZNO", blockNote);
        dblrec.setValue("0ZGR", groupID);
        try {
          setLastModified(dblent, "0ZMT");
          dblent.saveToDB();
        }
        catch(Throwable e){
          throw new RuntimeException(Helper.throwable2String(e));
        }
        // The new row id is read from m_rowID after saveToDB. If it is null, a log row is still
        // written, but without any order fields.
        String idColValue = dblrec.m_rowID.get(0);

        Properties logFields = new Properties();

        logFields.setProperty("0LAC","Create");
        logFields.setProperty("0LIN","Block created");
        if (idColValue != null) {
          makeLogFieldsFromOrder(imSession, idColValue, logFields);
        }
        else {
          Helper.DEBUG("CreateNewBlock","getIDFieldVal=null!!!");
        }
        logIntoTable(imSession, logFields);
      }
    }

    return(retVal);
  }

  /**
   * logEvent
   */
  public static void makeLogFieldsFromOrder(
    IMSession imSession,
    String idColValue,
    Properties logFields
  ) {
    // Passes no data source, reason or state, so the full overload loads the order itself and
    // takes the reason and state from the stored record.
    makeLogFieldsFromOrder(imSession, idColValue, logFields, null, null, null);
  }

  /**
   * In this overload the argument order is reason then state. Both go to the full overload
   * unchanged, with no data source.
   */
  public static void makeLogFieldsFromOrder(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    String reason,
    String state
  ) {
    // orderChangeState uses this overload with a null reason and the incoming state, so the logged
    // 0LST is the new value rather than the stored one.
    makeLogFieldsFromOrder(imSession, idColValue, logFields, null, reason, state);
  }

  public static void makeLogFieldsFromOrder(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl
  ) {
    // Everything is read from the caller's data source instead of a freshly joined one.
    makeLogFieldsFromOrder(imSession, idColValue, logFields, dbl, null, null);
  }

  public static void makeLogFieldsFromOrder(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    String reason
  ) {
    // The reason is given here, and the state comes from the stored order. A null reason falls
    // back to the column chosen by the action in 0LAC.
    makeLogFieldsFromOrder(imSession, idColValue, logFields, null, reason, null);
  }

  public static void makeLogFieldsFromOrder(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl,
    String reason,
    String state
  ) {
    // Fills logFields for one order. With a null dbl, it builds a source for the order joined to
    // device-procedure by 0ZDP and to device by 0EDI; otherwise it reads from dbl. It copies
    // start, end, state, reason, 0ZAN and 0ZYT, then calls the patient, procedure, facility and
    // device helpers. Values already present in 0LLA, 0LSD or a helper's checked keys are kept.
    String orderTableName = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    String devProcTableName = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
    String deviceTableName = IMEnvBase.getEnv("SCHEDULERDEVICETBL");
    DBLayoutDataSource defaultDBLDS;
    if (dbl == null) {
      defaultDBLDS = new DBLayoutDataSource(imSession, null, orderTableName,"0ZID", idColValue);
      defaultDBLDS.addJoinTable(orderTableName, devProcTableName,"0ZDP");
      defaultDBLDS.addJoinTable(devProcTableName, deviceTableName,"0EDI");
    }
    else {
      defaultDBLDS = dbl;
    }

    if (idColValue != null)
      logFields.setProperty("0LOI", idColValue);

    // "_" marks a cleared slot (see unScheduleOrder) and is not copied into the log.
    String prop = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZSS"));
    if (prop != null && !"_".equals(prop))
      logFields.setProperty("0LSS", prop);

    prop = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZSE"));
    if (prop != null && !"_".equals(prop))
      logFields.setProperty("0LSE", prop);

    // An explicit state wins over the stored one. This matters in orderChangeState, which logs
    // before it updates the row.
    if (state != null) {
      logFields.setProperty("0LST", state);
    }
    else {
      prop = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZST"));
      if (prop != null)
        logFields.setProperty("0LST", prop);
    }

    // Without an explicit reason, the source column depends on the action in 0LAC: "Cancel" reads
    // 0ZRF, "Create" reads 0ZRO, "PassWarning" reads nothing, and every other action reads 0ZRC.
    if (reason == null) {
      if ("Cancel".equals(logFields.getProperty("0LAC"))) {
        reason = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZRF"));
      }
      else if ("Create".equals(logFields.getProperty("0LAC"))) {
        reason = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZRO"));
      }
      else if (!"PassWarning".equals(logFields.getProperty("0LAC"))){
        reason = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZRC"));
      }
    }
    if (reason != null) {
      logFields.setProperty("0LRE", reason);
    }
    
    // 0LLA is filled from 0ZAN only when the caller has not already set it.
    prop = logFields.getProperty("0LLA");
    if (prop == null) {
      prop = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZAN"));
      if (prop != null)
        logFields.setProperty("0LLA", prop);
    }
    

    // The helpers receive the caller's dbl, which may be null, not defaultDBLDS. With null, each
    // helper builds its own source keyed by the id passed here.
    String patientID = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZPI"));
    if (patientID != null) {
      makeLogFieldsFromPatient(imSession, patientID, logFields, dbl);
    }

    String devProcID = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZDP"));
    if (devProcID != null) {
      logFields.setProperty("0LDP", devProcID);
    }

    String procedureID = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZRI"));
    if (procedureID != null) {
      makeLogFieldsFromProcedure(imSession, procedureID, logFields, dbl);
    }

    // Facility and device are looked up only when the order has a 0ZDP, since the device columns
    // are reached through that join. The device helper then adds facility fields again from the
    // device's own 0DFA.
    if (devProcID != null) {
      String facilityID = defaultDBLDS.getValue(new FieldPointer(deviceTableName,"0DFA"));
      if (facilityID != null) {
        makeLogFieldsFromFacility(imSession, facilityID, logFields, dbl);
      }

      String deviceID = defaultDBLDS.getValue(new FieldPointer(devProcTableName,"0EDI"));
      if (deviceID != null) {
        makeLogFieldsFromDevice(imSession, deviceID, logFields, dbl);
      }
    }
    
    prop = logFields.getProperty("0LSD");
    if (prop == null) {
      prop = defaultDBLDS.getValue(new FieldPointer(orderTableName,"0ZYT"));
      if (prop != null)
        logFields.setProperty("0LSD", prop);
    }
    
    // 0LTA is set last so it overrides the values written by the helpers above, since each of them
    // sets its own 0LTA.
    logFields.setProperty("0LTA","Order");    
  }

  public static void makeLogFieldsFromPatient(
    IMSession imSession,
    String idColValue,
    Properties logFields
  ) {
    makeLogFieldsFromPatient(imSession, idColValue, logFields, null);
  }

  /**
   * Adds 0LPI from the id, and 0LLP and 0LPD from the patient's 0NAM and 0UPI when the caller has
   * not set them. Without dbl it loads the patient keyed by 0PAI; with dbl it reads the patient
   * table columns from that source. It sets 0LTA to "Patient".
   */
  public static void makeLogFieldsFromPatient(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl
  ) {
    String patientTableName = IMEnvBase.getEnv("SCHEDULERPATIENTTBL");
    DBLayoutDataSource defaultDBLDS;
    if (dbl == null) {
      defaultDBLDS = new DBLayoutDataSource(imSession, null, patientTableName, "0PAI", idColValue);
    }
    else {
      defaultDBLDS = dbl;
    }

    logFields.setProperty("0LTA","Patient");
    if (idColValue != null)
      logFields.setProperty("0LPI", idColValue);

    String prop = logFields.getProperty("0LLP");
    if (prop == null) {
      prop = defaultDBLDS.getValue(new FieldPointer(patientTableName,"0NAM"));
      if (prop != null)
        logFields.setProperty("0LLP", prop);
    }
    
    prop = logFields.getProperty("0LPD");
    if (prop == null) {
      prop = defaultDBLDS.getValue(new FieldPointer(patientTableName,"0UPI"));
      if (prop != null)
        logFields.setProperty("0LPD", prop);
    }    

  }

  public static void makeLogFieldsFromFacility(
    IMSession imSession,
    String idColValue,
    Properties logFields
  ) {
    makeLogFieldsFromFacility(imSession, idColValue, logFields, null);
  }

  /**
   * Records only the facility id and sets 0LTA; no facility columns are looked up.
   */
  public static void makeLogFieldsFromFacility(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl
  ) {
    logFields.setProperty("0LTA","Facility");
    if (idColValue != null)
      logFields.setProperty("0LFA", idColValue);
  }

  public static void makeLogFieldsFromProcedure(
    IMSession imSession,
    String idColValue,
    Properties logFields
  ) {
    makeLogFieldsFromProcedure(imSession, idColValue, logFields, null);
  }

  /**
   * Adds 0LEI from the id and, when not already present, fills 0LMO, 0LBP and 0LDS from the
   * procedure's 0HTY, 0HBP and 0HNA. Without dbl, the procedure is loaded by 0HID. It sets 0LTA to
   * "Procedure".
   */
  public static void makeLogFieldsFromProcedure(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl
  ) {
    String procedureTableName = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
    DBLayoutDataSource defaultDBLDS;
    if (dbl == null) {
      defaultDBLDS = new DBLayoutDataSource(imSession, null, procedureTableName, "0HID", idColValue);
    }
    else {
      defaultDBLDS = dbl;
    }

    logFields.setProperty("0LTA","Procedure");
    if (idColValue != null)
      logFields.setProperty("0LEI", idColValue);

    String prop = logFields.getProperty("0LMO");
    if (prop == null) {
      prop = defaultDBLDS.getValue(new FieldPointer(procedureTableName,"0HTY"));
      if (prop != null)
        logFields.setProperty("0LMO", prop);
    }
    
    prop = logFields.getProperty("0LBP");
    if (prop == null) {
      prop = defaultDBLDS.getValue(new FieldPointer(procedureTableName,"0HBP"));
      if (prop != null)
        logFields.setProperty("0LBP", prop);
    }

    prop = logFields.getProperty("0LDS");
    if (prop == null) {
      prop = defaultDBLDS.getValue(new FieldPointer(procedureTableName,"0HNA"));
      if (prop != null)
        logFields.setProperty("0LDS", prop);
    }

  }

  public static void makeLogFieldsFromInsurer(
    IMSession imSession,
    String idColValue,
    Properties logFields
  ) {
    makeLogFieldsFromInsurer(imSession, idColValue, logFields, null);
  }

  /**
   * Like the facility helper, this records only the id, here in 0LII, and sets 0LTA.
   */
  public static void makeLogFieldsFromInsurer(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl
  ) {
    logFields.setProperty("0LTA","Insurance Provider");
    if (idColValue != null)
      logFields.setProperty("0LII", idColValue);
  }

  public static void makeLogFieldsFromICD9(
    IMSession imSession,
    String idColValue,
    Properties logFields
  ) {
    makeLogFieldsFromICD9(imSession, idColValue, logFields, null);
  }

  /**
   * Records only the id in 0L9I and sets 0LTA.
   */
  public static void makeLogFieldsFromICD9(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl
  ) {
    logFields.setProperty("0LTA","ICD9 Code");
    if (idColValue != null)
      logFields.setProperty("0L9I", idColValue);
  }

  public static void makeLogFieldsFromReferrer(
    IMSession imSession,
    String idColValue,
    Properties logFields
  ) {
    makeLogFieldsFromReferrer(imSession, idColValue, logFields, null);
  }

  /**
   * Records only the id in 0LRI and sets 0LTA.
   */
  public static void makeLogFieldsFromReferrer(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl
  ) {
    logFields.setProperty("0LTA","Referring Physician");
    if (idColValue != null)
      logFields.setProperty("0LRI", idColValue);
  }

  public static void makeLogFieldsFromDevice(
    IMSession imSession,
    String idColValue,
    Properties logFields
  ) {
    makeLogFieldsFromDevice(imSession, idColValue, logFields, null);
  }

  /**
   * Records 0LDI, then adds facility fields from the device's 0DFA. It sets 0LTA to "Device"
   * afterwards so this replaces "Facility". Without dbl the device is loaded by 0DID, while the
   * facility helper still gets the original dbl.
   */
  public static void makeLogFieldsFromDevice(
    IMSession imSession,
    String idColValue,
    Properties logFields,
    DBLayoutDataSource dbl
  ) {
    String deviceTableName = IMEnvBase.getEnv("SCHEDULERDEVICETBL");
    DBLayoutDataSource defaultDBLDS;
    if (dbl == null) {
      defaultDBLDS = new DBLayoutDataSource(imSession, null, deviceTableName, "0DID", idColValue);
    }
    else {
      defaultDBLDS = dbl;
    }

    if (idColValue != null)
      logFields.setProperty("0LDI", idColValue);

    String prop = defaultDBLDS.getValue(new FieldPointer(deviceTableName,"0DFA"));
    if (prop != null) {
      makeLogFieldsFromFacility(imSession, prop, logFields, dbl);
    }

    logFields.setProperty("0LTA","Device");
  }

  /**
   * Writes one log-table row from logFields through applyFormData on a schLog data source. Every
   * non-null property becomes a column. 0LED always gets the current time. 0LUI defaults to the
   * profile user, or "PACS" when there is no session. 0LTY defaults to "INFO", and 0LLS gets
   * DotcomConfig.selfId() when that is non-null. imSession may be null, as in orderChangeState and
   * orderDelete.
   */
  public static void logIntoTable(IMSession imSession, Properties logFields) {
    String logTableName = IMEnvBase.getEnv("SCHEDULERLOGTBL");

    DBLayoutDataSource logDBLDS = new DBLayoutDataSource(imSession, null, logTableName
                                                        ,"0LID",null,"schLog");
    HashMap hash = new HashMap();

    //set the fields
    Enumeration en = logFields.propertyNames();
    while(en.hasMoreElements()) {
      String colid = (String)en.nextElement();
      String val = logFields.getProperty(colid);
      if (val != null) {
        setColumn(hash, logTableName, "", colid, val);
      }
    }

    setColumn(hash, logTableName, "", "0LED", Helper.calcDayTimeStr(new GregorianCalendar()));

    String prop = logFields.getProperty("0LUI");
    if (prop == null) {
      if (imSession != null) {
        setColumn(hash, logTableName, "", "0LUI", imSession.getProfileUser());
      }
      else {
        setColumn(hash, logTableName, "", "0LUI", "PACS");
      }
    }

    prop = logFields.getProperty("0LTY");
    if (prop == null) {
      setColumn(hash, logTableName, "", "0LTY", "INFO");
    }

    String selfid = DotcomConfig.selfId();
    if (selfid != null) {
      setColumn(hash, logTableName, "", "0LLS", selfid);
    }

    logDBLDS.applyFormData(hash);

  }

  /**
   * Adds the joins from the order to the patient, device-procedure, device, procedure, facility,
   * referrer, insurer, ICD9 and related link tables named by the SCHEDULER...TBL settings. Each
   * call names a parent table, a child table and the join colid. Later joins start from tables
   * joined earlier; for example, device is reached through device-procedure and facility through
   * device.
   */
  public static void joinAll(DBLayoutDataSource defaultDBLDS) {
    String orderTableName = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    String patientTableName = IMEnvBase.getEnv("SCHEDULERPATIENTTBL");
    String devProcTableName = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
    String deviceTableName = IMEnvBase.getEnv("SCHEDULERDEVICETBL");
    String procedureTableName = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
    String facilityTableName = IMEnvBase.getEnv("SCHEDULERFACILITYTBL");
    String orderReferrerTableName = IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL");
    String referrerTableName = IMEnvBase.getEnv("SCHEDULERREFERRERTBL");
    String patientInsurerTableName = IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL");
    String insurerTableName = IMEnvBase.getEnv("SCHEDULERINSURERTBL");
    String orderInsurerTableName = IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL");
    String interTableName = IMEnvBase.getEnv("SCHEDULERINTERTBL");
    String icd9TableName = IMEnvBase.getEnv("SCHEDULERICD9TBL");

    defaultDBLDS.addJoinTable(orderTableName, patientTableName, "0PAI");
    defaultDBLDS.addJoinTable(orderTableName, devProcTableName, "0EID");
    defaultDBLDS.addJoinTable(devProcTableName, deviceTableName, "0DID");
    defaultDBLDS.addJoinTable(orderTableName, procedureTableName, "0HID");
    defaultDBLDS.addJoinTable(deviceTableName, facilityTableName, "0FID");
    defaultDBLDS.addJoinTable(orderTableName, orderReferrerTableName, "0YID");
    defaultDBLDS.addJoinTable(orderReferrerTableName, referrerTableName, "0XID");
    defaultDBLDS.addJoinTable(orderTableName, orderInsurerTableName, "0QID");
    defaultDBLDS.addJoinTable(patientTableName, patientInsurerTableName, "0BID");
    defaultDBLDS.addJoinTable(patientInsurerTableName, insurerTableName, "0IID");
    defaultDBLDS.addJoinTable(procedureTableName, interTableName, "0RID");
    defaultDBLDS.addJoinTable(orderTableName, icd9TableName, "09ID");

  }

  /**
   * Puts the reason into the ZRC field of the given order row.
   */
  public static void appendReason(DBLayoutDataSource defaultDBLDS, Map<String[], String[]> hash, String reason, String idColVal) {
    // The cell is keyed by the order table name and idColVal, so applying the hash writes 0ZRC on
    // that order's row.
    String orderTableID = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    setColumn(hash, orderTableID, idColVal, "0ZRC", reason);
  }

  /**
   * Sets the values of the fields given in "hash" for the order with
   * ID = "id_column_value" and logs the state change.
   **/
  public static boolean orderChangeState(String id_column_value,
                        Properties hash) {
    // A null id returns false without touching the database. For each row with this 0ZID, it logs
    // "PACSStateChange" with the incoming state, may override that state, and then runs one UPDATE
    // with every hash column. It returns true when the update touched a row. Any error is rethrown
    // as a RuntimeException.
    if (id_column_value == null) {
      return false;
    } else {
      PreparedStatement s = null, stmt2 = null;
      try {
        boolean bSuccess = false;
        String orderTableName = IMEnvBase.getEnv("SCHEDULERORDERTBL");
        String IDFieldName = IMBaseFieldManager.staticGetDbName("0ZID");
        String StateFieldName = IMBaseFieldManager.staticGetDbName("0ZST");
        String CumStateFieldName = IMBaseFieldManager.staticGetDbName("0ZCS");
        
        String newState = hash.getProperty("0ZST");
        
        s = IMEnv.getDB().prepareStatement("select * from " + orderTableName + " where " + IDFieldName + " = ?");
        s.setString(1, id_column_value);
        ResultSet rs = s.executeQuery();
        
        while (rs.next()) {
          Properties logFields = new Properties();
          logFields.setProperty("0LAC", "PACSStateChange");

          makeLogFieldsFromOrder(null, id_column_value, logFields, null, newState);

          logIntoTable(null, logFields);
          
          // Overrides apply only to an incoming -20, -5 or 0, and only when the row has both a
          // state and a 0ZCS. When 0ZCS is "5", -20 keeps the row's current state, and -5 or 0
          // becomes "5". Each override writes a second log row with action
          // "PACSStateChangeOverride".
          if ("-20".equals(newState) || "-5".equals(newState) || "0".equals(newState)) {
            String oldState = rs.getString(StateFieldName);
            String cumState = rs.getString(CumStateFieldName);
            if (oldState != null && cumState != null) {
              if (newState.equals("-20")) {
                if (cumState.equals("5")) {
                  newState = oldState;
                  logFields.setProperty("0LAC", "PACSStateChangeOverride");
                  // This override log uses the short overload, so its 0LST is the stored state,
                  // which here equals the kept state. logFields is reused, so this row also
                  // carries the fields of the first one.
                  makeLogFieldsFromOrder(null, id_column_value, logFields);

                  logIntoTable(null, logFields);
                }
              }
              else {
                if (cumState.equals("5")) {
                  newState = "5";
                  logFields.setProperty("0LAC", "PACSStateChangeOverride");

                  makeLogFieldsFromOrder(null, id_column_value, logFields, null, newState);

                  logIntoTable(null, logFields);
                }
              }
            }
          }

          // Each fragment from createSQLUpdateCommandFromColid starts with a comma, which is
          // stripped below. 0ZST takes the possibly overridden state, and null values are skipped.
          // If hash has no usable value, no UPDATE runs and the result stays false.
          String sql = "update " + orderTableName + " set ";
          String aux_sql = "";

          Enumeration en = hash.keys();
          while (en.hasMoreElements()) {
            String colid = (String) en.nextElement();
            String colval = hash.getProperty(colid);
            Helper.DEBUG("PACSSTATECHANGE colid:" + colid + " ,value:" + colval);
            if ("0ZST".equals(colid)) {
              colval = newState;
            }
            if (colval != null) {
              aux_sql += IMType.createSQLUpdateCommandFromColid(colid, colval);
            }
          }

          if (aux_sql.length() > 0) {
            // remove leading comma
            aux_sql = aux_sql.substring(1);

            // update the database !
            String update_sql = sql + aux_sql + " where " + IDFieldName + " = ?";
            Helper.DEBUG("PACSSTATECHANGE update:" + update_sql);
            stmt2 = IMEnv.getDB().prepareStatement(update_sql);
            stmt2.setString(1, id_column_value);
            int rval = stmt2.executeUpdate();
            stmt2.close();
            if (rval > 0) {
              bSuccess = true;
            }
          }
        }
        s.close();
        return bSuccess;
      }
      catch (Throwable e) {
        throw new RuntimeException(Helper.throwable2String(e));
      }
      finally {
        // The finally block closes both statements again. The JDBC contract lets close be called
        // on an already closed Statement.
        try {
          if (s != null) s.close();
          if (stmt2 != null) stmt2.close();
        }
        catch (SQLException e) {
          //Can do nothing here
        }
      }
    }
  }

  /**
   * Soft-deletes an order by setting the column named after the table plus "_D" to 'yes'. It logs
   * "PACSDelete" before updating each matching row. It returns false for a null id or when no row
   * was updated, and database errors become a RuntimeException.
   */
  public static boolean orderDelete(String ordersIDColValue) {
    if (ordersIDColValue == null) {
      return false;
    } else {
      try {
        boolean bSuccess = false;
        String orderTableName = IMEnvBase.getEnv("SCHEDULERORDERTBL");
        String IDFieldName = IMBaseFieldManager.staticGetDbName("0ZID");
        String deletedFieldName = orderTableName + "_D";

        PreparedStatement s = IMEnv.getDB().prepareStatement("select * from " + orderTableName + " where " + IDFieldName + " = ?");
        PreparedStatement stmt2 = IMEnv.getDB().prepareStatement("update " + orderTableName + " set " + deletedFieldName + "='yes' where " + IDFieldName + " = ?");
        s.setString(1, ordersIDColValue);
        ResultSet rs = s.executeQuery();
        while (rs.next()) {
          Properties logFields = new Properties();
          logFields.setProperty("0LAC", "PACSDelete");

          makeLogFieldsFromOrder(null, ordersIDColValue, logFields);

          logIntoTable(null, logFields);

          stmt2.setString(1, ordersIDColValue);

          // update the database !
          int rval = stmt2.executeUpdate();
          if (rval > 0) {
            bSuccess = true;
          }
        }
        s.close();
        stmt2.close();
        return bSuccess;
      }
      catch (Throwable e) {
        throw new RuntimeException(Helper.throwable2String(e));
      }
    }
  }

  /**
   * Returns the 0ZID of every non-deleted order whose 0ZAN equals accessionNumber. A null input
   * returns null, and no match returns an empty list. With importToPacs, each order is also sent
   * with action 1 and createStudyAlso set, which routes it to OrderImport.createOrderForStudy.
   */
  public static List<String> getExistingOrders(String accessionNumber, IMSession imSession, boolean importToPacs) {
    if (accessionNumber == null) {
      return null;
    } else {
      try {
        List ordersIDColValue = new ArrayList();
        Statement s = IMEnv.getDB().createStatement();
        String orderTableName = IMEnvBase.getEnv("SCHEDULERORDERTBL");
        String AccFieldName = IMBaseFieldManager.staticGetDbName("0ZAN");
        String IDFieldName = IMBaseFieldManager.staticGetDbName("0ZID");

        // sqlEncode is applied to the accession number before it goes inside the quoted literal.
        ResultSet rs = s.executeQuery("select * from " + orderTableName + " where " + AccFieldName + " = '" + Helper.sqlEncode(accessionNumber) + "' AND " + getNoDeletedWhereClause(orderTableName));
        while (rs.next()) {
          String idColVal = rs.getString(IDFieldName);
          if (idColVal != null) {
            if (importToPacs) {
              sendOrderMessageToPacs(1, idColVal, imSession, null, true);
            }
            ordersIDColValue.add(idColVal);
          }
        }
        s.close();
        return ordersIDColValue;
      }
      catch (Throwable e) {
        throw new RuntimeException(Helper.throwable2String(e));
      }
    }
  }

  /**
   * Joins all non-null values of one column with ";", since a joined source can hold several rows.
   * ["a", null, "b"] gives "a;b". An empty first value leaves the result empty, so no separator
   * follows it: ["", "b"] gives "b".
   */
  public static String getAllValues(DBLayoutDataSource defaultDBLDS,
                                    String tableName, String colID) {
    String resultString = "";
    String[] values = defaultDBLDS.getAllValues(new FieldPointer(tableName,
        colID));
    for (int i = 0; i < values.length; i++) {
      String value = values[i];
      if (value != null) {
        if (!"".equals(resultString)) {
          resultString += ";";
        }
        resultString += value;
      }
    }
    return resultString;
  }

  /**
   * These overloads default to the stored 0ZAN and to sending through importOrder rather than
   * createOrderForStudy.
   */
  public static void sendOrderMessageToPacs(int pacsAction, String idColValue, IMSession imSession) {
    sendOrderMessageToPacs(pacsAction, idColValue, imSession, null);
  }

  public static void sendOrderMessageToPacs(int pacsAction, String idColValue, IMSession imSession, String accessionNumber) {
    sendOrderMessageToPacs(pacsAction, idColValue, imSession, accessionNumber, false);
  }

  /**
   * Builds a flat request of four-letter keys from one order and its joined rows, then passes it
   * to OrderImport. It sends once per combined procedure, or once with index 0 when there are
   * none. A state of -35 forces action 3, which sends only identifiers. Other actions also add
   * patient, referrer, device, time and procedure fields. Only IMException is caught and logged,
   * and imSession must be non-null because its profile user goes to OrderImport.
   */
  public static void sendOrderMessageToPacs(int pacsAction, String idColValue, IMSession imSession, String accessionNumber, boolean createStudyAlso) {
    //send order through imImportOrder
    Properties request = new Properties();
    DBLayoutDataSource defaultDBLDS = new DBLayoutDataSource(imSession,null, IMEnvBase.getEnv("SCHEDULERORDERTBL"),"0ZID", idColValue);

    joinAll(defaultDBLDS);

    String orderTableName = IMEnvBase.getEnv("SCHEDULERORDERTBL");
    String patientTableName = IMEnvBase.getEnv("SCHEDULERPATIENTTBL");
    String referrerTableName = IMEnvBase.getEnv("SCHEDULERREFERRERTBL");
    String deviceTableName = IMEnvBase.getEnv("SCHEDULERDEVICETBL");
    String procedureTableName = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
    String combProcTableName = IMEnvBase.getEnv("SCHEDULERCOMBPROCTBL");
    // The combined-procedure join is added on top of joinAll. Its 0CPC values decide how many
    // calls are made.
    defaultDBLDS.addJoinTable(procedureTableName, combProcTableName, "0CID");

    if (accessionNumber == null) accessionNumber = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZAN"));
    if (accessionNumber != null) request.setProperty("ACCN", accessionNumber);
    request.setProperty("SONR", idColValue);

    // State -35 sends no STAT, state 5 is reported as -5, and any other state is sent unchanged.
    String state = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZST"));
    if (state != null) {
      String displayState = null;
      if (state.equals("-35")) {
        pacsAction = 3;
      }
      else if (state.equals("5")) {
        displayState = "-5";
      }
      else {
        displayState = state;
      }

      if (displayState != null) {
        request.setProperty("STAT", displayState);
        Helper.DEBUG("sendOrderMessageToPacs", "PACS status:" + displayState);
      }

    }

    try {
      if (pacsAction == 3) {
        // Action 3 makes one call per 0CPC value, with PRID and SPSI set to its index (0, 1, 2 and
        // so on), or a single call with index 0 when there are none.
        String[] cpcids = defaultDBLDS.getAllValues(new FieldPointer(combProcTableName, "0CPC"));
        if (cpcids.length > 0) {
          for (int ii = 0; ii < cpcids.length; ii++) {
            request.setProperty("PRID", "" + ii);
            request.setProperty("SPSI", "" + ii);
            Helper.DEBUG("sendOrderMessageToPacs","importOrder called, PRID:"+ii);
            if (OrderImport.importOrder(pacsAction, request, imSession.getProfileUser(), "SCHEDULER") == false) {
              Helper.DEBUG("sendOrderMessageToPacs","importOrder returns BAD!");
            }
          }
        }
        else {
          request.setProperty("PRID", "0");
          request.setProperty("SPSI", "0");
          if (OrderImport.importOrder(pacsAction, request, imSession.getProfileUser(), "SCHEDULER") == false) {
            Helper.DEBUG("sendOrderMessageToPacs","importOrder returns BAD!");
          }
        }
      }
      else {
        String patientID = defaultDBLDS.getValue(new FieldPointer(patientTableName, "0UPI"));
        if (patientID != null) request.setProperty("PAID", patientID);
        String patientName = defaultDBLDS.getValue(new FieldPointer(patientTableName, "0NAM"));
        if (patientName != null) request.setProperty("PANM", patientName);
        String patientBdt = defaultDBLDS.getValue(new FieldPointer(patientTableName, "0BDT"));
        if (patientBdt != null) request.setProperty("PDOB", patientBdt);
        String patientSex = defaultDBLDS.getValue(new FieldPointer(patientTableName, "0SEX"));
        if (patientSex != null) request.setProperty("PSEX", patientSex);
        String patientAddress = defaultDBLDS.getValue(new FieldPointer(patientTableName, "0PAD"));
        if (patientAddress != null) request.setProperty("PADD", patientAddress);
        String patientPhone = defaultDBLDS.getValue(new FieldPointer(patientTableName, "0PHO"));
        if (patientPhone != null) request.setProperty("PAPH", patientPhone);


        // PMAL lists the UI names of order flag columns whose value is "yes", joined by a
        // backslash, so two such flags give "Name1\Name2". Columns without a UI name are skipped.
        // PALL does the same for the patient's 0AL columns.
        String patientMail = "";
        String[] mailfields = {"0ZPA", "0ZME", "0ZHC", "0ZHB", "0ZWM", "0ZPS", "0ZCL", "0ZDI", "0ZMM", "0ZPV",
                                "0ZGL", "0ZAH", "0ZKP", "0ZIP", "0ZTB", "0ZGB", "0ZII" };
        for (int ii = 0; ii < mailfields.length; ii++) {
          String mailfield = mailfields[ii];
          String mailval = defaultDBLDS.getValue(new FieldPointer(orderTableName, mailfield));
          if ("yes".equals(mailval)) {
            String uiName = IMBaseFieldManager.staticGetUiName(mailfield);
            if (uiName != null) {
              if (!"".equals(patientMail)) {
                patientMail += "\\";
              }
              patientMail += uiName;
            }
          }
        }
        if (!"".equals(patientMail)) request.setProperty("PMAL", patientMail);

        String patientAll = "";
        
        String[] allfields = { "0AL1", "0AL2", "0AL3", "0AL4", "0AL5", "0AL6", "0AL7",
                              "0AL8", "0AL9", "0AL0" };

        for ( int ii = 0; ii < allfields.length; ii++ ) {
          String allfield = allfields[ii];
          String mailval = defaultDBLDS.getValue(new FieldPointer(patientTableName, allfield));
          if ("yes".equals(mailval)) {
            String uiName = IMBaseFieldManager.staticGetUiName(allfield);
            if (uiName != null) {
              if ( !"".equals(patientAll) ) {
                patientAll += "\\";
              }
              patientAll += uiName;
            }
          }
        }

        if (!"".equals(patientAll)) request.setProperty("PALL", patientAll);

        String referrerName = defaultDBLDS.getValue(new FieldPointer(referrerTableName, "0XNA"));
        if (referrerName != null) request.setProperty("PHRF", referrerName);
        // RPAD is always set, even when empty. With 0XOA, 0XO2, 0XCI, 0XST and 0XZI values A to E
        // it reads "A , B C, D E". A missing part drops both its value and its separator, so a
        // missing 0XOA leaves a leading " , ".
        String referrerAddress = "";
        String address = defaultDBLDS.getValue(new FieldPointer(referrerTableName, "0XOA"));
        if (address != null) referrerAddress += address;
        address = defaultDBLDS.getValue(new FieldPointer(referrerTableName, "0XO2"));
        if (address != null) referrerAddress += " , " + address;
        address = defaultDBLDS.getValue(new FieldPointer(referrerTableName, "0XCI"));
        if (address != null) referrerAddress += " " + address;
        address = defaultDBLDS.getValue(new FieldPointer(referrerTableName, "0XST"));
        if (address != null) referrerAddress += ", " + address;
        address = defaultDBLDS.getValue(new FieldPointer(referrerTableName, "0XZI"));
        if (address != null) referrerAddress += " " + address;

        request.setProperty("RPAD", referrerAddress);
        String referrerPhone = defaultDBLDS.getValue(new FieldPointer(referrerTableName, "0XOP"));
        if (referrerPhone != null) request.setProperty("RPPH", referrerPhone);

        String deviceAEtitle = defaultDBLDS.getValue(new FieldPointer(deviceTableName, "0DAE"));
        if (deviceAEtitle != null) request.setProperty("PSAE", deviceAEtitle);

        String orderStartTime = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZSS"));
        if (orderStartTime != null) request.setProperty("SCHD", orderStartTime);
        String orderEndTime = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZSE"));
        if (orderEndTime != null) request.setProperty("SCSD", orderEndTime);
        String orderWFlag = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZWF"));
        if (orderWFlag != null) request.setProperty("WFLG", orderWFlag);
        
        String lmd = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZLM"));
        if (lmd != null) request.setProperty("PLMD", lmd);
        String pref = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZPR"));
        // PPRE is "3" for "yes", "1" for "no", and "4" for any other or missing value.
        if ("yes".equals(pref)) {
          request.setProperty("PPRE", "3");
        }
        else if ("no".equals(pref)){
          request.setProperty("PPRE", "1");
        }
        else {
          request.setProperty("PPRE", "4");
        }
        
        String reason = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZRO"));
        if (reason != null) request.setProperty("REAS", reason);
        
        String prst = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZPY"));
        if (prst != null) request.setProperty("PRST", prst);


        String labStudyName = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZLA"));
        String procedureDescription = defaultDBLDS.getValue(new FieldPointer(procedureTableName, "0HNA"));
        // The lab study name is appended as " - name" unless it is null or "-". PDSC always
        // describes the order's own procedure.
        if (procedureDescription != null && labStudyName != null && !"-".equals(labStudyName)) procedureDescription += " - " + labStudyName;
        
        String[] cpcids = defaultDBLDS.getAllValues(new FieldPointer(combProcTableName, "0CPC"));
        if (cpcids.length > 0) {
          // Each combined procedure first removes the previous iteration's MODA, CPT4 and DSCR, so
          // a procedure missing one of them does not inherit the earlier value. PDSC, PRID and
          // SPSI are overwritten on every pass. ICD9 is not sent on this path.
          for (int ii = 0; ii < cpcids.length; ii++) {
            String procedureID = cpcids[ii];
            request.remove("MODA");
            request.remove("CPT4");
            request.remove("DSCR");
            DBLayoutDataSource procedureDBLDS = new DBLayoutDataSource(imSession, null, procedureTableName,
                                                                "0HID", procedureID);
            String modality = procedureDBLDS.getValue(new FieldPointer(procedureTableName, "0HTY"));
            if (modality != null) request.setProperty("MODA", modality);
            String CPT4 = procedureDBLDS.getValue(new FieldPointer(procedureTableName, "0HCP"));
            if (CPT4 != null) request.setProperty("CPT4", CPT4);
            String description = procedureDBLDS.getValue(new FieldPointer(procedureTableName, "0HNA"));
            if (description != null) {
              if (labStudyName != null && !"-".equals(labStudyName)) description += " - " + labStudyName;
              request.setProperty("DSCR", description);
            }
            if (procedureDescription != null) {
              request.setProperty("PDSC", procedureDescription);
            }
            request.setProperty("PRID", "" + ii);
            request.setProperty("SPSI", "" + ii);
            if (createStudyAlso) {
              Helper.DEBUG("sendOrderMessageToPacs","createOrderForStudy called, PRID:"+ii);
              if (OrderImport.createOrderForStudy(request, imSession.getProfileUser(), "SCHEDULER") == false) {
                Helper.DEBUG("sendOrderMessageToPacs","createOrderForStudy returns BAD!");
              }
            }
            else {
              Helper.DEBUG("sendOrderMessageToPacs","importOrder called, PRID:"+ii);
              if (OrderImport.importOrder(pacsAction, request, imSession.getProfileUser(), "SCHEDULER") == false) {
                Helper.DEBUG("sendOrderMessageToPacs","importOrder returns BAD!");
              }
            }

          }
        }
        else {
          // On the single-procedure path the index is 0, the procedure data comes from the order's
          // joined procedure, DSCR equals PDSC, and the order's 0ZI9 is sent as ICD9.
          request.setProperty("PRID", "0");
          request.setProperty("SPSI", "0");

          String modality = defaultDBLDS.getValue(new FieldPointer(procedureTableName, "0HTY"));
          if (modality != null) request.setProperty("MODA", modality);
          String CPT4 = defaultDBLDS.getValue(new FieldPointer(procedureTableName, "0HCP"));
          if (CPT4 != null) request.setProperty("CPT4", CPT4);
          if (procedureDescription != null) {
            request.setProperty("PDSC", procedureDescription);
            request.setProperty("DSCR", procedureDescription);
          }
          String icd9 = defaultDBLDS.getValue(new FieldPointer(orderTableName, "0ZI9"));
          if (icd9 != null) request.setProperty("ICD9", icd9);
          if (createStudyAlso) {
            Helper.DEBUG("sendOrderMessageToPacs","createOrderForStudy called");
            if (OrderImport.createOrderForStudy(request, imSession.getProfileUser(), "SCHEDULER") == false) {
              Helper.DEBUG("sendOrderMessageToPacs","createOrderForStudy returns BAD!");
            }
          }
          else {
            Helper.DEBUG("sendOrderMessageToPacs","importOrder called");
            if (OrderImport.importOrder(pacsAction, request, imSession.getProfileUser(), "SCHEDULER") == false) {
              Helper.DEBUG("sendOrderMessageToPacs","importOrder returns BAD!");
            }
          }
        }

      }

    }
    catch (IMException ex) {
      Helper.DEBUG("sendOrderMessageToPacs", "EXCEPTION in sendOrderMessageToPacs:"+Helper.throwable2String(ex));
    }
  }

  /**
   * Replaces the admin version with the current time, so any client holding the old value gets
   * ADMINVERSIONPROBLEM at its next checkAdminVersion.
   */
  public static void setNewAdminVersion() {
    m_adminVersion = Helper.calcDayTimeStr(new GregorianCalendar());
  }

  public static String getAdminVersion() {
    return(m_adminVersion);
  }

  /**
   * Returns true when request parameter adminVersion equals the current admin version. Otherwise,
   * including when the parameter is missing, it prints ADMINVERSIONPROBLEM with the needed version
   * and returns false.
   */
  public static boolean checkAdminVersion(IMSession imSession) throws IOException {
    String cRequestVersion = imSession.request.getParameter("adminVersion");
    String cAdminVersion = getAdminVersion();

    if (cAdminVersion.equals(cRequestVersion)) {
      return true;
    }
    imSession.out.println("#Result=ADMINVERSIONPROBLEM");
    imSession.out.println("#AdminVersionNeeded=" + cAdminVersion);

    return false;
  }

  public static void sendServerTime(IMSession imSession) throws IOException {
    imSession.out.println("#Servertime=" + Helper.calcDayTimeStr(new GregorianCalendar()));
  }

  /**
   * Prints OK, then the list name format and the default name format, each as a header line
   * followed by one line per element. It ends with the date format and a fixed "hh:mm" time
   * format.
   */
  public static void sendFormats(IMSession imSession) throws IOException {
    imSession.out.println("#Result=OK");

    String[] listNameFormat = IMTypePN.getNameFormat("ListNameFormat");
    imSession.out.println("#NameListFormat=");
    for (int ii = 0; ii < listNameFormat.length; ii++) {
      imSession.out.println(listNameFormat[ii]);

    }
    String[] commonNameFormat = IMTypePN.getNameFormat("DefaultNameFormat");
    imSession.out.println("#NameCommonFormat=");
    for (int ii = 0; ii < commonNameFormat.length; ii++) {
      imSession.out.println(commonNameFormat[ii]);
    }

    imSession.out.println("#DateFormat=" + IMTypeDA.getFormat());

    imSession.out.println("#TimeFormat=hh:mm");
  }

  /**
   * Prints "#Lists=" with the user's saved list names and the access group's list names, separated
   * by tabs, then "#ListSelected=" when a list is selected. User lists and "default" come first,
   * sorted case-insensitively. Group lists follow in their own sorted run, each prefixed with
   * "#group/".
   */
  public static void sendLists(IMSession imSession) throws IOException {
    String userId = imSession.getProfileUser();
    int imFilterType = 3;

    String selectedList = null;
    ListDescriptor ld = imSession.imRequest.getListDescriptor();
    Helper.DEBUG("SendLists", "ld: " + ld);
    Helper.DEBUG("SendLists", "request: " + imSession.imRequest);

    // A saved list shows as its name, or as owner/name when another user owns it. The default
    // state shows as "default", or as userId/default when the owner differs. Any other state shows
    // as "--- Unnamed ---".
    if (ld != null) {
      String owner = ld.getListOwner();

      if (ld.isStateSaved()) {
        String ln = ld.getListName();
        if (ln != null && owner != null) {
          if (!userId.equals(owner)) {
            selectedList = owner + "/" + ln;
          }
          else {
            selectedList = ln;
          }
        }
      }
      else if (ld.isStateDefault()) {
        Helper.DEBUG("SendLists", "default state");
        if (owner != null && !userId.equals(owner)) {
          selectedList = userId + "/" + "default";
        }
        else {
          selectedList = "default";
        }
      }
      else {
        Helper.DEBUG("SendLists", "unnamed state");
        selectedList = "--- " + "Unnamed" + " ---";
      }
    }

    imSession.out.print("#Lists=");

    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File path, String name) {
        return (name.endsWith(".lst"));
      }

    };

    ArrayList list = new ArrayList();
    // File.list returns null for a missing directory, so the loop throws and the catch leaves the
    // list empty. Each name loses its four-character ".lst" suffix, so "a.lst" becomes "a".
    try {
      String dirName = IMType.getFilterDirectoryName(imFilterType, userId);
      String lists[] = new File(dirName).list(filter);
      for (int i = 0; i < lists.length; i++) {
        list.add(lists[i].substring(0, lists[i].length() - 4));
      }
    }
    catch (Throwable e) {
      Helper.DEBUG("SendLists", "Exception(1): " + e.toString());

      //Can do nothing here
    }
    //Must always put in "default"
    if (!list.contains("default")) list.add("default");

    String group = "";
    ArrayList grplist = new ArrayList();
    // The group comes from AGROUP in the user's first row, and its filter directory is named after
    // the group with a "#" prefix. Try-with-resources closes the statement, and any error leaves
    // the group list empty.
    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT " + "AGROUP" + " FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
      stmt.setString(1, userId);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
        group = rs.getString("AGROUP");

        String dirName = IMType.getFilterDirectoryName(imFilterType, "#"+group);
        String lists[] = new File(dirName).list(filter);
        for (int i = 0; i < lists.length; i++) {
          grplist.add("#"+group+"/" + lists[i].substring(0, lists[i].length() - 4));
        }
      }
    }
    catch (Throwable e) {
      Helper.DEBUG("SendLists", "Exception(2): " + e.toString());
      //Can do nothing here
    }

    // A selected list that is in neither list is added to the user's names, so the selection
    // always appears among them.
    if (selectedList != null) {
      if (list != null && !list.contains(selectedList) && !grplist.contains(selectedList)) {
        list.add(selectedList);
      }
    }

    String sorted[] = Helper.sortCaseInSensitive((String[])list.toArray(new String[0]));
    for (int i = 0; i < sorted.length; i++) {
      imSession.out.print(sorted[i]);
      if (i != sorted.length - 1) {
        imSession.out.print("\t");
      }
    }
    String groupListArr[] = Helper.sortCaseInSensitive((String[])grplist.toArray(new String[0]));
    if (groupListArr.length > 0) {
      imSession.out.print("\t");
    }
    for (int i = 0; i < groupListArr.length; i++) {
      imSession.out.print(groupListArr[i]);
      if (i != groupListArr.length - 1) {
        imSession.out.print("\t");
      }
    }

    imSession.out.print("\n");

    if (selectedList != null) {
      imSession.out.println("#ListSelected=" + selectedList);
    }
  }

  /**
   * Prints a heading such as "Edit Patient" unless cOp is null or "Print". "View" and "Cancel" are
   * shown as given. A cOp starting with "New", "CheckIn" or "CheckOut" gives "New", "Check In" or
   * "Check Out", and anything else gives "Edit". For example, "CheckInAll" gives "Check In".
   */
  public static void putLabel(IMSession imSession, String headerTo, String cOp) throws IOException {
    if (cOp != null && !"Print".equals(cOp)) {
      String action = "Edit";
      if ("View".equals(cOp) || "Cancel".equals(cOp)) {
        action = cOp;
      }
      else if (cOp != null && cOp.startsWith("New")) {
        action = "New";
      }
      else if (cOp != null && cOp.startsWith("CheckIn")) {
        action = "Check In";
      }
      else if (cOp != null && cOp.startsWith("CheckOut")) {
        action = "Check Out";
      }
      
      imSession.out.println("" +
        "<table border=\"0\" cellpadding=\"10\" cellspacing=\"0\" width=\"100%\">"+
        "<tbody><tr><td class=BgShadow>"+
        "<font size=\"4\">&nbsp;&nbsp;"+ action + "&nbsp;"+headerTo+"</font><br>"+
        "</td></tr></table>");
    }
  }

  /**
   * Writes a single column through applyFormData, into the table that holds colid in this data
   * source, with row id "".
   */
  public static void setValueInDB(DBLayoutDataSource defaultDBLDS, String colid, String value) {
    HashMap hash = new HashMap();
    setColumn(hash, defaultDBLDS.getTableFor(colid), "", colid, value);
    defaultDBLDS.applyFormData(hash);
  }


  /**
   * Creates the blocking procedure record if there is none yet.
   */

  public static void createBlockingProcedure() {
    // Looks for any procedure with 0HBL 'yes' and inserts one named "Blocking" when none exists,
    // so the later setup steps find a blocking procedure. Errors are logged and rethrown.
    try {
      Statement s =  IMEnv.getDB().createStatement();
      Statement stmt2 = IMEnv.getDB().createStatement();
      String procedureTableName = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
      String blockingFieldName = IMBaseFieldManager.staticGetDbName("0HBL");
      String nameFieldName = IMBaseFieldManager.staticGetDbName("0HNA");

      ResultSet rs = s.executeQuery("select * from "+procedureTableName + " where " + blockingFieldName + " = 'yes'");
      if (!rs.next()) {

        String cmd1 = "insert into "+procedureTableName + " (" + blockingFieldName + "," +
                                             nameFieldName + ") values('yes','Blocking')";
        stmt2.executeUpdate(cmd1);
      }
      s.close();
      stmt2.close();

    }
    catch(Throwable e){
      Helper.DEBUG("SchedulerInterface.createBlockingProcedure",Helper.toString(e));
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  /**
   * For the first blocking procedure found, walks every device and inserts a device-procedure row
   * (procedure, device, 0EBL 'yes') for each device that has no row with 0EBL 'yes'. Three
   * Statements are needed because the procedure and device result sets stay open while the check
   * runs, and a JDBC Statement closes its current ResultSet when it runs another query. Errors are
   * logged and rethrown.
   */
  public static void createBlockingDevProcRecordWhereNeeded() {
    try {
      Statement s =  IMEnv.getDB().createStatement();
      Statement sDev =  IMEnv.getDB().createStatement();
      Statement sCheck =  IMEnv.getDB().createStatement();
      String procedureTableName = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
      String blockingFieldName = IMBaseFieldManager.staticGetDbName("0HBL");
      String procedureIDFieldName = IMBaseFieldManager.staticGetDbName("0HID");
      String deviceIDFieldName = IMBaseFieldManager.staticGetDbName("0DID");
      String query1 = "select * from " + procedureTableName + " where " + blockingFieldName + " = 'yes'";
      Helper.DEBUG("createBlockingDevProcRecordWhereNeeded","qeury1: "+query1);
      ResultSet rs = s.executeQuery(query1);
      if ( rs.next() ) {
        String procId = rs.getString(procedureIDFieldName);
        if ( procId != null ) {
          String query2 = "select * from "+IMEnvBase.getEnv("SCHEDULERDEVICETBL"); 
          Helper.DEBUG("createBlockingDevProcRecordWhereNeeded","qeury2: "+query2);
          ResultSet rsDev = sDev.executeQuery(query2);
          while ( rsDev.next() ) {
            String devId = rsDev.getString(deviceIDFieldName);
            if ( devId  != null ) {  
              String procedureFieldName = IMBaseFieldManager.staticGetDbName("0EPI");
              String deviceFieldName = IMBaseFieldManager.staticGetDbName("0EDI");
              String deviceBlockFieldName = IMBaseFieldManager.staticGetDbName("0EBL");
              String procedureDevTableName = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");

              String query3 = "select * from "+procedureDevTableName + " where " + deviceFieldName + "=" +
                  devId + " AND " + deviceBlockFieldName + "='yes'";
              Helper.DEBUG("createBlockingDevProcRecordWhereNeeded","qeury3: "+query3);
              ResultSet rsCheck = sCheck.executeQuery(query3);
              if  ( !rsCheck.next() ) {
                String cmd1 = "insert into "+procedureDevTableName + " (" + procedureFieldName + "," +
                                             deviceFieldName + "," + deviceBlockFieldName + ") values(?,?,'yes')";
                Helper.DEBUG("createBlockingDevProcRecordWhereNeeded","qeury4: "+cmd1);
                PreparedStatement stmt2 = IMEnv.getDB().prepareStatement(cmd1);
                stmt2.setString(1, procId);
                stmt2.setString(2, devId);
                stmt2.executeUpdate();
                stmt2.close();
              }
            }
          }        
        }
      }
      s.close();
      sDev.close();
      sCheck.close();

    }
    catch(Throwable e){
      Helper.DEBUG("SchedulerInterface.createBlockingDevProcRecordWhereNeeded",Helper.toString(e));
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  /**
   * Inserts a blocking device-procedure row for deviceId without checking for an existing one. It
   * does nothing when there is no blocking procedure or its id is null.
   */
  public static void createBlockingDevProcRecord(String deviceId) {
    try {
      Statement s =  IMEnv.getDB().createStatement();
      String procedureTableName = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
      String blockingFieldName = IMBaseFieldManager.staticGetDbName("0HBL");
      String procedureIDFieldName = IMBaseFieldManager.staticGetDbName("0HID");

      ResultSet rs = s.executeQuery("select * from "+procedureTableName + " where " + blockingFieldName + " = 'yes'");
      if (rs.next()) {
        String procId = rs.getString(procedureIDFieldName);
        if (procId != null) {
          String procedureDevTableName = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
          String procedureFieldName = IMBaseFieldManager.staticGetDbName("0EPI");
          String deviceFieldName = IMBaseFieldManager.staticGetDbName("0EDI");
          String deviceBlockFieldName = IMBaseFieldManager.staticGetDbName("0EBL");

          String cmd1 = "insert into "+procedureDevTableName + " (" + procedureFieldName + "," +
                                           deviceFieldName + "," + deviceBlockFieldName + ") values(?,?,'yes')";
          PreparedStatement stmt2 = IMEnv.getDB().prepareStatement(cmd1);
          stmt2.setString(1, procId);
          stmt2.setString(2, deviceId);
          stmt2.executeUpdate();
          stmt2.close();
        }
      }
      s.close();

    }
    catch(Throwable e){
      Helper.DEBUG("SchedulerInterface.createBlockingDevProcRecord",Helper.toString(e));
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  /**
   * Prints "#Reasons=" followed by each 0ZRC entry from 0ZRC.lst with a tab after it, including
   * the last, and then a line end.
   */
  public static void sendReasons(IMSession imSession) throws IOException {
    imSession.out.print("#Reasons=");
    String reasonColID = "0ZRC";
    Result reasonResult = new ConfigFileResult(reasonColID, reasonColID + ".lst","", true, false);
    while (reasonResult.next()) {
      String reason = reasonResult.getValue(reasonColID);
      if (reason != null) {
        imSession.out.print(reason + "\t");
      }
    }
    imSession.out.println();
  }


  /**
   * Returns true when SendOrdersToPACS.cfg lists "All" or the displayed form of status that
   * IMTypeos produces; otherwise false.
   */
  public static boolean checkStatusToPACS(String status) {
    String displayStatus = IMTypeos.getDisplayedValue(status);
    Result statusResult = new ConfigFileResult("SendOrdersToPACS.cfg",IMEnvBase.getEnv("SCHEDULER_HOME")+ "/cfg",IMEnvBase.getEnv("SCHEDULER_CONFIG"));
    while (statusResult.next()) {
      String configStatus = statusResult.getValue("");
      if ("All".equals(configStatus) || displayStatus.equals(configStatus)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Chooses the PACS action from whether the old and new states are listed for sending. Listed
   * before but not now sends 3, not before but now sends 1, both times sends 2, and neither time
   * sends nothing. For example, -80 to -40 with only -40 listed sends 1.
   */
  public static void sendOrderMessageToPacsBasedOnState(String newStatus, String oldStatus, String id, IMSession imSession) {
    boolean news = checkStatusToPACS(newStatus);
    boolean old = checkStatusToPACS(oldStatus);

    if (old && !news) {
      sendOrderMessageToPacs(3,id, imSession);
    }
    else if (!old && news) {
      sendOrderMessageToPacs(1,id, imSession);
    }
    else if (news) {
      sendOrderMessageToPacs(2,id, imSession);
    }
  }

  /**
   * Marks a record as deleted by setting its _D field to 'yes'.
   */
  public static boolean deleteRecord(String tblName, String idColid, String idColValue) {
    // Returns true when at least one row was updated. SQL errors are logged and return false. The
    // table name itself prefixes the flag column, so table "T" sets "T_D".
    PreparedStatement stmt;
    try {
      boolean rval;
      String idFieldName = IMBaseFieldManager.staticGetDbName(idColid);
      String deletedFieldName = tblName + "_D";

      String aux_sql = "update " + tblName +
                       " set " + deletedFieldName + " = 'yes'" +
                       " where " + idFieldName + " = ?";

      stmt = IMEnv.getDB().prepareStatement(aux_sql);
      stmt.setString(1, idColValue);

      // update the database !
      int retCode = stmt.executeUpdate();
      rval = retCode > 0;

      stmt.close();
      return rval;
    }
    catch ( SQLException e ) {
      Helper.DEBUG("Exception in SchedulerInterface.deleteRecord", Helper.toString(e));
      return false;
    }
  }

  /**
   * Sets 0EBL 'yes' on every device-procedure row whose procedure has 0HBL 'yes'. Unlike the other
   * setup steps, SQL errors are only logged here, so the static initializer carries on.
   */
  public static void fixDevProcBlocking() {
    try {
      Statement s =  IMEnv.getDB().createStatement();

      String deviceBlockFieldName = IMBaseFieldManager.staticGetDbName("0EBL");
      String procedureFieldName = IMBaseFieldManager.staticGetDbName("0EPI");
      String HBLFieldName = IMBaseFieldManager.staticGetDbName("0HBL");

      String updateString = "update "+IMEnvBase.getEnv("SCHEDULERDEVPROCTBL")
                            +" set "+deviceBlockFieldName+"='yes'"
                            +" where "+procedureFieldName+" in ( select "+IMBaseFieldManager.staticGetDbName("0HID")+" from "+IMEnvBase.getEnv("SCHEDULERPROCEDURETBL")
                            +" where "+HBLFieldName+"='yes'"
                            +" )";


      Helper.DEBUG("fixDevProcBlocking","update: "+updateString);
      s.executeUpdate(updateString);
      s.close();

    }
    catch ( SQLException e ) {
      Helper.DEBUG("Exception in SchedulerInterface.fixDevProcBlocking", Helper.toString(e));
    }
  }

  /**
   * Returns up to 128 bytes of scanocxversion.txt, decoded with the platform charset, or
   * "VERSION=1,0,0,1" on any failure. An empty file makes read return -1, the String constructor
   * throws, and the default is returned.
   */
  public static String getScanVersion () {
    String ret="VERSION=1,0,0,1";
    try {
      byte[] buf = new byte[128];
      FileInputStream vfile = new FileInputStream(IMEnvBase.getEnv("SCHEDULER_HOME")+ "/htdocs/scanocxversion.txt");
      int ln = vfile.read(buf);
      vfile.close();
      ret = new String(buf, 0, ln);
    }
    catch (Throwable t) {}
    return(ret);
  }

  /**
   * Stores the current time in colid of the root record. Callers pass 0ZMT just before saveToDB.
   */
  public static void setLastModified(DBLDSEntry dblent, String colid) {
    dblent.getRootRecord().setValue(colid,Helper.calcDayTimeStr(new GregorianCalendar()));
  }

  /**
   * Sends the known config file named by cFileName. Any other name sends nothing.
   */
  public static void sendConfig(IMSession imSession) throws IOException {
    String filename = imSession.request.getParameter("cFileName");
    if (m_GUIConfigFileName.equals(filename)) {
      sendGUIConfig(imSession);
    }
    else if (m_bubbleConfigFileName.equals(filename)
     || m_infoPanelConfigFileName.equals(filename)
     || m_infoPanelPatientConfigFileName.equals(filename)) {
      sendFieldConfig(imSession,filename);
    }
    else if(m_propertiesConfigFileName.equals(filename)){
      sendPropertiesConfig(imSession);
    }
  }

  /**
   * The SCHEDULER_CONFIG copy wins. SCHEDULER_HOME/cfg is read only when the first read returns
   * null, and null is returned when neither exists.
   */
  public static String getConfigContent (String filename) {
    String ret = Helper.readTextFile(IMEnvBase.getEnv("SCHEDULER_CONFIG") + "/" + filename);
    if (ret == null) {
      ret = Helper.readTextFile(IMEnvBase.getEnv("SCHEDULER_HOME") + "/cfg/" + filename);
    }
    return(ret);
  }

  /**
   * Sends a field config file line by line, dropping blank lines and lines starting with "#".
   * Lines have the form "colid,label,rest", and an empty label is filled from
   * IMBaseFieldManager.staticGetUiName, so "0NAM,,x" becomes "0NAM,<ui name>,x". Lines with fewer
   * than two commas, or a colid with no UI name, are sent unchanged.
   */
  private static void sendFieldConfig(IMSession imSession, String filename) throws IOException {
    String content = getConfigContent(filename);

    if (content != null && 0 < content.length()) {
      StringTokenizer lines = new StringTokenizer(content,"\n");
      while (lines.hasMoreTokens()) {
        String line = lines.nextToken();
        if (!"".equals(line) && !line.startsWith("#")) {
          String result = line;
          int firstCommaLoc = line.indexOf(',');
          if (firstCommaLoc != -1) {
            String colid = line.substring(0,firstCommaLoc).trim();
            String rest1 = line.substring(firstCommaLoc+1);
            int secondCommaLoc = rest1.indexOf(',');
            if (secondCommaLoc != -1) {
              String label = rest1.substring(0,secondCommaLoc).trim();
              String rest2 = rest1.substring(secondCommaLoc+1);
              if ("".equals(label)) {
                String staticLabel = IMBaseFieldManager.staticGetUiName(colid);
                if (staticLabel != null) {
                  result = colid +","+staticLabel+","+rest2;
                }
              }

            }
          }
          imSession.out.println(result);
        }
      }
    }
  }

  /**
   * Uses ui.config from the session's skin under MAIN_DATA. It falls back to the Default skin
   * under MAIN_HOME when there is no skin or the skin's file cannot be read.
   */
  private static void sendGUIConfig(IMSession imSession) throws IOException {
    String skinName = StyleToolbox.getSkinName(imSession);

    String content = null;

    if (skinName != null) {
      content = Helper.readTextFile(
          IMEnvBase.getEnv("MAIN_DATA") + "/Stylesheets/" + skinName +
          "/" + m_GUIConfigFileName);
    }
    if (content == null) {
      content = Helper.readTextFile(
          IMEnvBase.getEnv("MAIN_HOME") +
          "/Stylesheets/Default/" + m_GUIConfigFileName);
    }

    imSession.out.print(content);
  }

  /**
   * Sends properties.config with MENU entries filtered by rights and renumbered. Non-MENU lines
   * are echoed at once, and MENU lines are grouped into blocks by their number. A block whose name
   * contains "Edit", "Check" or "Cancel" is hidden when the user lacks right oA, cA or xA, and
   * each hidden block lowers the ITEMS count by one. After the echoed lines it prints "MENU.ITEMS
   * = n" and the visible blocks, numbered 1, 2, 3 and so on.
   */
  private static void sendPropertiesConfig(IMSession imSession) throws IOException {
    String content = Helper.readTextFile(IMEnvBase.getEnv("SCHEDULER_CONFIG") + "/" + m_propertiesConfigFileName);

    if (content == null) {
      content = Helper.readTextFile(IMEnvBase.getEnv("SCHEDULER_HOME") + "/cfg/" + m_propertiesConfigFileName);
    }

    if (content != null  && 0 < content.length()) {
      int number_of_items = 0;

      List menu_blocks = new ArrayList();
      List hidden_blocks = new ArrayList();

      String last_menu_number = "1";
      String last_menu_block = "";
      String last_menu_hidden = "";

      StringTokenizer lines = new StringTokenizer(content,"\n");
      int line_count = 0;
      while (lines.hasMoreTokens()) {
        String line = lines.nextToken();
        if (line != null) {
          if (line.startsWith("MENU")) {
            // Splitting on '.' and '=' with delimiters dropped turns "MENU.2.NAME = Edit order"
            // into "MENU", "2", "NAME ", " Edit order". Index 1 is the menu number and index 3 is
            // the value. A line such as "MENU.ITEMS = 5" sets the count to 5 and is not kept in
            // any block.
            StringTokenizer st = new StringTokenizer(line, ".=");
            int shift = 0;
            boolean cancel_menu_line = false;
            while (st.hasMoreTokens() && !cancel_menu_line) {
              String el = st.nextToken();
              if (shift == 1) {
                String menu_number = el.trim();
                if ("ITEMS".equals(menu_number)) {
                  // ITEMS = #
                  number_of_items = Integer.parseInt(st.nextToken().trim());
                  cancel_menu_line = true;
                }
                else if (last_menu_number.equals(menu_number)) {
                  // A line with the current number joins the open block. A new number closes the
                  // open block, stores its hidden flag, and starts a new block.
                  last_menu_block += line + "\n";
                }
                else {
                  if (last_menu_block.length() > 0) {
                    menu_blocks.add(last_menu_block);
                    hidden_blocks.add(last_menu_hidden);
                    last_menu_block = line + "\n";
                    last_menu_hidden = "";
                    last_menu_number = menu_number;
                  }
                }
              }
              else if (shift == 3) {
                // .NAME =

                if ((el.indexOf("Edit") != -1 && !imSession.hasRight("oA"))
                 || (el.indexOf("Check") != -1 && !imSession.hasRight("cA"))
                 || (el.indexOf("Cancel") != -1 && !imSession.hasRight("xA"))) {
                  // The hidden flag belongs to the block being built. The count drops only once
                  // per block, even when several of its lines match.
                  if (!"Y".equals(last_menu_hidden)) number_of_items -= 1;
                  last_menu_hidden = "Y";
                }
              }
              shift++;
            }
          }
          else {
            imSession.out.println(line);
          }
        }
        line_count++;
      }

      // The last block has no following number to close it, so it is stored here.
      if (last_menu_block.length() > 0) {
        menu_blocks.add(last_menu_block);
        hidden_blocks.add(last_menu_hidden);
      }

      imSession.out.println(
          "MENU.ITEMS = " + number_of_items);

      int menu_number = 0;
      for (int ii = 0; ii < menu_blocks.size(); ii++) {
        if (!"Y".equals(hidden_blocks.get(ii))) {
          imSession.out.println();

          menu_number++;
          // Delimiters are kept here, so "MENU.2.NAME = x" splits into "MENU", ".", "2" and so on.
          // Index 2, the old number, is replaced by the running number, and "\n" tokens are
          // printed as they are. With blocks 1, 2 and 3 and block 2 hidden, the output numbers the
          // visible blocks 1 and 2.
          lines = new StringTokenizer((String) menu_blocks.get(ii), "\n", true);
          line_count = 0;
          while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            if (line != null) {
              StringTokenizer st = new StringTokenizer(line, ".=", true);
              int shift = 0;
              while (st.hasMoreTokens()) {
                String el = st.nextToken();
                if (shift == 2) {
                  imSession.out.print(menu_number);
                }
                else {
                  imSession.out.print(el);
                }
                shift++;
              }
            }
            line_count++;
          }
        }
      }
    }
  }

  /**
   * Adds the text before the first comma of each non-blank line that does not start with "#" to
   * m_neededColids. Lines without a comma add nothing, and duplicates collapse in the set.
   */
  private static void getNeededColids (String configfilename) {
    String content = getConfigContent(configfilename);
    if (content != null && 0 < content.length()) {
      StringTokenizer st = new StringTokenizer(content, "\n");
      while (st.hasMoreTokens()) {
        String line = st.nextToken();
        if (!"".equals(line) && !line.startsWith("#")) {
          int firstCommaLoc = line.indexOf(",");
          if (firstCommaLoc != -1) {
            String colid = line.substring(0, firstCommaLoc).trim();
            m_neededColids.add(colid);
            Helper.DEBUG("getNeededColids", "added: " + colid);
          }
        }
      }
    }
  }

  /**
   * Returns the given colids plus each needed colid that IMBaseFieldManager knows a table for and
   * that the layout's default data source places in one of its tables. The set has no order. With
   * no needed colids, it returns the given colids without loading the layout.
   */
  public static Set<String> addNeededFieldsSet(String[] theColids,
                                 IMSession imSession,
                                 String layoutTableName) {
    Set<String> ret = new HashSet<>();
    for (int ii = 0; ii < theColids.length; ii++) {
      ret.add(theColids[ii]);
    }

    if(m_neededColids.isEmpty()){
      return ret;
    }

    DBLayoutDataSource dbl = DBLayoutFactory.getDefaultDBLDS(imSession,layoutTableName);

    for (String colid : m_neededColids) {

      // colid must belong to a table
      if (IMBaseFieldManager.staticGetTableNames(colid) != null) {

        // colid must belong to a direct member of the filteretDBLDS
        if (dbl.getTableFor(colid) != null) {
          ret.add(colid);
        }
      }
    }

    return(ret);
  }

  /**
   * Returns the original array, in its original order, when there are no needed colids. Otherwise
   * it returns an array built from the set, in no fixed order.
   */
  public static String[] addNeededFields(String[] theColids,
                                 IMSession imSession,
                                 String layoutTableName) {
    if(m_neededColids.isEmpty()){
      return theColids;
    }
    else{
      return addNeededFieldsSet(theColids,imSession,layoutTableName).toArray(new String[0]);
    }
  }

  /**
   * Copies the PACS request values into a new context file under scheduler colids, such as ACCN to
   * 0ZAN and cBack to backToPACS, skipping keys without a value. It returns the context name under
   * which the file was written.
   */
  public static String remapAndWritePACSParams(IMSession imSession) {
    IMRequest imRequest = imSession.imRequest;
    IMProperties props = new IMProperties();
    String[][] mappings = {{"ACCN", "0ZAN"}, {"PANM", "0NAM"}, {"PAID", "0UPI"},
                          {"PDOB", "0BDT"}, {"PHRF", "0XNA"}, {"CPT4", "0HCP"},
                          {"DSCR", "0HNA"}, {"STNM", "0DAE"}, {"STAT", "0ZST"},
                          {"SCHD", "0ZSS"}, {"ICD9", "0ZI9"},
                          {"PSEX", "0SEX"}, {"MODY", "0DTY"},
                          {"BDYP", "0HBP"},
                          {"cBack", "backToPACS"}};
    for (int ii = 0; ii < mappings.length; ii++) {
      String key = mappings[ii][0];
      String mapped = mappings[ii][1];
      String value = imRequest.getVal(key);
      if (value != null) {
        props.setProperty(mapped, value);
      }
    }
    String name = IMRequest.createContextName(imSession);
    props.recWrite(imRequest.getContextFileName(name));
    return(name);
  }

  /**
   * Returns the cDispField parameters for a layout table's value selector popup, each prefixed
   * with an HTML-escaped ampersand for use inside a page attribute. Unknown tables give "".
   */
  public static String getPopupTableFields(IMSession imSession, String tableName) {
    String result = "";
    String prefix = "&amp;cDispField=";
    if ("schDevice".equals(tableName)) {
      result = result
               +prefix+"0DNA"
               +prefix+"0DAE"
               +prefix+"0DTY"
               +prefix+"0DLO";
    }
    else if ("schProcedure".equals(tableName)) {
      result = result
               +prefix+"0HNA"
               +prefix+"0HTY"
               +prefix+"0HBP"
               +prefix+"0HLA"
               +prefix+"0HCP"
               +prefix+"0HTI";
    }
    else if ("schPatient".equals(tableName)) {
      result = result
               +prefix+"0UPI"
               +prefix+"0NAM"
               +prefix+"0BDT"
               +prefix+"0SSN"
               +prefix+"0PAD"
               +prefix+"0PCI"
               +prefix+"0PSE";
    }
    else if ("schReferrer".equals(tableName)) {
      result = result
               +prefix+"0XNA"
               +prefix+"0XPI"
               +prefix+"0XCP"
               +prefix+"0XOA"
               +prefix+"0XCI"
               +prefix+"0XST"
               +prefix+"0XOP"
               +prefix+"0XOF";
    }

    return(result);
  }

  /**
   * Returns the 0EID of the first device-procedure row with the given 0EDI and 0EPI, or null when
   * none matches. Errors become a RuntimeException.
   */
  public static String getDeviceProcedureID(String device, String procedure) {
    try {
      String devProcTableName = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
      String IDFieldName = IMBaseFieldManager.staticGetDbName("0EID");
      String deviceFieldName = IMBaseFieldManager.staticGetDbName("0EDI");
      String procedureFieldName = IMBaseFieldManager.staticGetDbName("0EPI");
      String aux_sql = "select * from " + devProcTableName
          + " where " + deviceFieldName + " = ?"
          + " AND " + procedureFieldName + " = ?";
      Helper.DEBUG("getDeviceProcedureID","query: "+aux_sql);
      PreparedStatement s =  IMEnv.getDB().prepareStatement(aux_sql);
      s.setString(1, device);
      s.setString(2, procedure);
      ResultSet rs = s.executeQuery();
      if (rs.next()) {
        String id = rs.getString(IDFieldName);
        s.close();
        return id;
      }
      s.close();
      return null;
    }
    catch(Throwable e){
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  /**
   * Returns the 0ETI of the device-procedure whose 0EID is idColValue, or null when there is no
   * such row. Errors become a RuntimeException.
   */
  public static String getDevProcTime(String idColValue) {
    try {
      String devProcTableName = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
      String IDFieldName = IMBaseFieldManager.staticGetDbName("0EID");
      String timeFieldName = IMBaseFieldManager.staticGetDbName("0ETI");
      String aux_sql = "select * from " + devProcTableName
                       + " where " + IDFieldName + " = ?";
      Helper.DEBUG("getDevProcTimeID","query: "+aux_sql);
      PreparedStatement s =  IMEnv.getDB().prepareStatement(aux_sql);
      s.setString(1, idColValue);
      ResultSet rs = s.executeQuery();
      if (rs.next()) {
        String time = rs.getString(timeFieldName);
        s.close();
        return time;
      }
      s.close();
      return null;
    }
    catch(Throwable e){
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  /**
   * Copies every non-empty request value for the layout's colids into rec. Missing or empty values
   * leave the field as it was.
   */
  public static void setFieldsFromRequest(DBLDSRecord rec, IMRequest imRequest, String layoutTableName) {
    for (String colid : IMBaseFieldManager.getColidSet(layoutTableName)) {
      String fieldval = imRequest.getVal(colid);
      if (fieldval != null && !"".equals(fieldval)) {
        rec.setValue(colid, fieldval);
      }
    }
  }

  /**
   * Prints an HTML summary of the request. The patient name, accession number, description and
   * date lines always appear and are filled when present. The selected device, procedure and
   * patient lines appear only when given. Values are html-encoded, and names and dates are first
   * formatted by their IMType. Output errors are only printed to stderr.
   */
  public static void createCorrectionSelected(IMSession imSession) {
    String out = "";
    out += "&nbsp;&nbsp;Study Information<br>";

    String ret = imSession.imRequest.getVal("0NAM");
    out += "&nbsp;&nbsp;&nbsp;&nbsp;Patient Name: ";
    if (ret != null) {
      IMType imType = IMType.getTypeForColid("0NAM");
      out += Helper.htmlEncode(imType.displayText(ret));
    }

    String accessionNumber = imSession.imRequest.getVal("0ZAN");
    out += "<br>&nbsp;&nbsp;&nbsp;&nbsp;Accession Number: ";
    if (accessionNumber != null) {
      out += Helper.htmlEncode(accessionNumber);
    }

    String desc = imSession.imRequest.getVal("0HNA");
    out += "<br>&nbsp;&nbsp;&nbsp;&nbsp;Description: ";
    if (desc != null) {
      out += Helper.htmlEncode(desc);
    }

    ret = imSession.imRequest.getVal("0ZSS");
    out += "<br>&nbsp;&nbsp;&nbsp;&nbsp;Date: ";
    if (ret != null) {
      IMType imType = IMType.getTypeForColid("0ZSS");
      out += Helper.htmlEncode(imType.displayText(ret));
    }

    ret = imSession.imRequest.getVal("DeviceName");
    if (ret != null) {
      out += "<br><br>&nbsp;&nbsp;Device Selected: "+Helper.htmlEncode(ret)+"<br>";
    }

    ret = imSession.imRequest.getVal("ProcedureName");
    if (ret != null) {
      out += "&nbsp;&nbsp;Procedure Selected: "+Helper.htmlEncode(ret)+"<br>";
    }

    ret = imSession.imRequest.getVal("PatientName");
    if (ret != null) {
      IMType imType = IMType.getTypeForColid("0NAM");
      out += "&nbsp;&nbsp;Patient Selected: "+Helper.htmlEncode(imType.displayText(ret))+"<br>";
    }
    try {
      imSession.out.println(out);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the correction page for one object type chosen by cOp, defaulting to "Device". The page
   * has a drop-down filled by LooseMatching, a button that opens the value selector table,
   * optional Add New Patient and Back buttons, and a Cancel button. Choosing an option, or a value
   * passed to applySelectedValue, reloads the correction-done page with "<op>Select=Apply" and the
   * chosen id. cOp must be Device, Procedure, Patient or Referrer; any other value leaves lm null
   * and getMatchingObjects throws.
   */
  public static void createCorrection(IMSession imSession) {
    String op = imSession.request.getParameter("cOp");
    if (op == null || "".equals(op)) {
      op = "Device";
    }
    String context = imSession.request.getParameter("cContext");

    try {
      String out = "";

      LooseMatching lm = null;
      String table = null;
      String id = null;
      String dispFields = null;
      String queryFields = "";

      String headerObj = op;
      // Only the heading uses the longer name. The select name and the request keys keep
      // "Referrer".
      if (headerObj.equals("Referrer")){
        headerObj = "Referring Physician";
      }
      out += "<font size=4>Select "+headerObj+"<br></font>";
      out += "<form method=post action=/scheduler/correctiondone.jsp>";

      out += "<select name=\""+op+"\" ";
      out += "onChange='l=options[selectedIndex].value;";
      out += "document.location.href=\""+"/scheduler/correctiondone.jsp?cContext="+Helper.URLEncode(context)+"&"+op+"Select=Apply&"+op+"="+"\"+l;'";
      out += ">";
      out += "<option value=\"\" selected>---</option>";

      if (op.equals("Device")) {
        lm = new LooseMatching("deviceMatch.cfg",
                             new String[] {"0DNA","0DAE"},
                             "0DID");
        table = IMEnvBase.getEnv("SCHEDULERDEVICETBL");
        id = "0DID";
        dispFields = SchedulerInterface.getPopupTableFields(imSession,"schDevice");
        String dTy = imSession.imRequest.getVal("0DTY");
        if (dTy != null && !"".equals(dTy)) {
          queryFields += "&amp;qf_0DTY="+dTy;
        }
      }
      else if (op.equals("Procedure")) {
        // Procedures are matched only for the device in 0DID and only when non-blocking, through
        // m_notBlockProcedureWhereClause. The popup gets the same device filter through cJoinPath
        // and qf_0DID.
        String deviceIDFieldName = IMBaseFieldManager.staticGetDbName("0EDI");
        String deviceID = imSession.imRequest.getVal("0DID");
        String devProcTable = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
        String deviceTable = IMEnvBase.getEnv("SCHEDULERDEVICETBL");
        lm = new LooseMatching("procedureMatch.cfg",
                             new String[] {"0HNA"},
                             "0HID",deviceIDFieldName+"='"+Helper.sqlEncode(deviceID)+"'"+SchedulerInterface.m_notBlockProcedureWhereClause,
                             new String[]{devProcTable,deviceTable});
        table =  IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
        id = "0HID";
        dispFields = SchedulerInterface.getPopupTableFields(imSession,"schProcedure");
        String joinParams = "&amp;cJoinPath="+deviceTable+"_"+devProcTable;
        queryFields += joinParams+"&amp;qf_0DID="+deviceID;
      }
      else if (op.equals("Patient")) {
        lm = new LooseMatching("patientMatch.cfg",
                               new String[] {"0NAM", "0BDT","0UPI"},
                               "0PAI");
        table = IMEnvBase.getEnv("SCHEDULERPATIENTTBL");
        id = "0PAI";
        dispFields = SchedulerInterface.getPopupTableFields(imSession,"schPatient");
      }
      else if (op.equals("Referrer")) {
        lm = new LooseMatching("referrerMatch.cfg",
                               new String[] {"0XNA"},
                               "0XID");
        table = IMEnvBase.getEnv("SCHEDULERREFERRERTBL");
        id = "0XID";
        dispFields = SchedulerInterface.getPopupTableFields(imSession,"schReferrer");
        out += "<option value=\"\">NONE</option>";
      }

      // opt[0] holds the option values and opt[1] the labels at the same index. A null result or a
      // null opt[0] leaves only the fixed options.
      String[][] opt = lm.getMatchingObjects(imSession.imRequest, table);

      if (opt != null && opt[0] != null) {
        for (int ii = 0; ii < opt[0].length; ii++) {
          out += "<option value=\""+opt[0][ii]+"\">"+opt[1][ii]+"</option>";
        }
      }

      out += "</select>&nbsp;&nbsp;";

      out += "<script language=\"JavaScript\" src=\"/cases/js/imPopup.js\"></script>";
      out += "<script language=\"JavaScript\" src=\"/cases/js/LayoutScripts.js\"></script>";

      String url = "/scheduler/valueSelectorPopupTable.jsp?cTable="+
          table+"&amp;cIDField="+id+"&amp;cInputID=xxx"+dispFields+queryFields;
      String jsCmd = "void IMpopup('"+url+"', 'Value_selector', 1200, 800)";
      out += JSHelper.getJsButtonLink(imSession,
                             jsCmd,
                             "dotdotButton",24,24, "Select From Table");

      out += "<Script language=javascript>";
      out += "function applySelectedValue(inputID, inputVal, dispValues) {";
      out += "this.document.location=\""+
             "/scheduler/correctiondone.jsp?cContext="+Helper.URLEncode(context)+"&"+op+"Select=Apply&"+op+"="+"\"+escape(inputVal); }";
      out += "</script>";

      // Add New Patient appears only on the Patient step and only for users with right Ap. It
      // returns to this page with the same context.
      if (op.equals("Patient") && imSession.hasRight("Ap")){
        out += "&nbsp;&nbsp;";
        String pBack = "/scheduler/correction.jsp?cOp=Patient&cContext="+context;
        url = "/scheduler/patients.jsp?cOp=NewCorrection&cContext="+context+"&cBack="+Helper.URLEncode(pBack);
        out += JSHelper.getJsButtonSLink(imSession,
                              url,
                              "newButton", 0, 0, "Add New Patient");
      }

      out += "<br><br>";
      // Every step except Device gets a Back button to the previous selection.
      if (!op.equals("Device")){
        String url1 = "/scheduler/correctiondone.jsp?cContext="+context+"&BackFrom"+op+"="+"Apply";
        out += JSHelper.getJsButtonSLink(imSession,
                              url1,
                              "Back",0,0,"Back to Previous Selection");
        out += "&nbsp;&nbsp;";
      }

      // Cancel leads to backToPACS from the request, or to the QC index page when that value is
      // missing or empty.
      String redirEnd = imSession.imRequest.getVal("backToPACS");
      if (redirEnd == null || "".equals(redirEnd)) {
        redirEnd = "/qc/index.jsp";
      }
      Helper.DEBUG("createCorrection","redirEnd: "+redirEnd);

      out += JSHelper.getJsButtonSLink(imSession,
                           redirEnd,
                           "Cancel", 0, 0, "Cancel Order Creation");

      out += "</form>";
      imSession.out.println(out);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Create a list of orders on the same day of the given patient.
   * These orders must be non-checked in ones, and must not contain
   * the given order (pOrderIDColValue).
   *
   * @param imSession - session
   * @param pOrderIDColValue - order, which will be excluded
   * @param pPatientIDColValue - patient's IDColValue
   * @param pOrderDateTimeBased - this date will be used to find the other created
   *       orders
   * @return true, if there is any more created order this day
   */
  public static boolean generateOtherCheckInOrders (
    IMSession imSession,
    String pOrderIDColValue,
    String pPatientIDColValue,
    String pOrderDateTimeBased
    ) {
    // Searches the patient's orders from 000000 to 235959 of the day part, excluding the given
    // order and requiring 0ZCS -100. When any are found, it lists them and adds a Check In button
    // that passes the first id as c0ZID and the rest as cOtherIDs, plus a Cancel link to cBack. An
    // empty day part returns false without running a query.
    if (pOrderIDColValue != null
        && pPatientIDColValue != null
        && pOrderDateTimeBased != null) {
      String day = IMTypeDA_TM.getDatePart(pOrderDateTimeBased);
      if ("".equals(day)) return false;
      boolean createdFound = false;
      Properties queries = new Properties();
      queries.setProperty("0ZSS","("+day+"_000000-"+day+"_235959)()()");
      queries.setProperty("0ZPI",pPatientIDColValue);
      queries.setProperty("0ZID","!"+pOrderIDColValue);
      queries.setProperty("0ZCS","-100");
      DBLayoutDataSource dbl = DBLayoutFactory.getDefaultDBLDS(imSession,"schOrder");
      MTDBIterator iter = new MTDBIterator(dbl,new String[]{"0ZID","0ZAN","0HNA"},queries);
      if (!iter.isEmpty()) {
        try {
          createdFound = true;
          String back = imSession.request.getParameter("cBack");
          imSession.out.println("<CENTER><H2>The following other non-checked in Orders found for this Patient on the same day:</H2><br>");
          String idColVal1 = "";
          String idColVal2 = "";
          boolean first = true;
          // iterate trough and write all the orders
          while (iter.next()) {
            imSession.out.println("<b>Accession No.:</b> " + iter.getValue("0ZAN") + " <b>Procedure:</b> " + iter.getValue("0HNA") + "<br>");
            if (first) {
              first = false;
              idColVal1 += "&c0ZID="+iter.getValue("0ZID");
            }
            else {
              idColVal2 += "&cOtherIDs="+iter.getValue("0ZID");
            }
          }
          // write the buttons
          imSession.out.println("<br>Do you wish to Check in these Orders, too?<br>");
          imSession.out.println("<a href=\"orders.jsp?cOp=MultiCheckIn&cBack="+Helper.URLEncode(back)+idColVal1+idColVal2+"\">"+JSHelper.getJsButton(imSession,  "CheckIn", "Check In Orders") + "</a>");
          imSession.out.println("&nbsp;&nbsp;<a href=\""+Helper.htmlEncode(back)+"\">"+JSHelper.getJsButton(imSession, "/art/b/Cancel", "Cancel") + "</a>");
          imSession.out.println("</CENTER></body></html>");
        }
        catch (IOException ex) {
          throw new RuntimeException("Problem in generateOtherCheckInOrders: " + ex);
        }
      }
      return createdFound;
    }
    else {
      return false;
    }
  }

  /**
   * For tables A and B it builds "select * from A natural join B where f = ?" and returns whether
   * any row has id in idFieldName. idFieldName is used exactly as given, not mapped through
   * staticGetDbName. Errors are logged and return false, the same answer as no match.
   */
  public static boolean isReferenced(String idFieldName, String id, List<String> tables) {
    try {
      String aux_sql = "select * from ";
      boolean first = true;
      for (String tableName : tables) {
        if (first) {
          first = false;
        }
        else {
          aux_sql += " natural join ";
        }
        aux_sql += tableName;
      }
      aux_sql += " where " + idFieldName + " = ?";

      PreparedStatement stmt = IMEnv.getDB().prepareStatement(aux_sql);
      stmt.setString(1, id);
      ResultSet rs = stmt.executeQuery();

      boolean ret = rs.next();
      stmt.close();
      return(ret);
    }
    catch(Throwable e){
      Helper.DEBUG("SchedulerInterface.isReferenced EXCEPTION: ",Helper.throwable2String(e));
      return(false);
    }
  }

  /**
   * Returns fieldName's value from the row whose idFieldName equals idValue, with both colids
   * mapped to database names first. When several rows match, the last one read wins. No row, or an
   * error, returns null.
   */
  public static String getFieldByID(String tableName, String idFieldName, String idValue, String fieldName) {
    try {
      String IDDbName = IMBaseFieldManager.staticGetDbName(idFieldName);
      String fieldDbName = IMBaseFieldManager.staticGetDbName(fieldName);
      String aux_sql = "select " + fieldDbName + " from " + tableName;
      aux_sql += " where " + IDDbName + " = ?";

      PreparedStatement stmt = IMEnv.getDB().prepareStatement(aux_sql);
      stmt.setString(1, idValue);
      ResultSet rs = stmt.executeQuery();

      String val = null;

      while (rs.next()) {
        val = rs.getString(fieldDbName);
      }
      stmt.close();
      return(val);
    }
    catch(Throwable e){
      Helper.DEBUG("SchedulerInterface.getFieldByID EXCEPTION: ",Helper.throwable2String(e));
      return(null);
    }
  }

  /**
   * Prints each calendar setting as "name<TAB>value". It reads the user's calendarSettings.cfg
   * when it exists, otherwise the default file in SCHEDULER_HOME/cfg.
   */
  public static void sendCalendarSettings(IMSession imSession) throws IOException {
    String userID = imSession.getProfileUser();
    IMProperties prop = new IMProperties();

    String settingsPath = null;
    if (userID != null) settingsPath = IMEnvBase.getEnv("USERS_DATA") + "/" + userID + "/calendarSettings.cfg";

    if (settingsPath != null && new File(settingsPath).exists()) {
      prop.recRead(settingsPath);
    }
    else {
      prop.recRead(IMEnvBase.getEnv("SCHEDULER_HOME") + "/cfg/calendarSettings.cfg");
    }
    Enumeration en = prop.propertyNames();
    while (en.hasMoreElements()) {
      String name = (String)en.nextElement();
      String value = prop.getProperty(name);
      imSession.out.println(name+"\t"+value);
    }
  }

  /**
   * Saves calendar settings for the profile user. It starts from the user's file or the default,
   * overlays every request parameter that has a value, and writes the result to the user's file. A
   * null user gets ERROR, and nothing is written.
   */
  public static void setCalendarSettings(IMSession imSession) throws IOException {
    String userName = imSession.getProfileUser();

    if (userName == null) {
      imSession.out.println("#Result=ERROR");
      imSession.out.println("#Error=User cannot be detected!");
      return;
    }

    IMProperties prop = new IMProperties();

    String settingsPath = IMEnvBase.getEnv("USERS_DATA") + "/" + userName + "/calendarSettings.cfg";

    if (settingsPath != null && new File(settingsPath).exists()) {
      prop.recRead(settingsPath);
    }
    else {
      prop.recRead(IMEnvBase.getEnv("SCHEDULER_HOME") + "/cfg/calendarSettings.cfg");
    }

    Enumeration en = imSession.imRequest.getParameterNames();
    while (en.hasMoreElements()) {
      String name = (String)en.nextElement();
      String value = imSession.imRequest.getVal(name);
      if (value != null) {
        prop.setProperty(name,value);
      }
    }

    prop.recWrite(settingsPath);
    imSession.out.println("#Result=OK");
  }

  // Writes a description of the changed fields into the 0LIN log property
  public static void logChangedFields(Set<FieldInstancePointer> changedFields, Properties aProps, DBLDSEntry dblEntry) {
    // The flag starts false and becomes true after the first entry, so "Changed fields: \n" heads
    // the text once and later entries are separated by " \n ". Two changes give "Changed fields:
    // \nColid: A , Old Value: 1 , New Value: 2  \n Colid: B ...". An empty set, or one where no
    // record is found, sets 0LIN to "".
    boolean first = false;
    String str = "";
    for (FieldInstancePointer fip : changedFields) {
      String colid = fip.m_sfieldID;
      if (colid != null) {
        DBLDSRecord rec = dblEntry.getRecord(fip.m_source.m_stable, fip.m_rowIDs);

        if (rec != null) {
          String newValue = rec.getCurrentValue(colid, null);
          String oldValue = rec.getOldValue(colid, null);
          if (!first) {
            str += "Changed fields: \n";
          }
          else {
            str += " \n ";
          }
          first = true;
          str += ("Colid: " + colid + " ");
          if (oldValue != null) str += (", Old Value: " + oldValue+ " ");
          if (newValue != null) str += (", New Value: " + newValue+ " ");
        }
      }
    }
    aProps.setProperty("0LIN", str);
  }

  public static void setNewAdminVersionIfNeeded(String[] theColids,
                        Set<FieldInstancePointer> changedFields,
                        IMSession imSession,
                        String layoutTableName) {
    // Bumps the admin version when any changed field is among theColids or the needed colids that
    // schOrder can supply. One match is enough, and the loop stops there.
    Set<String> colids = addNeededFieldsSet(theColids,imSession,"schOrder");
    for (FieldInstancePointer fip : changedFields) {
      String colid = fip.m_sfieldID;
      if (colid != null && colids.contains(colid) ) {
        setNewAdminVersion();
        break;
      }
    }
  }

  /**
   * URL-decodes backVal and returns the cContext value up to the next "&" or the end of the
   * string. For example, "a=1&cContext=abc&b=2" gives "abc". It returns null when there is no
   * cContext.
   */
  public static String getContextFromBack(String backVal) {
    String back2 = Helper.URLDecode(backVal);
    String context = null;
    int i = back2.indexOf("cContext=");
    if (i != -1) {
      i += ("cContext=".length());
      int j = back2.indexOf("&", i);
      if (j == -1) {
        context = back2.substring(i);
      }
      else {
        context = back2.substring(i,j);
      }
    }
    return(context);
  }

  /**
   * Counts distinct orders with a "Schedule" log row of type Order whose LOGEVENTDATE lies between
   * startTime and endTime, both ends included. Reschedules are logged as "Reschedule" and are not
   * counted. SQL errors are logged and return 0.
   */
  public static int getOrderNum(String startTime, String endTime) {
    String logTableName = IMEnvBase.getEnv("SCHEDULERLOGTBL");
    PreparedStatement stmt;
    int ret = 0;
    try {
      String qry = "select count(distinct("+IMBaseFieldManager.staticGetDbName("0LOI")+")) from "+logTableName+" where "
                   +IMBaseFieldManager.staticGetDbName("0LTA")+"='Order' AND "
                   +IMBaseFieldManager.staticGetDbName("0LAC")+"='Schedule' AND "
                   +"LOGEVENTDATE >=? AND "
                   +"LOGEVENTDATE <=?";
      stmt = IMEnv.getDB().prepareStatement(qry);
      // Try-with-resources on the existing statement variable closes it after the count is read.
      try (stmt) {
        stmt.setString(1, startTime);
        stmt.setString(2, endTime);
        ResultSet resSet = stmt.executeQuery();
        if (resSet.next()) {
          ret = resSet.getInt(1);
        }
      }
    }
    catch (SQLException ex) {
      Helper.ERRORLOG("getCreatedOrders", "ERROR: " + Helper.throwable2String(ex));
    }
    return(ret);
  }

  /**
   * Adds i seconds through GregorianCalendar, which carries into minutes, hours and days, so a
   * time part of 235959 plus 1 becomes 000000 on the next day. checkCollision uses -1 and +1 to
   * shift its exclusive bounds.
   */
  public static String addToDateTime(String calcDayTimeStr, int i) {
    GregorianCalendar gc = Helper.getCalendarFromDate(calcDayTimeStr);
    gc.add(GregorianCalendar.SECOND, i);
    return Helper.calcDayTimeStr(gc);
  }
}

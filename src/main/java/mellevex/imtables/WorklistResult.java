/*
 * Builds and runs the worklist query over the "pacsStudy" data source by overriding the parent's
 * select, where, group-by, order and limit hooks. Three modes shape the SQL: prefetch (one grouped
 * row per study with an object count), updating (only the studies named in the request, with
 * required and refreshing columns), and the normal paged listing restricted by folder and,
 * optionally, by local load state. generateResult runs the query and the count query, then logs
 * results above a size threshold; nextRow and countAll apply the optional row limit. Neighbouring
 * studies are found by scanning the result (findRowByID) or by keyset queries
 * (getNeighbourRowsByValues), and expandRow adds prior studies as extra rows.
 */
package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.ExpandableResult;
import mellevex.tables.Limited;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;
import mellevex.util.Syslog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class WorklistResult extends DBLDSWrapperNatSqlResult implements ExpandableResult, Limited {

  /**
   * Parallel to PREFETCH_FIELDS: in prefetch expansion, column id i is filled from result column
   * i, so both arrays must keep the same length and order.
   */
  private static final String[] PREFETCH_COLIDS = new String[] {
    "SYUI", "PANM", "N___", "MODY"
  };
  /**
   * Result column labels of the prefetch select; "N" is the COUNT(*) alias written by
   * createSelectClause.
   */
  private static final String[] PREFETCH_FIELDS = new String[] {
    "STYIUID", "PNAME", "N", "MODALITY"
  };
  /**
   * Offset of the first row of the current page, set in createLimitClause; e.g. page 3 with page
   * size 25 gives 50.
   */
  int m_firstRow;
  int m_countRows;
  /**
   * Absolute row position used for the row limit; it starts at m_firstRow, so the limit counts
   * rows of the whole list, not of the page.
   */
  int m_rowCounter;
  /**
   * -1 means no limit.
   */
  int m_rowLimit = -1;
  boolean m_prefetch;
  boolean m_changedFirst;
  boolean m_bLocalOnly;
  /**
   * When true, createLimitClause writes no LIMIT, so all matching rows are listed.
   */
  boolean m_listWholeTable;

  /**
   * With global set, the where clause gets no FOLDER restriction.
   */
  public void setGlobal(boolean b) {
    isGlobal = b;
  }
  private boolean isGlobal = false;

  /**
   * Must run after construction, because initWorklistResult sets the required fields; afterwards
   * the updating select lists only the refreshing fields.
   */
  public void ignoreRequiredFields() {
    m_requiredFields = new String[0];
  }

  /**
   * Casts m_tableParams to WorklistTableParams, so any other parameter type fails here with a
   * ClassCastException. "LOCAL" becomes the default RSRC value of expanded rows.
   */
  private void initWorklistResult(boolean localWQ) {
    m_requiredFields = wlrRequiredFields;
    m_expMode = m_tableParams.getExpMode();
    WorklistTableParams tp = (WorklistTableParams) m_tableParams;
    m_prefetch = tp.isPrefetch();
    m_changedFirst = tp.isChangedFirst();
    m_bLocalOnly = tp.isLocalOnly();
    m_rowLimit = tp.getRowLimit();
    m_listWholeTable = localWQ;
    m_recordSource = "LOCAL";
  }
  /**
   * Column ids always selected in updating mode, merged with the refreshing fields.
   */
  final static String[] wlrRequiredFields = new String[]{"PANM", "DATE", "SYUI", "SSUI", "STAT", "PRST", "NIMG", "NIST", "CHGD", "NSRC", "SONR", "STDE"};

  private static DBLayoutDataSource createDataSource(IMSession session) {
    return DBLayoutFactory.getDefaultDBLDS(session, "pacsStudy");
  }

  /**
   * An updating descriptor also lists the whole table, because isUpdating is passed as localWQ;
   * caching is on.
   */
  public WorklistResult(IMSession session, TableDescriptor td) {
    this(session, td, td.isUpdating(), true);
  }

  private static TableDescriptor createDefaultTableDescriptor(WorklistTableParams params) {
    TableDescriptor td = new TableDescriptor("/cases/index.jsp");
    td.setTableParams(params);
    return td;
  }

  public WorklistResult(IMSession session, WorklistTableParams params) {
    this(session, createDefaultTableDescriptor(params));
  }

  public WorklistResult(IMSession session, WorklistTableParams params, boolean localWQ, boolean cache) {
    this(session, createDefaultTableDescriptor(params), localWQ, cache);
  }

  /**
   * Worklist options are read only after the parent constructor returns, so until then m_rowLimit
   * and the flags hold Java defaults (0 and false).
   */
  public WorklistResult(IMSession session, TableDescriptor td, boolean localWQ, boolean bCache) {
    super(td,
            createDataSource(session),
            td.isUpdating()
            ? 2
            : 1,
            true, bCache);
    initWorklistResult(localWQ);
  }

  /**
   * Caps the count by the row limit; e.g. a limit of 100 with 250 matches gives 100, and a
   * negative limit gives 250.
   */
  public int countAll() {
    if (m_rowLimit < 0) {
      return super.countAll();
    } else {
      return Math.min(m_rowLimit, super.countAll());
    }
  }

  protected QueryPart createSelectClause() {
    // Prefetch selects one grouped row per study, with N counting its rows in the object view.
    if (m_prefetch) {
      Set tables = new HashSet();
      tables.add(DBLayoutFactory.studyTable);
      tables.add(DBLayoutFactory.objectView);
      return new QueryPart("STYIUID, " + "SRCSTUDY,PNAME,MODALITY,COUNT(*) as N", tables);
    }
    // Updating mode selects the union of required and refreshing fields; a HashSet holds them, so
    // column order is not fixed and duplicates appear once.
    if (m_descriptor.isUpdating()) {
      Set neededTables = new HashSet();
      StringBuilder sctext = new StringBuilder();
      Helper.DEBUG("refreshingFields=" + m_refreshingFields);

      Set fields = new HashSet();
      fields.addAll(Arrays.asList(m_requiredFields));
      fields.addAll(m_refreshingFields);

      for (String colid : (Set<String>) fields) {
        // A calculated field needs the tables of every column it depends on, plus its own select
        // fragment.
        if (IMBaseFieldManager.staticIsCalculated(colid)) {
          for (Object dbcolid : IMBaseFieldManager.staticGetDependingColids(colid)) {
            neededTables.add(m_dataSource.getTableFor((String) dbcolid));
          }
          sctext.append(getCalcSelClausePart(colid));
        } else {
          neededTables.add(m_dataSource.getTableFor(colid));
          sctext.append("," + IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbName(colid));
        }
      }
      // Drops the first character, the comma that each non-calculated column writes before its
      // name; e.g. ",A,B" becomes "A,B".
      String selectClause = sctext.substring(1);
      return new QueryPart(selectClause, neededTables);
    }
    return super.createSelectClause();
  }

  protected String createGroupByClause() {
    // Grouping by study makes COUNT(*) count the object rows of each study.
    if (m_prefetch) {
      return " group by STYIUID";
    } else {
      return "";
    }
  }

  protected QueryPart createWhereClauseQP() {
    // Updating mode returns only the ID filter, without the base, folder or local conditions. E.g.
    // parameters id_1.2 and id_3.4 give " AND STYIUID IN ('1.2', '3.4')".
    if ((m_descriptor != null) && (m_descriptor.isUpdating())) {
      // restrict to the studies passed as "id_<STYIUID>" request parameters
      IMRequest ir = m_tableParams.getRequest();
      StringBuilder sb = new StringBuilder(" AND STYIUID IN (");
      boolean start = true;
      for (Enumeration params = ir.getParameterNames(); params.hasMoreElements();) {
        String name = (String) params.nextElement();
        if (name.startsWith("id_")) {
          sb.append((start ? "" : ", ") + "'" + sqlEscape(name.substring(3)) + "'");
          start = false;
        }
      }
      // With no id_ parameters, "1=2" matches nothing and avoids an empty IN ().
      if (start) {
        return new QueryPart(" AND 1=2");
      }
      sb.append(")");
      return new QueryPart(sb.toString());
    }
    QueryPart wherePart = super.createWhereClauseQP();
    StringBuilder whereClause = new StringBuilder(wherePart.m_queryPart);
    Set neededTables = new HashSet();
    neededTables.addAll(wherePart.m_neededTables);
    boolean local = m_bLocalOnly;
    // Prefetch needs object rows with nonzero image size and turns off the local-only filter.
    if (m_prefetch) {
      whereClause.append(" AND IROWS<>0 AND ICOLUMNS<>0");
      neededTables.add(DBLayoutFactory.objectView);
      local = false;
    }
    // Local-only keeps studies whose LOAD expression is positive on this workstation; that
    // expression reads the cache table.
    if (local) {
      whereClause.append(" AND " + getSqlform("", "LOAD") + ">0");
      neededTables.add(DBLayoutFactory.cacheTable);
    }
    if (!isGlobal) {
      whereClause.append(" AND FOLDER='" + sqlEscape(((WorklistTableParams) m_tableParams).getFolderName(false)) + "'");
    }
    return new QueryPart(whereClause.toString(), neededTables);
  }

  protected QueryPart createOrderPart(String[] sortStrings) {
    String extraPart = "";
    // The extra key needs both the changed-first option and extra ordering enabled;
    // getNeighbourRowsByValues turns changed-first off for its queries.
    if (this.m_changedFirst && this.m_tableParams.isExtraOrderingEnabled()) {

      String changed = m_sqlFilter.getDbName("CHGD");
      String stat = m_sqlFilter.getDbName("STAT");
      // DESC on the boolean puts changed studies with STAT above 0 ahead of all others; a NULL
      // CHGD counts as unchanged.
      extraPart = ",(NOT isnull(" + changed + ") AND " + changed + "='true' AND " + stat + ">0) DESC";
    }
    QueryPart baseOrderClause = super.createOrderPart(sortStrings);
    // The base order part is also a list of ",key" entries (createQuery writes ORDER BY and drops the
    // first comma), so the extra key placed in front of it becomes the first key.
    String orderClause = extraPart + baseOrderClause.m_queryPart;
    return new QueryPart(orderClause, baseOrderClause.m_neededTables);
  }

  protected String getSqlform(String tablename, String fieldName) {
    // tablename is a prefix written before the column name, and may be empty.
    if ("LOAD".equals(fieldName)) {
      // LOAD only counts for the current workstation
      String wsID = ((WorklistTableParams) m_tableParams).getWorkstationID();
      // Rows loaded by another workstation yield 0, so they fail the ">0" local test.
      return "IF(WSID='" + sqlEscape(wsID) + "'," + tablename + "LOADED,0)";
    } else {
      return tablename + IMBaseFieldManager.staticGetDbName(fieldName);
    }
  }

  // Escapes a value for use inside a single-quoted SQL literal
  private static String sqlEscape(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled first, then quotes; e.g. O'B\ becomes O''B\\. A null comes back as
    // null, which string concatenation writes as the word null.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  protected String createLimitClause() {
    int page = m_tableParams.getPage();
    int pageSize = m_tableParams.getPageSize();
    // Updating and whole-table results are never paged; m_firstRow is set before delegating, and
    // generateResult seeds m_rowCounter from it. Without a limit, m_firstRow keeps its earlier
    // value, 0 on a new instance.
    if ((page > 0) && (pageSize > 0) && !m_listWholeTable && !m_descriptor.isUpdating()) {
      m_firstRow = (page - 1) * pageSize;
      return super.createLimitClause();
    }
    return "";
  }

  private static long getSizeLogThreshold() {
    // A missing or non-numeric property keeps the default of 2000; a value of 0 or below turns
    // logging off in generateResult.
    long thres = 2000L;
    try {
      String strThres = IMEnv.getConfigProperty(RESULTLOGCFGFILE, "sizeThreshold");
      thres = Long.valueOf(strThres);
    } catch (Throwable t) {
    }
    return thres;
  }

  protected boolean generateResult() {
    // A null m_selectQuery after createQuery means nothing can be queried, and the result stays
    // unset.
    createQuery();
    m_numOfResult = -1;
    if (m_selectQuery == null) {
      return false;
    }
    try {
      runQuery();
      // The counter restarts at the page offset so nextRow keeps applying the limit to absolute
      // positions.
      m_rowCounter = m_firstRow;
    } catch (SQLException sqle) {
      Helper.DEBUG("WorklistResult.generateResult", "the query " + m_selectQuery + " throwed " + Helper.throwable2String(sqle));
      return false;
    }
    // The count query must succeed; m_numOfResult, reset to -1 above, is then compared with the
    // threshold.
    if (!runCountQuery()) {
      return false;
    }
    // write a log entry, if the number of selected rows is > threshold.
    long thres = getSizeLogThreshold();
    if (thres > 0) {
      if (m_numOfResult > thres) {
        WorklistTableParams wtp = (WorklistTableParams) m_tableParams;

        String user = wtp.m_user;
        boolean hasParams = wtp.getCompoundListsAsParams().length() > 0;
        String listName = wtp.getListName(false);
        String msg = "The user \"" + user + "\" requested a WorklistResult with " + m_numOfResult + " records" + " at page: " + Helper.getCallerJsp() + (listName.length() > 0 ? ", ListName=" + listName : "")
                + (hasParams ? (", " + Helper.replace(Helper.URLDecode(wtp.getCompoundListsAsParams().substring(2)), "\n", "+")) : "")
                + ", Query was: " + m_selectQuery;
        // Logged at syslog level 6 with the user, the calling page, the list name, the decoded
        // list parameters and the query.
        new Syslog("WorklistResult.java", 0, IMEnvBase.getEnv("LOG_FACILITY")).syslog(6, msg);
      }
    }

    m_hasResult = true;
    return true;
  }

  protected boolean nextRow() {
    if (!super.nextRow()) {
      return false;
    }
    m_rowCounter++;
    // Any limit below 1 means no limit. E.g. limit 60 on page 3 of 25 rows: the counter starts at
    // 50 and passes rows 51 to 60, so the page shows 10 rows.
    return m_rowLimit < 1 || m_rowCounter <= m_rowLimit;
  }

  public boolean reset() {
    boolean result = super.reset();
    if (result) {
      // Reseeds the counter so a second pass is limited the same way.
      m_rowCounter = m_firstRow;
    }
    return result;
  }

  /**
   * Returns {previous UID, next UID} around the given study in the current result order, or null
   * if it is absent or the scan fails. This moves the cursor, and fillRecord then loads the given
   * study's record.
   */
  public String[] findRowByID(String SYUI) {
    if (m_rs == null) {
      return null;
    }
    // Rewinds before scanning; the loop reads m_rs directly, so the row limit does not apply. E.g.
    // rows A, B, C: B gives {A, C} and A gives {null, B}.
    reset();
    String[] result = new String[2];
    result[0] = null;
    result[1] = null;
    try {
      boolean found = false;
      while (m_rs.next()) {
        String studyNum = m_rs.getString("STYIUID");

        // Repeated rows of the same study keep matching and are skipped, so the next entry is the
        // next different UID.
        if (SYUI.equals(studyNum)) {
          found = true;
        } else if (found) {
          result[1] = studyNum;
          break;
        } else {
          result[0] = studyNum;
        }
      }

      if (!found) {
        return null;
      }
    } catch (SQLException ex) {
      return null;
    }
    fillRecord(Arrays.asList(new String[]{SYUI}), false);
    return result;
  }

  protected String getFieldValue(String colid, String deflt) {
    // Multiple values are joined with backslashes; e.g. {"CT", "MR"} gives "CT\MR". Null gives the
    // default and an empty array gives "".
    String[] strs = getFieldValues(colid);
    if (strs == null) {
      return deflt;
    }
    StringBuilder sb = new StringBuilder();

    for (int idx = 0; idx < strs.length; idx++) {
      sb.append("\\" + strs[idx]);
    }
    return sb.length() > 0 ? sb.substring(1) : "";
  };

  /**
   * Reads a column of the current row by label; an SQL error, such as an unknown label, or an SQL
   * NULL both return the default.
   */
  public String getPrefetchFieldValue(String colid, String deflt) {
    if (m_rs == null) {
      return deflt;
    }
    String result = null;
    try {
      result = m_rs.getString(colid);
    } catch (SQLException ex) {
    }

    return (result == null) ? deflt : result;
  }

  public String getPrefetchFieldValue(String colid) {
    return getPrefetchFieldValue(colid, null);
  }

  /**
   * Runs its own query on the study with the session's global restriction; true only if at least
   * one row comes back, and false on any SQL error.
   */
  public boolean isInAccessList(String studyNum) {
    if (studyNum == null) {
      return false;
    }
    StringBuilder whereClause = new StringBuilder(" WHERE STYIUID='" + sqlEscape(studyNum) + "'");
    List tables = new ArrayList();
    addTable(tables, DBLayoutFactory.studyTable);
    QueryPart qp = createGlobRestrClause(0, m_dataSource.getSession().regID);
    addTables(tables, qp.m_neededTables);
    whereClause.append(qp.m_queryPart);
    String qs = "SELECT STYIUID from " + createFromClause(tables) + whereClause;
    try (PreparedStatement cs = IMEnv.getDB().prepareStatement(qs); ResultSet rs = cs.executeQuery()) {
      if (!rs.next()) {
        return false;
      }
    } catch (SQLException SQLe) {
      Helper.DEBUG("query " + qs + " caused " + Helper.throwable2String(SQLe));
      return false;
    }
    return true;
  }

  /**
   *
   * given the STAT column this method returns true if the resource can be
   * opened.
   *
   * @return boolean true if the value of the STAT field does not start
   * with '-'
   */
  public boolean isOpenable() {
    // A missing STAT falls back to "--", so the row counts as not openable.
    return (!getValue("STAT", "--").startsWith("-"));
  }

  /**
   *
   * @return true if the table params are worklist table params denoting a
   * folder, false otherwise
   */
  public boolean isFolder() {
    if (m_tableParams instanceof WorklistTableParams) {
      return ((WorklistTableParams) m_tableParams).isFolder();
    } else {
      return false;
    }
  }

  /**
   * Sort keys use the form getOrderFilterPart parses: a letter for direction, one separator
   * character, then the column id; "a_DATE" is DATE ascending.
   */
  public String[] getExtraSorts() {
    return new String[]{"a_DATE", "a_SYUI"};
  }

  /**
   * Builds a keyset condition over the sort keys. For {a_DATE, a_SYUI}, going next gives " AND
   * (D>'d' OR D='d' AND S>='u')", which reads as D>d or (D=d and S>=u). Going to the previous row,
   * or on a descending key, the comparisons flip to < and <=. Values are compared as string
   * literals.
   */
  private QueryPart getOrderFilterPart(String[] currentSort, Properties values, int fieldNum, boolean doNext) {
    String modString = currentSort[fieldNum];
    boolean ascending = modString.startsWith("a");
    boolean goNext = doNext ? ascending : !ascending;
    String newrel;

    String fieldName = modString.substring(2);
    String studyprop = ((IMBaseFieldManager)m_fieldManager).getDbName(fieldName);
    int commaIndex = studyprop.indexOf(",");

    // A db name of the form "date,time" becomes CONCAT(date, '_', time), so the two columns
    // compare as one value.
    if (commaIndex != -1) {
      // date and time columns are concatenated into one comparable value
      String studydate = studyprop.substring(0, commaIndex);
      String studytime = studyprop.substring(commaIndex + 1);

      String concating = ", '_', ";
      studyprop = "CONCAT(" + studydate + concating + studytime + ")";
    }
    String sqlvalue = sqlEscape(values.getProperty(fieldName));

    String appendix = "";
    Set nts = new HashSet();
    nts.add(m_fieldManager.getTableName(fieldName));
    if (fieldNum < (currentSort.length - 1)) {
      QueryPart subAppendx = getOrderFilterPart(currentSort, values, fieldNum + 1, doNext);

      newrel = goNext ? ">'" : "<'";
      appendix = " AND (" + studyprop + newrel + sqlvalue + "' OR " + studyprop + "='" + sqlvalue + "'"
              + subAppendx.m_queryPart + ")";
      nts.addAll(subAppendx.m_neededTables);
    } else {
      // The last key also accepts equal values; the caller excludes the current study by its UID
      // instead.
      newrel = goNext ? ">=" : "<=";
      appendix = " AND " + studyprop + newrel + "'" + sqlvalue + "'";
    }
    return new QueryPart(appendix, nts);
  }

  /**
   * values holds the current row's values keyed by column id. Returns {previous UID, next UID},
   * with null where none exists.
   */
  public String[] getNeighbourRowsByValues(java.util.Properties values) throws java.sql.SQLException {
    String[] resultStrs = new String[2];
    resultStrs[0] = null;
    resultStrs[1] = null;

    String[] currentSort = getSortWithExtras(m_tableParams.getSort());
    // The neighbour queries run over the whole list: no page LIMIT, no changed-first key.
    boolean wholeTable = m_listWholeTable, changedFirst = m_changedFirst;
    m_listWholeTable = true;
    m_changedFirst = false;

    QueryPart whereClause;

    // In the list order, the first row after the current row is the next study.
    whereClause = getOrderFilterPart(currentSort, values, 0, true);
    String studyIdField = ((IMBaseFieldManager) m_fieldManager).getDbName("SYUI");
    String thisStudyID = sqlEscape(values.getProperty("SYUI"));
    // The same db name is used in the filter and as the column label read back below.
    this.addToWhereClause(new QueryPart(whereClause.m_queryPart + " AND " + studyIdField + "!='" + thisStudyID + "'", whereClause.m_neededTables));
    this.createQuery();
    String nextQuery = this.m_selectQuery;

    Helper.DEBUG("WorklistResult.getNeighbourRowsByValues", "next query=" + nextQuery);
    Connection co = IMEnv.getDB();

    try (Statement stat = co.createStatement(); ResultSet rset = stat.executeQuery(nextQuery)) {
      if (rset.first()) {
        resultStrs[1] = rset.getString(studyIdField);
      }
    }
    // The previous query keeps the same order, so the nearest earlier study is its last row.
    whereClause = getOrderFilterPart(currentSort, values, 0, false);
    this.addToWhereClause(new QueryPart(whereClause.m_queryPart + " AND " + studyIdField + "!='" + thisStudyID + "'", whereClause.m_neededTables));
    this.createQuery();
    String prevQuery = this.m_selectQuery;
    Helper.DEBUG("WorklistResult.getNeighbourRowsByValues", "prev query=" + prevQuery);
    try (Statement prevStat = IMEnv.getDB().createStatement(); ResultSet prevSet = prevStat.executeQuery(prevQuery)) {
      if (prevSet.last()) {
        resultStrs[0] = prevSet.getString(studyIdField);
      }
    }
    // Restores the caller's paging and ordering flags and clears the extra where part so later
    // queries are unaffected.
    m_listWholeTable = wholeTable;
    m_changedFirst = changedFirst;
    this.addToWhereClause(null);
    return resultStrs;
  }
  /**
   * -1 until expandRow has run; then the number of rows it returned.
   */
  private int m_expRowsCount = -1;

  public String getExpMode() {
    return m_expMode;
  }

  public boolean isExpanded() {
    // an updating result is not expanded
    if (m_descriptor != null && m_descriptor.isUpdating()) {
      return false;
    }
    return !"none".equals(m_expMode);
  }

  public String[] getExpandModes() {
    return new String[]{"relevant priors", "all priors"};
  }

  public SingleRowResult[] expandRow(IMSession ims, boolean addCurrentRow) {
    // Uses the SYUI of the current row; an empty value aborts the expansion.
    String ssui = this.getFieldValue("SYUI", "");

    if ((ssui == null) || (ssui.length() == 0)) {
      throw new RuntimeException("Failed to identify primary row.");
    }
    String[] regular = getFields(m_tableParams.getFields());
    RelevantResult rr;
    // select expansion mode
    if ("all priors".equals(m_expMode) || "relevant priors".equals(m_expMode)) {
      if (m_prefetch) {
        regular = PREFETCH_COLIDS;
      }
      // Relevant priors asks for 8 rows and all priors for 4, one more when the current row is to
      // be added.
      int desiredSize = "relevant priors".equals(m_expMode) ? 8 : 4;
      if (addCurrentRow) {
        desiredSize += 1;
      }
      rr = PriorToolbox.getPriorResult(ims, ssui, PriorToolbox.createRelevantTableParams(ims), desiredSize, regular, m_prefetch);
    } else {
      throw new RuntimeException("Unhandled expansion type: " + m_expMode);
    }

    List rws = new ArrayList();

    // Prefetch mode fills the fixed prefetch columns from result labels; otherwise every requested
    // field is copied with all its values. Both loops skip the current study, so it never appears
    // among the returned rows.
    if (m_prefetch) {
      rr.generateResult();
      rr.m_wr.reset();
      while (rr.m_wr.next()) {
        String oldssui = rr.m_wr.getFieldValue("SYUI", null);
        Helper.DEBUG("WorklistResult.expandRow", "relevResult for " + ssui + " contains " + oldssui);
        if (ssui.equals(oldssui)) {
          continue;
        }
        IMMultiValProperties pr = new IMMultiValProperties();
        for (int fldIdx = 0; fldIdx < regular.length; fldIdx++) {
          pr.setPropertyArray(regular[fldIdx], new String[]{rr.m_wr.getPrefetchFieldValue(PREFETCH_FIELDS[fldIdx])});
        } // for fldIdx
        SingleRowResult singlerow = new SingleRowResult(rr, pr, m_rowNum, getIDFields());
        singlerow.setRefreshingFields(m_refreshingFields.toArray(new String[0]));
        rws.add(singlerow);
      }
    } else {
      while (rr.next()) {
        String oldssui = rr.getFieldValue("SYUI", null);
        if (ssui.equals(oldssui)) {
          continue;
        }
        IMMultiValProperties pr = new IMMultiValProperties();
        for (int fldIdx = 0; fldIdx < regular.length; fldIdx++) {
          pr.setPropertyArray(regular[fldIdx], rr.getFieldValues(regular[fldIdx]));
        } // for fldIdx
        // Rows without their own record source get "LOCAL".
        pr.setPropertyArray("RSRC", new String[]{rr.getFieldValue("RSRC", m_recordSource)});
        SingleRowResult singlerow = new SingleRowResult(rr, pr, m_rowNum, getIDFields());
        singlerow.setRefreshingFields(m_refreshingFields.toArray(new String[0]));
        rws.add(singlerow);
      } // while rr.next

    }
    m_expRowsCount = rws.size();

    return (SingleRowResult[]) rws.toArray(new SingleRowResult[0]);
  }

  public String[] getIDFields() {
    return new String[]{"SYUI"};
  }

  public int getLimit() {
    return m_rowLimit;
  }

  public boolean isComplete() {
    // Compares with the uncapped parent count, since this class's countAll never exceeds the
    // limit. E.g. limit 100: 80 matches is complete, 250 is not.
    return (m_rowLimit==-1) || m_rowLimit >= super.countAll();
  }

  public boolean isPostLimit() {
    // In this class the row limit is applied by nextRow during iteration, while the SQL LIMIT
    // clause only handles paging.
    return true;
  }

  public int getExpandedRowCount(IMSession ims) {
    // Reports the size of the last expansion, or -1 before any; ims is not used.
    return m_expRowsCount;
  }
}

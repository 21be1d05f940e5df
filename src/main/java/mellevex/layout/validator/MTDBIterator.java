/*
 * Runs one unpaged query for the given colids and filters over the layout type of a
 * DBLayoutDataSource, then steps through its rows. isEmpty peeks by advancing to the first row and
 * caches the outcome. On its first call, next hands out that peeked row instead of advancing
 * again, so calling isEmpty before iterating loses no row.
 */
package mellevex.layout.validator;

import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;

import java.util.Properties;

/** Iterates the records of a DBLayoutDataSource matching table filters (filter syntax of the tables). */
public class MTDBIterator
{
  private final DBLDSWrapperNatSqlResult m_result;
  /**
   * Null until the first row is fetched, then whether that row existed.
   */
  private Boolean m_first = null;
  private boolean m_firstTaken = false;

  public MTDBIterator(DBLayoutDataSource dbl, String[] colids, Properties filters)
  {
    TableParams tp = new TableParams();
    tp.setDefaultPage(1);
    tp.setDefaultPageSize(-1);
    tp.setFilters(filters);
    tp.setFields(colids);
    TableDescriptor td = new TableDescriptor();
    td.setTableParams(tp);
    td.setTablePackage("mellevex.imtables");
    td.setTableProperties(new TableProperties());
    td.setFieldManager(DBLayoutFactory.getDefaultFieldManager(dbl.getSession(), dbl.getLayoutType()));
    m_result = new DBLDSWrapperNatSqlResult(td, dbl, 2, false, true);
    td.setResult(m_result);
  }

  public boolean isEmpty()
  {
    if (m_first == null) {
      m_first = Boolean.valueOf(m_result.next());
    }
    return !m_first.booleanValue();
  }

  public boolean next()
  {
    if (!m_firstTaken) {
      m_firstTaken = true;
      return !isEmpty();
    }
    return m_result.next();
  }

  public String getValue(String colid)
  {
    return m_result.getValue(colid);
  }
}

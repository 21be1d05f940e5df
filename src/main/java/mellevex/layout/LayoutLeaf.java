/*
 * Gives the childless layout parts their shared behaviour. Checking only validates properties, and
 * init and the mandatory check do nothing. The child list is always the shared empty list, and
 * every child operation throws an IMException that names the node. The properties form and
 * visibility go through LayoutContainer's static helpers, so leaves and containers follow the same
 * rules.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/** Shared behaviour of the parts without child parts (Element, TabBar). */
abstract class LayoutLeaf extends LayoutPart
{
  LayoutLeaf(LayoutPart parent, Map<String, Object> validProps)
  {
    super(parent, validProps);
  }

  @Override
  public void check() throws IMException
  {
    checkProperties();
  }

  @Override
  public void checkErrorMessages() throws IMException
  {
    // A stored error message becomes an exception here, tagged with the part id so the failing
    // node can be found.
    if (m_serror != null) {
      throw new IMException(m_serror + " (in " + getID() + ")");
    }
  }

  @Override
  public void checkMandatory(Validator v)
  {
  }

  @Override
  public void init() throws IMException
  {
  }

  @Override
  public LayoutPart clone(LayoutPart newParent)
    throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    // The copy is built through the first declared constructor, which gets only the new parent. A
    // leaf has no children, so the property map is the only state carried over.
    LayoutPart c = (LayoutPart)getClass().getDeclaredConstructors()[0].newInstance(newParent);
    c.m_properties.putAll(m_properties);
    return c;
  }

  @Override
  public List<LayoutPart> getChildren()
  {
    return EMPTYCHILDLIST;
  }

  @Override
  public void addChild(String partType, String afterID, IMRequest req) throws IMException
  {
    throw new IMException("The node " + getID() + " cannot have children.");
  }

  @Override
  public void removeChild(String id) throws IMException
  {
    throw new IMException("The node " + getID() + " has no children.");
  }

  @Override
  public void fwdChild(String id) throws IMException
  {
    throw new IMException("The node " + getID() + " has no children.");
  }

  @Override
  public void bckChild(String id) throws IMException
  {
    throw new IMException("The node " + getID() + " has no children.");
  }

  @Override
  public String getPropertiesForm(String indent, IMSession session)
  {
    return getPropertiesForm(indent, session, getValidProps(), LayoutContainer.sortedNames(getValidProps()), null);
  }

  @Override
  protected boolean isVisible(OperatingMode mode, LayoutDataSource ds)
  {
    return LayoutContainer.partVisible(this, mode);
  }
}

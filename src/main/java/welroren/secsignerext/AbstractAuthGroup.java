/*
 * Base for auth-method groups; its constructor always sets the DefaultAuthMethodUserGroup property
 * to "true".
 */
package welroren.secsignerext;

public abstract class AbstractAuthGroup extends ApiBindingBase
{
  AbstractAuthGroup(DefaultUserGroupName name, String idA, String idB, String... endpoints)
  {
    super(name, idA, idB, endpoints);
    properties.put("DefaultAuthMethodUserGroup", Boolean.TRUE.toString());
  }
}

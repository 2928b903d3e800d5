/*
 * Auth-method group for password login that lists the Login.login endpoint and reports auth method
 * type 2.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

public class PasswordAuthGroup extends AbstractAuthGroup
{
  public PasswordAuthGroup()
  {
    super(
      DefaultUserGroupName.AUTH_GROUP_PWD,
      "50012567",
      "50012568",

      "welroren.secsignid.rest.v2.Login.login"
    );
  }

  /**
   * Shares the login feature flag with the two SecsignId groups, so turning that flag off disables
   * all three.
   */
  @Override
  protected boolean isEnabled(RequestContext requestContext)
  {
    return requestContext.getFeatures().isLoginEnabled();
  }

  @Override
  protected List<Long> getAuthMethodTypes()
  {
    return Collections.singletonList(2L);
  }
}

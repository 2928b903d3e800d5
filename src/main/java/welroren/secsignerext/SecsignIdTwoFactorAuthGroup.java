/*
 * Auth-method group for SecsignId two-factor login, gated by the login feature flag and reporting
 * auth method type 1.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

public class SecsignIdTwoFactorAuthGroup extends AbstractAuthGroup
{
  public SecsignIdTwoFactorAuthGroup()
  {
    // No endpoint names are passed, so the varargs array is empty.
    super(
      DefaultUserGroupName.AUTH_GROUP_SECSIGNID_TWO_FACTOR,
      "50012565",
      "50012566"
    );
  }

  @Override
  protected boolean isEnabled(RequestContext requestContext)
  {
    return requestContext.getFeatures().isLoginEnabled();
  }

  @Override
  protected List<Long> getAuthMethodTypes()
  {
    return Collections.singletonList(1L);
  }
}

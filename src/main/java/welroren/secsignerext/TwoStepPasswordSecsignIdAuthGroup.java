/*
 * Auth-method group for two-step password plus SecsignId login that passes no endpoint names, is
 * gated by the login flag and reports type 3.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

public class TwoStepPasswordSecsignIdAuthGroup extends AbstractAuthGroup
{
  public TwoStepPasswordSecsignIdAuthGroup()
  {
    super(
      DefaultUserGroupName.AUTH_GROUP_TWOSTEP_PWD_SECSIGNID,
      "50012708",
      "50012709"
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
    return Collections.singletonList(3L);
  }
}

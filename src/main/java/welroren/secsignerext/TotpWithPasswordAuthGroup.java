/*
 * Auth-method group for TOTP with password that passes no endpoint names, is enabled by the TOTP
 * feature flag and reports type 5.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

public class TotpWithPasswordAuthGroup extends AbstractAuthGroup
{
  public TotpWithPasswordAuthGroup()
  {
    super(
      DefaultUserGroupName.AUTH_GROUP_TOTP_WITH_PW,
      "50012573",
      "50012574"
    );
  }

  @Override
  protected boolean isEnabled(RequestContext requestContext)
  {
    return requestContext.getFeatures().isTotpEnabled();
  }

  @Override
  protected List<Long> getAuthMethodTypes()
  {
    return Collections.singletonList(5L);
  }
}

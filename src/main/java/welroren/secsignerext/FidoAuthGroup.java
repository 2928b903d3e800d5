/*
 * Auth-method group for FIDO that lists one authenticate endpoint, is enabled by the FIDO feature
 * flag alone, and reports auth method type 7.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

public class FidoAuthGroup extends AbstractAuthGroup
{
  public FidoAuthGroup()
  {
    super(
      DefaultUserGroupName.AUTH_GROUP_FIDO,
      "50012559",
      "50012560",

      "welroren.secsignid.rest.v2.FIDO.authenticate"
    );
  }

  @Override
  protected boolean isEnabled(RequestContext requestContext)
  {
    return requestContext.getFeatures().isFidoEnabled();
  }

  /**
   * Shares its endpoint and feature flag with FidoWithPasswordAuthGroup. The two differ here (7
   * versus 6) and in group name and ids.
   */
  @Override
  protected List<Long> getAuthMethodTypes()
  {
    return Collections.singletonList(7L);
  }
}

/*
 * Auth-method group for FIDO with password that lists the same authenticate endpoint as
 * FidoAuthGroup and reports auth method type 6.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

public class FidoWithPasswordAuthGroup extends AbstractAuthGroup
{
  public FidoWithPasswordAuthGroup()
  {
    super(
      DefaultUserGroupName.AUTH_GROUP_FIDO_WITH_PW,
      "50012563",
      "50012564",

      "welroren.secsignid.rest.v2.FIDO.authenticate"
    );
  }

  /**
   * Does not call the base check and depends only on the FIDO feature flag.
   */
  @Override
  protected boolean isEnabled(RequestContext requestContext)
  {
    return requestContext.getFeatures().isFidoEnabled();
  }

  @Override
  protected List<Long> getAuthMethodTypes()
  {
    return Collections.singletonList(6L);
  }
}

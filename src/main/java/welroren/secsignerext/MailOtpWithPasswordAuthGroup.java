/*
 * Auth-method group for mail OTP with password that lists the verifyOTP endpoint, is enabled by
 * the mail OTP flag alone, and reports type 4.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

public class MailOtpWithPasswordAuthGroup extends AbstractAuthGroup
{
  public MailOtpWithPasswordAuthGroup()
  {
    super(
      DefaultUserGroupName.AUTH_GROUP_MAIL_OTP_WITH_PW,
      "50012571",
      "50012572",

      "welroren.secsignid.rest.v2.OTP.verifyOTP"
    );
  }

  @Override
  protected boolean isEnabled(RequestContext requestContext)
  {
    return requestContext.getFeatures().isMailOtpEnabled();
  }

  /**
   * Returns a single-element immutable list, so callers cannot add further types to it.
   */
  @Override
  protected List<Long> getAuthMethodTypes()
  {
    return Collections.singletonList(4L);
  }
}

/*
 * Auth-method group for SMS OTP with password that lists the verifySmsOtp endpoint.
 */
package welroren.secsignerext;

public class SmsOtpWithPasswordAuthGroup extends AbstractAuthGroup
{
  public SmsOtpWithPasswordAuthGroup()
  {
    super(
      DefaultUserGroupName.AUTH_GROUP_SMS_OTP_WITH_PW,
      "50012569",
      "50012570",

      "welroren.secsignid.rest.v2.SmsOtp.verifySmsOtp"
    );
  }

  /**
   * Returns false for every request, whatever the features or licence.
   */
  @Override
  protected boolean isEnabled(RequestContext requestContext)
  {
    return false;
  }
}

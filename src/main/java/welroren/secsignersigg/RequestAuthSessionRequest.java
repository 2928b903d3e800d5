/*
 * Collects the parameters of an authentication-session request through setters: user ID, message
 * text, e-mail address, mobile number and SMS text. It names the server-side requestAuthSession
 * operation, and failures are wrapped in a RequestAuthSessionResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RequestAuthSessionRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20150728001L;

  private String userId;
  
  private String messageText;
  
  private String emailAddress;
  
  private String mobileNumber;

  private String smsText;

  /**
   * Notification stays on unless setSendNotification(false) is called; the string fields stay null
   * until their setters run.
   */
  private boolean sendNotification = true;
  
  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setMessageText(String messageText) {
    this.messageText = messageText;
  }
  
  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public void setMobileNumber(String mobileNumber) {
    this.mobileNumber = mobileNumber;
  }
  
  public void setSmsText(String smsText) {
    this.smsText = smsText;
  }

  public void setSendNotification(boolean sendNotification) {
    this.sendNotification = sendNotification;
  }
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.requestAuthSession";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new RequestAuthSessionResponse(errorCode, errorMsg);
  }

}

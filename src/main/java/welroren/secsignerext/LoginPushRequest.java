/*
 * Push request that carries a login text and a date, which ApplePushQueue uses as the notification
 * expiration. Unlike InfoPushRequest, its constructor takes the text before the date.
 */
package welroren.secsignerext;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

public class LoginPushRequest extends PushRequest {

    private String text;
    private Date date;

    public LoginPushRequest(SecSignID secSignId, long mobileDeviceIndex, String text, Date date) {
        super(secSignId, mobileDeviceIndex);
        this.text = text;
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }
}

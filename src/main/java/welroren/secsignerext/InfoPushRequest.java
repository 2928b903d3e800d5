/*
 * Push request that carries a text and a date; ApplePushQueue sends it as an info notification and
 * uses the date as its expiration. Its constructor takes the date before the text.
 */
package welroren.secsignerext;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

public class InfoPushRequest extends PushRequest {

    private Date date;
    private String text;

    public InfoPushRequest(SecSignID secSignId, long mobileDeviceIndex, Date date, String text) {
        super(secSignId, mobileDeviceIndex);
        this.date = date;
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }
}

package welroren.secsignerext;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * Push request for a transaction to be released on the device. The text and transaction data are
 * shown there; the date sets the notification's expiration.
 */
public class TransactionPushRequest extends PushRequest {

    private String text;
    private Date date;
    private String transactionData;

    public TransactionPushRequest(SecSignID secSignId, long mobileDeviceIndex, String text, Date date, String transactionData) {
        super(secSignId, mobileDeviceIndex);
        this.text = text;
        this.date = date;
        this.transactionData = transactionData;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public String getTransactionData() {
        return transactionData;
    }
}

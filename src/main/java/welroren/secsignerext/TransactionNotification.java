package welroren.secsignerext;

/**
 * Push notification asking the SecSign ID app to release a transaction.
 */
public class TransactionNotification extends ApplePushNotification {

    public TransactionNotification(byte[] token, String secSignId, long deviceIndex, Long orgId, String orgName, String transactionData, int attempts) {
        super(token, "transaction", transactionData, secSignId, deviceIndex, orgId, orgName, attempts);
        put("transactiondata", transactionData);
    }
}

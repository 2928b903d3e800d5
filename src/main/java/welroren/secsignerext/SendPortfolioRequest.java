package welroren.secsignerext;

/**
 * A request to send a portfolio's documents by e-mail: the address they go to.
 */
public class SendPortfolioRequest {

    private String recipient;

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }
}

/*
 * Mutable holder for one webhook setting: portfolio id, webhook id, event name, callback URL and
 * secret. Only the webhook id has a getter; the other fields have package access.
 */
package welroren.secsignerext;

public class WebhookConfig {
    Long portfolioId;
    Long webhookId;
    String eventName;
    String callbackUrl;
    String secret;

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }
    public Long getWebhookId() {
        return webhookId;
    }
    public void setWebhookId(Long wHookId) {
        this.webhookId = wHookId;
    }
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
    public void setSecret(String secret) {
        this.secret = secret;
    }
    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
    
}

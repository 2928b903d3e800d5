/*
 * Builds the webhook administrator signature group by passing the superclass constructor its group
 * name, two fixed code strings and thirteen SPWebhook service names. The names cover listing,
 * reading, creating, updating, activating, deactivating and deleting webhooks, reading deliveries,
 * and the matching list, create, activate, deactivate and delete operations on webhook
 * subscriptions.
 */
package welroren.secsignerext;

public class WebhookAdministratorSignatureGroup extends SignatureGroupBase {
	
	public WebhookAdministratorSignatureGroup() {
		// Every name granted here belongs to SPWebhook. The getWebhookListForWorkflows name that
		// the workflow groups pass is not among them.
		super(DefaultUserGroupName.SIGNATURE_GROUP_WEBHOOK_ADMINISTRATOR, "97001040", "97001041",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookList",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookDetails",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhook",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.updateWebhook",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhook",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhook",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.deleteWebhook",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookDeliveries",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhookSubscription",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhookSubscription",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookSubscriptions",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.deleteWebhookSubscription",
			"welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhookSubscription"
		);
	}

}

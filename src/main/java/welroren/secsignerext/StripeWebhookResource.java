/*
 * Receives Stripe webhook calls over POST and turns them into local work, while GET and DELETE are
 * refused. The raw body is checked against the Stripe-Signature header with the org's webhook
 * secret before it is parsed. The event type then picks an action: checkout expiries and failures
 * update the local transaction directly, while completed checkouts, subscription changes and
 * qualifying invoices go to StripeFulfillmentQueue by Stripe object id. Types outside
 * handledEventTypes are accepted and ignored.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeTA;

public class StripeWebhookResource extends LoginStepBase
{
	/**
	 * Membership is checked before the id is extracted, so an ignored event never needs a
	 * data.object.id.
	 */
	private static final List<String> handledEventTypes = Collections.unmodifiableList(Arrays.asList(
		"checkout.session.expired",
		"checkout.session.async_payment_failed",
		"checkout.session.completed",
		"checkout.session.async_payment_succeeded",
		"customer.subscription.updated",
		"customer.subscription.deleted",
		"customer.subscription.paused",
		"customer.subscription.resumed",
		"customer.subscription.pending_update_applied",
		"customer.subscription.pending_update_expired",
		"customer.subscription.trial_will_end",
		"invoice.paid",
		"invoice.payment_succeeded",
		"invoice.payment_failed",
		"invoice.marked_uncollectible",
		"invoice.payment_action_required"
	));


	/**
	 * Get the codes supported by this resource.
	 * @return The resource allowed codes
	 */
	@Override
	protected Set<Integer> getAllowedSessionTypes()
	{
		return supportedCodes;
	}
	
	@Override
	protected void doGet(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		throw methodNotAllowed();
	}
	
	@Override
	protected void doPost(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		// One decoded string serves both the signature check and the parsing, so the parsed JSON
		// is exactly the signed text.
		String body = new String(getRequest().getBody(), StandardCharsets.UTF_8);
		String[] signatureValues = getRequest().getHeaderValues("Stripe-Signature");
		// Only the first Stripe-Signature value is used, and a missing header gives 400.
		if (signatureValues == null || signatureValues.length == 0 || signatureValues[0] == null)
		{
			throw new WorkflowException("Can't verify webhook signature because the header is missing", 400);
		}
		String signature = signatureValues[0];
		// The secret is looked up for the session org, so each org verifies with its own endpoint
		// secret.
		String endpointSecret = ServiceLocator.getInstance().getStripeConfigService().getWebhookSecret(getOrgId());
		if (endpointSecret == null) {
			Logger.error("Can't get the WebHook Secret so we can't process the event: " + body);
			throw new WorkflowException("Webhook Secret not configured", 500);
		}
		// Verification runs before parsing, so unsigned or stale bodies are rejected with 400 and
		// never reach the JSON parser.
		verifySignature(signature, body, endpointSecret);
		JsonObject webHookEvent;
		try
		{
			webHookEvent = JsonParser.parse(body);
		}
		catch (JsonParseException ex)
		{
			Logger.error("Can't parse the WebHook event: " + body);
			throw new WorkflowException("Webhook event can't be parsed", 500, ex);
		}
		// A differing API version only logs a warning, and the event is still processed.
		checkApiVersion(webHookEvent);
		String eventType = webHookEvent.getString("type");
		String eventId = webHookEvent.getString("id");
		if (!handledEventTypes.contains(eventType))
		{
			Logger.info("Ignoring WebHook Event " + eventType
					+ " with eventId " + eventId + " because no local"
					+ " processing is configured.");
			return;
		}
		// getStripeId throws a 500 WorkflowException when data.object.id is missing, which ends
		// the handling.
		String stripeId = getStripeId(webHookEvent);
		Logger.info("Received WebHook Event " + eventType + " with eventId " + eventId + " and stripeId " + stripeId);

		switch (eventType)
		{
			case "checkout.session.expired":
			case "checkout.session.async_payment_failed":
				// Expired or failed Checkout Sessions are not queued. The local transaction is
				// updated from the session object carried in the event.
				updateCheckoutSession(getEventObject(webHookEvent));
				break;
			case "checkout.session.completed":
			case "checkout.session.async_payment_succeeded":
				Logger.info("Adding Checkout Session " + stripeId + " to fulfillment queue for WebHook Event " + eventType);
				// For these events data.object is the Checkout Session, so the session id is
				// queued.
				StripeFulfillmentQueue.offerFulfillment(stripeId, false, connection);
				break;
			case "customer.subscription.updated":
			case "customer.subscription.deleted":
			case "customer.subscription.paused":
			case "customer.subscription.resumed":
			case "customer.subscription.pending_update_applied":
			case "customer.subscription.pending_update_expired":
			case "customer.subscription.trial_will_end":
				Logger.info("Adding Subscription " + stripeId + " to fulfillment queue for WebHook Event " + eventType);
				// Here data.object is the subscription, so the subscription id itself is queued.
				StripeFulfillmentQueue.offerFulfillment(stripeId, false, connection);
				break;
			case "invoice.paid":
			case "invoice.payment_succeeded":
			{
				final JsonObject invoice = getEventObject(webHookEvent);
				// One invoice event can queue two entries: the invoice itself when
				// isInvoiceFulfillable allows it, and its linked subscription, whatever that check
				// returns.
				if (isInvoiceFulfillable(invoice))
				{
					Logger.info("Adding Invoice " + stripeId + " to fulfillment queue for WebHook Event " + eventType);
					StripeFulfillmentQueue.offerFulfillment(stripeId, false, connection);
				}
				else
				{
					Logger.info("Skipping Invoice " + stripeId
							+ " for invoice fulfillment because it has no local StripeTA"
							+ " and no fulfillable one-time line item.");
				}
				final String subscriptionId = getSubscriptionId(invoice);
				if (subscriptionId != null)
				{
					Logger.info("Adding Subscription " + subscriptionId + " to fulfillment queue for WebHook Event " + eventType);
					StripeFulfillmentQueue.offerFulfillment(subscriptionId, false, connection);
				}
				break;
			}
			case "invoice.payment_failed":
			case "invoice.marked_uncollectible":
			{
				// Failed or uncollectible invoices are never queued themselves; only a linked
				// subscription is queued.
				final String subscriptionId = getSubscriptionId(getEventObject(webHookEvent));
				if (subscriptionId != null)
				{
					Logger.info("Adding Subscription " + subscriptionId + " to fulfillment queue for WebHook Event " + eventType);
					StripeFulfillmentQueue.offerFulfillment(subscriptionId, false, connection);
				}
				break;
			}
			case "invoice.payment_action_required":
				Logger.info("Invoice " + stripeId + " requires user payment confirmation and is not added to the fulfillment queue.");
				break;
			default:
				Logger.info("Unhandled event type: " + eventType);
		}
	}
	
	@Override
	protected void doDelete(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		throw methodNotAllowed();		
	}
	
	private static void checkApiVersion(@NotNull final JsonObject webHookEvent)
	{
		Objects.requireNonNull(webHookEvent, "Can't check Stripe API version because webHookEvent is null");
		final String eventApiVersion = webHookEvent.getString("api_version");
		// The expected version is a fixed string, and a mismatch only produces a warning.
		if (!"2026-04-22.dahlia".equals(eventApiVersion))
		{
			Logger.warn("Stripe WebHook Event " + webHookEvent.getString("id")
					+ " uses API version " + eventApiVersion
					+ " but StripeBackend uses API version " + "2026-04-22.dahlia"
					+ ". Check the Stripe Dashboard Webhook endpoint API version.");
		}
	}
	
	private static boolean isInvoiceFulfillable(@NotNull JsonObject invoice) throws WorkflowException
	{
		Objects.requireNonNull(invoice, "Can't check invoice fulfillment because invoice is null");
		final String invoiceId = invoice.getString("id");
		Objects.requireNonNull(invoiceId, "Can't check invoice fulfillment because invoiceId is null");
		// A local transaction for the invoice id makes it fulfillable, whatever its line items
		// are.
		if (ServiceLocator.getInstance().resolve(StripeTaDao.class).findByStripeObjectId(invoiceId) != null)
		{
			return true;
		}
		// Without a local transaction, an invoice not tied to a subscription is skipped.
		if (getSubscriptionId(invoice) == null)
		{
			// Checkout Session one-time invoices must not fulfill directly. The
			// dedicated Checkout Session WebHook Event already does that.
			Logger.info("Skipping non-subscription Stripe Invoice " + invoiceId
					+ " because no local invoice StripeTA exists."
					+ " Checkout Session invoices are fulfilled by"
					+ " the Checkout Session event.");
			return false;
		}
		try
		{
			// A subscription invoice needs lines.data, and missing lines or data mean it can't be
			// fulfilled.
			final JsonObject lines = invoice.getObject("lines");
			if (lines == null)
			{
				return false;
			}
			final CasJsonArray data = lines.getArray("data");
			if (data == null)
			{
				return false;
			}
			for (int i = 0; i < data.size(); i++)
			{
				final JsonObject line = data.getObject(i);
				final JsonObject metadata = line.getObject("metadata");
				if (metadata == null)
				{
					continue;
				}
				final String template = metadata.getString("TEMPLATE");
				// The first line whose metadata TEMPLATE is set and differs from SETUPFEE makes
				// the invoice fulfillable. Lines tagged SETUPFEE plus one line without metadata
				// give false.
				if (template != null && !"SETUPFEE".equals(template))
				{
					return true;
				}
			}
		}
		catch (JsonParseException ex)
		{
			// A JSON access failure is logged and treated as not fulfillable instead of failing
			// the webhook.
			Logger.error("Can't inspect Stripe Invoice " + invoiceId + " line items for one-time fulfillment: " + ex.getMessage());
		}
		return false;
	}

	@Nullable
	private static String getSubscriptionId(@NotNull JsonObject invoice)
	{
		Objects.requireNonNull(invoice, "Can't get subscription from invoice because invoice is null");
		// This follows parent.subscription_details.subscription. If either step is missing or not
		// an object, it returns null, and callers treat the invoice as having no subscription.
		final JsonValue parent = invoice.get("parent");
		if (!(parent instanceof JsonObject))
		{
			return null;
		}
		final JsonValue subscriptionDetails = ((JsonObject) parent).get("subscription_details");
		if (!(subscriptionDetails instanceof JsonObject))
		{
			return null;
		}
		return ((JsonObject) subscriptionDetails).getString("subscription");
	}

	@NotNull
	private static String getStripeId(@NotNull JsonObject webHookEvent) throws WorkflowException
	{
		String stripeId;
		try
		{
			// Both a JSON access failure and a missing id become a 500.
			stripeId = webHookEvent.getObject("data").getObject("object").getString("id");
		}
		catch (JsonParseException ex)
		{
			Logger.error("Can't get the id from the WebHook event: " + webHookEvent);
			throw new WorkflowException("Can't get the id from the WebHook event", 500, ex);
		}
		if (stripeId == null)
		{
			Logger.error("Can't get the id from the WebHook event: " + webHookEvent);
			throw new WorkflowException("Can't get the id from the WebHook event", 500);
		}
		return stripeId;
	}
	
	@NotNull
	private static JsonObject getEventObject(@NotNull JsonObject webHookEvent) throws WorkflowException
	{
		JsonObject object;
		try
		{
			// The same data.object path as getStripeId, but it returns the whole object. A failure
			// or a null object also gives a 500.
			object = webHookEvent.getObject("data").getObject("object");
		}
		catch (JsonParseException ex)
		{
			Logger.error("Can't get the object from the WebHook event: " + webHookEvent);
			throw new WorkflowException("Can't get the checkout session object from the WebHook event", 500, ex);
		}
		if (object == null)
		{
			Logger.error("Can't get the object from the WebHook event: " + webHookEvent);
			throw new WorkflowException("Can't get the object from the WebHook event", 500);
		}
		return object;
	}

	/**
	 * Verify the signature header contents against the raw request body and the provided webhook endpoint secret.
	 */
	private static void verifySignature(@NotNull final String header, @NotNull final String body, @NotNull final String endpointSecret) throws WorkflowException
	{
		Objects.requireNonNull(header, "Can't verify webhook signature because the header is null");
		Objects.requireNonNull(body, "Can't verify webhook signature because the payload is null");
		Objects.requireNonNull(endpointSecret, "Can't verify webhook signature because the endpoint secret is null");

		// Get timestamp and HMAC-SHA256 signature from the header
		String[] elements = header.split(",");
		String timestamp = null;
		List<String> hmacList = new LinkedList<String>();
		for (String element : elements)
		{
			// Parse t=, v1= elements
			String[] property = element.split("=");
			switch (property[0])
			{
				case "t":
					timestamp = property[1];
					break;
				case "v1":
					hmacList.add(property[1]);
					break;
				default:
					// ignore other elements
					break;
			}
		}
		// A timestamp and at least one v1 value are both required, otherwise 400.
		if (!(timestamp != null && !hmacList.isEmpty()))
		{
			throw new WorkflowException("Can't verify webhook signature because the header is wrong: " + header, 400);
		}

		// Concatenate the timestamp along with the request body. The separating "." is essential.
		String bodyPayload = timestamp + '.' + body;

		// Check signature
		Pbkdf2Prf prf = new Pbkdf2Prf(new Sha256Digest());
		// The signed payload is the timestamp, a dot, then the body, so t=100 with body {} signs
		// "100.{}". It is digested with Pbkdf2Prf over SHA-256, keyed with the UTF-8 bytes of the
		// secret.
		prf.init(endpointSecret.getBytes(StandardCharsets.UTF_8));
		// The hex digest is lowercased before it is compared with the v1 values.
		String hmacComputed = HexUtil.toHex(prf.apply(bodyPayload.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		if (!hmacList.contains(hmacComputed))
		{
			throw new WorkflowException("Can't verify webhook signature. HMAC is not equal to v1 " + String.join(", ", hmacList), 400);
		}

		// Check timeliness
		Date webHookDate = new Date(Long.valueOf(timestamp) * 1000L);
		// Because before and after are strict, a timestamp exactly on either bound is still
		// accepted.
		Date eventDateMin = DateUtils.addMinutes(-5);
		Date eventDateMax = DateUtils.addMinutes(5);
		if (webHookDate.before(eventDateMin) || webHookDate.after(eventDateMax))
		{
			throw new WorkflowException("Can't verify webhook signature because time difference is not tolerated: " + webHookDate, 400);
		}
	}

	/**
	 * Dispatch a signature contingent request for the user and organization of the Checkout Session's StripeTA.
	 */
	private static void fulfillSignatureContingent(@NotNull String checkoutSessionId, @NotNull RequestContext context, @NotNull Connection connection) throws WorkflowException
	{
		// Get StripeTA for Checkout Session to get user and organization
		StripeTA localSta = ServiceLocator.getInstance().resolve(StripeTaDao.class).findByStripeObjectId(checkoutSessionId);
		Objects.requireNonNull(localSta, () -> "StripeTA not found for Checkout Session ID " + checkoutSessionId);

		Long userId = localSta.getUserIdId();
		Long orgId = localSta.getOrgId();
		if (userId == null || orgId == null)
		{
			return;
		}

		NotificationDispatcher dispatcher = new NotificationDispatcher(context);
		dispatcher.dispatch(new UserContingentNotification(userId, orgId), connection);
	}

	private static void updateCheckoutSession(@NotNull JsonObject session) throws WorkflowException
	{
		Logger.info("Updating Stripe Checkout Session ID " + session.getString("id"));
		// Both extra arguments are null, so only the session object feeds the update of the local
		// transaction.
		ServiceLocator.getInstance().resolve(StripeTaDao.class).updateFromStripeObject(session, null, null);
	}
}

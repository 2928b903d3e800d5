/*
 * Wraps the Stripe REST API per organization: most public methods fetch the org's live or test
 * key, build a form body or query, send it through a send helper and turn a reply carrying "error"
 * into a WorkflowException. The send helpers read base URL and proxy from the current
 * RequestContext and parse error-status bodies as well. addSubscriptionItems and
 * createDirectInvoice chain calls: load the subscription, ensure a default payment method, create
 * products, then update the subscription or create, finalize and pay an invoice.
 * loadPaymentActionUrl searches stored records and invoices for a hosted URL still needing the
 * user.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;

/**
 * Helper to access the Stripe REST API.
 */
public class StripeApi {

    /**
     * Creates a new Stripe Checkout Session and returns its Checkout Session JsonObject.
     *
     * @param isSubscription If this is true, the returned Checkout Session will be in subscription mode.
     *                       If this is false, it will be in payment mode.
     * @param customerId     The customerid for this checkout
     * @param lineItems      The list of line items (Products).
     * @param successPath    The relative URL the user will be redirected back after a successful payment.
     * @param failurePath    The relative URL the user will be redirected back if the payment was canceled.
     * @param orgId          The orgid for this checkout
     * @return The created Checkout Session object.
     * @throws WorkflowException In case of any errors during communication with Stripe.
     */
    public static JsonObject createCheckoutSession(boolean isSubscription, @NotNull String customerId, @NotNull List<CheckoutLineItem> lineItems, @NotNull String successPath, @NotNull String failurePath, @NotNull Long orgId) throws WorkflowException {
        // Every required argument is checked before any lookup or network call, so a null fails
        // fast with a NullPointerException naming that argument instead of producing a half-built
        // request.
        Objects.requireNonNull(customerId, "Can't create checkout session because customerid is null");
        Objects.requireNonNull(lineItems, "Can't create checkout session because lineItemList is null");
        Objects.requireNonNull(successPath, "Can't create checkout session because successPath is null");
        Objects.requireNonNull(failurePath, "Can't create checkout session because failurePath is null");
        Objects.requireNonNull(orgId, "Can't create checkout session because orgId is null");

        // getApiKey returns null rather than throwing when the org has no configuration, no
        // live/test flag, or the lookup fails; the next line turns that null into a
        // NullPointerException before any request is built.
        String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        // successPath and failurePath are appended to this string by plain concatenation, with no
        // separator added or checked, before being URL-encoded as the redirect targets.
        String baseUrl = UrlUtils.getServiceUrl(orgId);

        Logger.info("Creating Stripe Checkout Session for customer " + customerId + " on org " + orgId + " in " + (isSubscription ? "subscription" : "payment") + " mode with " + lineItems.size() + " line items.");

        final StringBuilder request = new StringBuilder();
        try {
            // Redirect URLs are the org's service URL joined with the given relative paths.
            request.append("success_url=").append(URLEncoder.encode(baseUrl + successPath, "UTF-8"))
                    .append("&cancel_url=").append(URLEncoder.encode(baseUrl + failurePath, "UTF-8"))
                    .append("&customer=").append(URLEncoder.encode(customerId, "UTF-8"))
                    .append("&mode=").append(isSubscription ? "subscription" : "payment")
                    .append("&customer_update[address]=auto")
                    .append("&customer_update[name]=auto")
                    .append("&billing_address_collection=required")
                    .append("&tax_id_collection[enabled]=true")
                    .append("&automatic_tax[enabled]=true");
            // Only payment mode asks Stripe to create an invoice for the session; in subscription
            // mode the parameter is left out of the body entirely.
            if (!isSubscription) {
                request.append("&invoice_creation[enabled]=true");
            }

            // Each line item receives its list position as index, so the form fields of separate
            // items do not collide; two items produce entries with indexes 0 and 1 in list order.
            for (int i = 0; i < lineItems.size(); i++) {
                final CheckoutLineItem lineItem = lineItems.get(i);
                request.append(lineItem.toFormParams(i, true));
            }
        } catch (final UnsupportedEncodingException e) {
            // The charset is given as a literal name, so this branch only satisfies the checked
            // exception declared by URLEncoder.encode(String, String).
            throw new WorkflowException("Error when encoding request for Stripe API", 500, e);
        }

        // sendPostRequest returns the parsed body even for HTTP error statuses, so Stripe's error
        // JSON arrives here and is detected by its "error" key rather than by an exception.
        final JsonObject stripeResponse = sendPostRequest("/v1/checkout/sessions", secret, request.toString());
        if (stripeResponse.has("error")) {
            Logger.error("Error when creating Stripe Checkout Session: " + stripeResponse);
            throw new WorkflowException("Error when creating Stripe Checkout Session", 500);
        }

        Logger.info("Created Stripe Checkout Session " + stripeResponse.getString("id") + " for customer " + customerId + " with status " + stripeResponse.getString("status") + '.');
        return stripeResponse;
    }

    /**
     * Retrieves the Checkout Session object with the given checkoutSessionId.
     * <p>
     * This object can be used to check the status of the checkout via its "status" field.
     *
     * @param checkoutSessionId The id of the Checkout Session to retrieve.
     * @param orgId             The orgid for this checkout
     * @return The JsonObject of the retrieved Stripe Checkout Session object.
     * @throws WorkflowException In case of any errors during communication with Stripe.
     */
    public static @NotNull
    JsonObject getCheckoutSession(@NotNull String checkoutSessionId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(checkoutSessionId, "Can't get checkout session because checkoutSessionId is null");
        Objects.requireNonNull(orgId, "Can't get checkout session because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        Logger.info("Loading Stripe Checkout Session " + checkoutSessionId + " for org " + orgId + '.');
        // The expand[] parameters ask Stripe to inline the payment intent, its payment method and
        // each line item's price product, so callers can read them from this one response without
        // further requests.
        final JsonObject stripeResponse = sendGetRequest("/v1/checkout/sessions/" + checkoutSessionId +
                "?expand[]=payment_intent&expand[]=payment_intent.payment_method&expand[]=line_items.data.price.product", secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when receiving Stripe Checkout Session: " + stripeResponse);
            throw new WorkflowException("Error when receiving Stripe Checkout Session", 500);
        }

        return stripeResponse;
    }

    /**
     * Loads one subscription with its items' products, its latest invoice and that invoice's
     * payments inlined; addSubscriptionItems reads the product metadata TEMPLATE from this
     * response, and getSubscriptionPaymentMethod reads latest_invoice.payments from it.
     */
    public static @NotNull
    JsonObject getSubscription(@NotNull String subscriptionId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(subscriptionId, "Can't get subscription because subscriptionId is null");
        Objects.requireNonNull(orgId, "Can't get subscription because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        Logger.info("Loading Stripe Subscription " + subscriptionId + " for org " + orgId + '.');
        final JsonObject stripeResponse = sendGetRequest("/v1/subscriptions/" + subscriptionId +
                "?expand[]=items.data.price.product&expand[]=latest_invoice&expand[]=latest_invoice.payments", secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when receiving Stripe Subscription: " + stripeResponse);
            throw new WorkflowException("Error when receiving Stripe Subscription", 500);
        }

        return stripeResponse;
    }

    /**
     * Fetches a payment method by id without expansion; like the other getters it throws a
     * WorkflowException with status 500 when Stripe answers with an error body.
     */
    public static @NotNull
    JsonObject getPaymentMethod(@NotNull String paymentMethodId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(paymentMethodId, "Can't get payment method because paymentMethodId is null");
        Objects.requireNonNull(orgId, "Can't get payment method because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        Logger.info("Loading Stripe PaymentMethod " + paymentMethodId + " for org " + orgId + '.');
        final JsonObject stripeResponse = sendGetRequest("/v1/payment_methods/" + paymentMethodId, secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when receiving Stripe PaymentMethod: " + stripeResponse);
            throw new WorkflowException("Error when receiving Stripe PaymentMethod", 500);
        }

        return stripeResponse;
    }

    /**
     * Also used by getPaymentIntentFromInvoicePayment when an invoice payment holds only the
     * intent's id instead of an inlined object, which costs one extra GET per such payment.
     */
    public static @NotNull
    JsonObject getPaymentIntent(@NotNull String paymentIntentId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(paymentIntentId, "Can't get payment intent because paymentIntentId is null");
        Objects.requireNonNull(orgId, "Can't get payment intent because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        Logger.info("Loading Stripe PaymentIntent " + paymentIntentId + " for org " + orgId + '.');
        final JsonObject stripeResponse = sendGetRequest("/v1/payment_intents/" + paymentIntentId, secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when receiving Stripe PaymentIntent: " + stripeResponse);
            throw new WorkflowException("Error when receiving Stripe PaymentIntent", 500);
        }

        return stripeResponse;
    }

    /**
     * Loads an invoice with account tax ids, payments and line-item products inlined; the inlined
     * payments are what getPaymentIntentFromInvoice walks to find the intent and its status.
     */
    public static @NotNull
    JsonObject getInvoice(@NotNull String invoiceId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(invoiceId, "Can't get invoice because invoiceId is null");
        Objects.requireNonNull(orgId, "Can't get invoice because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        Logger.info("Loading Stripe Invoice " + invoiceId + " for org " + orgId + '.');
        final JsonObject stripeResponse = sendGetRequest("/v1/invoices/" + invoiceId +
                "?expand[]=account_tax_ids&expand[]=payments&expand[]=lines.data.price.product", secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when receiving Stripe Invoice: " + stripeResponse);
            throw new WorkflowException("Error when receiving Stripe Invoice", 500);
        }

        return stripeResponse;
    }

    /**
     * Picks one payment intent among the invoice's payments: the first succeeded one wins at once,
     * otherwise the first one in requires_action or requires_confirmation, otherwise the last
     * intent seen. A null invoice, or one without payments or payments.data, yields null.
     */
    public static @Nullable
    JsonObject getPaymentIntentFromInvoice(@Nullable JsonObject invoice, @NotNull Long orgId) throws WorkflowException, JsonParseException {
        Objects.requireNonNull(orgId, "Can't get payment intent from invoice because orgId is null");

        if (invoice == null) {
            return null;
        }

        // payments is present only when the invoice was fetched with it expanded, as getInvoice
        // and getSubscription request; without that expansion the method returns null here.
        final JsonObject paymentsObject = invoice.getObject("payments");
        if (paymentsObject == null) {
            return null;
        }

        final CasJsonArray payments = paymentsObject.getArray("data");
        if (payments == null) {
            return null;
        }

        // lastPaymentIntent tracks the most recent intent found, pendingPaymentIntent the earliest
        // one still waiting on the user; entries without a payment object or of another type leave
        // both untouched.
        JsonObject lastPaymentIntent = null;
        JsonObject pendingPaymentIntent = null;

        for (int i = 0; i < payments.size(); i++) {
            final JsonObject payment = payments.getObject(i).getObject("payment");
            if (payment != null && "payment_intent".equals(payment.getString("type"))) {
                final JsonObject paymentIntent = getPaymentIntentFromInvoicePayment(payment, orgId);
                if (paymentIntent != null) {
                    lastPaymentIntent = paymentIntent;

                    // Example: statuses [requires_action, canceled, succeeded] return the third at
                    // once; [requires_confirmation, requires_action] return the first; [canceled,
                    // requires_payment_method] return the second, as the last one seen.
                    if ("succeeded".equals(paymentIntent.getString("status"))) {
                        return paymentIntent;
                    }
                    // The null check keeps the earliest pending intent, so later pending intents
                    // never replace it.
                    if (("requires_action".equals(paymentIntent.getString("status")) || "requires_confirmation".equals(paymentIntent.getString("status"))) && pendingPaymentIntent == null) {
                        pendingPaymentIntent = paymentIntent;
                    }
                }
            }
        }

        return pendingPaymentIntent != null ? pendingPaymentIntent : lastPaymentIntent;
    }

    /**
     * Resolves the payment_intent field of one invoice payment, which can be either an inlined
     * object or a bare id string.
     */
    private static @Nullable
    JsonObject getPaymentIntentFromInvoicePayment(@NotNull JsonObject payment, @NotNull Long orgId) throws WorkflowException, JsonParseException {
        Objects.requireNonNull(payment, "Can't get payment intent from invoice payment because payment is null");
        Objects.requireNonNull(orgId, "Can't get payment intent from invoice payment because orgId is null");

        final JsonValue expandedPaymentIntent = payment.get("payment_intent");
        // When the field is already an object no request is made; otherwise the id string is
        // fetched through getPaymentIntent, and a missing field gives null.
        if (expandedPaymentIntent instanceof JsonObject) {
            return (JsonObject) expandedPaymentIntent;
        }

        final String paymentIntentId = payment.getString("payment_intent");
        return paymentIntentId != null ? getPaymentIntent(paymentIntentId, orgId) : null;
    }

    /**
     * Finds a hosted invoice URL the user still has to act on, trying three sources in order and
     * returning the first hit: the given object id, the user's recorded transactions newest first,
     * and the latest invoice of the user's stored subscription. Null means none of them needs
     * action.
     */
    public static @Nullable
    String loadPaymentActionUrl(@Nullable String stripeObjectId, @NotNull Long orgId, @NotNull Long userId) throws WorkflowException {
        Objects.requireNonNull(orgId, "Can't load payment action because orgId is null");
        Objects.requireNonNull(userId, "Can't load payment action because userIdId is null");

        try {
            final StripeTaDao stripeTaDao = ServiceLocator.getInstance().resolve(StripeTaDao.class);

            // The given id is only used when a stored record for it exists and belongs to the same
            // org and user; otherwise this stage is skipped silently and the search falls through
            // to the record scan.
            if (stripeObjectId != null) {
                final StripeTA stripeTa = stripeTaDao.findByStripeObjectId(stripeObjectId);
                if (stripeTa != null && orgId.equals(stripeTa.getOrgId()) && userId.equals(stripeTa.getUserIdId())) {
                    final JsonObject invoice = getInvoice(stripeObjectId, stripeTa.getOrgId());
                    final String actionUrl = getInvoicePaymentActionUrl(invoice, stripeTa.getOrgId());
                    if (actionUrl != null) {
                        return actionUrl;
                    }
                }
            }

            // Selects the user's records in this org whose pending-sync flag is false, newest
            // first, so the most recent invoice needing action is returned before older ones.
            final StripeTA filter = new StripeTA();
            filter.setOrgId(orgId);
            filter.setUserIdId(userId);
            filter.setPendingSync(false);
            filter.setOrderBy("dateCreated DESC");

            for (StripeTA stripeTa : stripeTaDao.findMatching(filter)) {
                final String id = stripeTa.getStripeObjectId();
                // Only ids starting with "in_" are passed to getInvoice; records with other ids or
                // none are skipped without any request.
                if (id == null || !id.startsWith("in_")) {
                    continue;
                }

                // Each candidate invoice costs one GET, and any payment intent that is not inlined
                // in its payments costs another, so the loop's cost grows with the user's record
                // count.
                final JsonObject invoice = getInvoice(id, stripeTa.getOrgId());
                final String actionUrl = getInvoicePaymentActionUrl(invoice, stripeTa.getOrgId());
                if (actionUrl != null) {
                    return actionUrl;
                }
            }

            // The subscription fallback runs only after no recorded invoice needed action; a user
            // without a stored subscription ends the search with null.
            final StripeSub existingSub = ServiceLocator.getInstance().getStripeSubRepository().getByUserId(userId);
            if (existingSub == null) {
                return null;
            }

            final JsonObject stripeSubscription = getSubscription(existingSub.getSubscriptionId(), existingSub.getOrgId());
            final JsonObject latestInvoice = stripeSubscription.getObject("latest_invoice");
            // latest_invoice is inlined by getSubscription together with its payments, so its
            // intent status can be checked without loading the invoice again.
            return latestInvoice != null ? getInvoicePaymentActionUrl(latestInvoice, existingSub.getOrgId()) : null;
        } catch (SecSignException | JsonParseException e) {
            throw new WorkflowException("Can't get payment action for latest invoice", 500, e);
        }
    }

    /**
     * Returns the invoice's hosted URL only when the intent chosen by getPaymentIntentFromInvoice
     * is in requires_action or requires_confirmation and the URL exists. Example: a
     * requires_action intent plus a URL returns the URL; the same intent without a URL, or a
     * succeeded intent, returns null.
     */
    private static @Nullable
    String getInvoicePaymentActionUrl(@NotNull JsonObject invoice, @NotNull Long orgId) throws WorkflowException, JsonParseException {
        Objects.requireNonNull(invoice, "Can't get payment action URL because invoice is null");
        Objects.requireNonNull(orgId, "Can't get payment action URL because orgId is null");

        final JsonObject paymentIntent = getPaymentIntentFromInvoice(invoice, orgId);
        final String hostedInvoiceUrl = invoice.getString("hosted_invoice_url");
        final String paymentIntentStatus = paymentIntent != null ? paymentIntent.getString("status") : null;

        return ("requires_action".equals(paymentIntentStatus) || "requires_confirmation".equals(paymentIntentStatus))
                && hostedInvoiceUrl != null ? hostedInvoiceUrl : null;
    }

    /**
     * Returns the subscription's default payment method id, or derives one from the payment intent
     * that getPaymentIntentFromInvoice picks on the inlined latest invoice; null when neither
     * source yields one.
     */
    public static @Nullable
    String getSubscriptionPaymentMethod(@NotNull JsonObject stripeSubscription, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(stripeSubscription, "Can't get payment method from subscription because subscription is null");
        Objects.requireNonNull(orgId, "Can't get payment method from subscription because orgId is null");

        final String subscriptionPaymentMethod = stripeSubscription.getString("default_payment_method");
        if (subscriptionPaymentMethod != null) {
            Logger.info("Using default payment method " + subscriptionPaymentMethod + " from Stripe Subscription " + stripeSubscription.getString("id") + '.');
            return subscriptionPaymentMethod;
        }

        Logger.info("Stripe Subscription " + stripeSubscription.getString("id") + " has no default payment method. Trying to derive it from latest invoice.");
        try {
            // The subscription must carry an inlined latest_invoice as getSubscription requests;
            // if it is absent getPaymentIntentFromInvoice receives null, returns null, and this
            // method returns null.
            final JsonObject paymentIntent = getPaymentIntentFromInvoice(stripeSubscription.getObject("latest_invoice"), orgId);
            if (paymentIntent == null) {
                Logger.info("No PaymentIntent found on latest invoice for Stripe Subscription " + stripeSubscription.getString("id") + '.');
                return null;
            }

            try {
                // payment_method is an inlined object when the intent came from a response that
                // expanded it, and a bare id string otherwise; both shapes end in the same id
                // being returned.
                final JsonObject paymentMethodObject = paymentIntent.getObject("payment_method");
                if (paymentMethodObject != null) {
                    Logger.info("Derived payment method " + paymentMethodObject.getString("id") + " from latest invoice PaymentIntent " + paymentIntent.getString("id") + '.');
                    return paymentMethodObject.getString("id");
                }
            } catch (JsonParseException ignored) {
                // payment_method is not an expanded object, so use its id directly.
                Logger.info("Derived payment method " + paymentIntent.getString("payment_method") + " from latest invoice PaymentIntent " + paymentIntent.getString("id") + '.');
                return paymentIntent.getString("payment_method");
            }
            // Reached when payment_method is not present as an object; its string value is
            // returned then, which may itself be null.
            Logger.info("Derived payment method " + paymentIntent.getString("payment_method") + " from latest invoice PaymentIntent " + paymentIntent.getString("id") + '.');
            return paymentIntent.getString("payment_method");
        } catch (JsonParseException e) {
            throw new WorkflowException("Can't get payment method from Stripe subscription", 500, e);
        }
    }

    /**
     * Sets the subscription's default payment method and asks Stripe to save it on the
     * subscription. A Stripe error is only logged as a warning and nothing is thrown, so callers
     * continue even when the update did not apply.
     */
    public static void setSubscriptionPaymentMethod(@NotNull String subscriptionId, @NotNull String paymentMethodId, @NotNull Long orgId, @Nullable String idempotencyKey) throws WorkflowException {
        Objects.requireNonNull(subscriptionId, "Can't set subscription payment method because subscriptionId is null");
        Objects.requireNonNull(paymentMethodId, "Can't set subscription payment method because paymentMethodId is null");
        Objects.requireNonNull(orgId, "Can't set subscription payment method because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        final String request;
        try {
            request = "default_payment_method=" + URLEncoder.encode(paymentMethodId, StandardCharsets.UTF_8.name()) +
                    "&payment_settings[save_default_payment_method]=on_subscription";
        } catch (UnsupportedEncodingException e) {
            throw new WorkflowException("Error when encoding request for Stripe API", 500, e);
        }

        Logger.info("Setting default payment method " + paymentMethodId + " on Stripe Subscription " + subscriptionId + " for org " + orgId + '.');
        // With a key given, a repeated call using the same key is answered by Stripe from the
        // stored first result instead of changing the subscription again.
        final JsonObject stripeResponse = sendPostRequest("/v1/subscriptions/" + subscriptionId, secret, request, idempotencyKey);
        if (stripeResponse.has("error")) {
            Logger.warn("Can't set default payment method on Stripe Subscription " + subscriptionId + ": " + stripeResponse);
        }
    }

    /**
     * Creates a new Stripe Customer for the given orgid.
     *
     * @param orgId        The orgid of the organization the new user belongs to.
     * @param emailAddress If a value other than null is provided here, this is handed over to Stripe.
     * @return The id of the Stripe Customer that was created.
     * @throws WorkflowException In case of any errors during communication with Stripe.
     */
    public static @NotNull
    String createCustomer(@NotNull Long orgId, @Nullable String emailAddress) throws WorkflowException {
        // Only the email address is sent; when it is null the form body is empty and Stripe
        // creates a customer with no fields set.
        Objects.requireNonNull(orgId, "Can't create customer because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        Logger.info("Creating Stripe Customer for org " + orgId + (emailAddress != null ? " with email address." : " without email address."));
        final StringBuilder request = new StringBuilder();
        try {
            if (emailAddress != null) {
                request.append("&email=").append(URLEncoder.encode(emailAddress, "UTF-8"));
            }
        } catch (final UnsupportedEncodingException e) {
            throw new WorkflowException("Error when encoding request for Stripe API", 500, e);
        }

        final JsonObject stripeResponse = sendPostRequest("/v1/customers", secret, request.toString());
        if (stripeResponse.has("error")) {
            Logger.error("Error when creating Stripe Customer: " + stripeResponse);
            throw new WorkflowException("Error when creating Stripe Customer", 500);
        }

        Logger.info("Created Stripe Customer " + stripeResponse.getString("id") + " for org " + orgId + '.');
        // The returned id is the value createCheckoutSession and createCustomerPortalUrl expect as
        // customerId.
        return stripeResponse.getString("id");
    }

    /**
     * Opens a billing portal session for the customer and returns its URL; unlike the checkout
     * redirects, returnUrl is sent as given and not prefixed with the org's service URL.
     */
    public static @NotNull
    String createCustomerPortalUrl(@NotNull String customerId, @NotNull String returnUrl, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(customerId, "Can't create customer portal url because customerId is null");
        Objects.requireNonNull(returnUrl, "Can't create customer portal url because returnUrl is null");
        Objects.requireNonNull(orgId, "Can't create customer portal url because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        Logger.info("Creating Stripe Customer Portal Session for customer " + customerId + " on org " + orgId + '.');
        final String request;
        try {
            request = "customer=" + URLEncoder.encode(customerId, "UTF-8") + "&return_url=" + URLEncoder.encode(returnUrl, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new WorkflowException("Error when encoding request for Stripe API", 500, e);
        }

        final JsonObject stripeResponse = sendPostRequest("/v1/billing_portal/sessions", secret, request);
        if (stripeResponse.has("error")) {
            Logger.error("Error when creating Stripe Customer Portal Session URL: " + stripeResponse);
            throw new WorkflowException("Error when creating Stripe Customer portal URL", 500);
        }

        Logger.info("Created Stripe Customer Portal Session " + stripeResponse.getString("id") + " for customer " + customerId + '.');
        // Only the session's url field is returned to the caller; the session id is used just for
        // the log line.
        return stripeResponse.getString("url");
    }

    /**
     * Renders an amount given in minor units with a comma separator and the upper-cased currency
     * code, always splitting at two digits whatever the currency. Example: 1999 and "eur" give
     * "19,99 EUR"; 5 and "usd" give "0,05 USD" because %02d pads the remainder.
     */
    public static @NotNull
    String formatPrice(int priceAmount, @NotNull String priceCurrency) {
        Objects.requireNonNull(priceCurrency, "Can't get price string because priceCurrency is null");

        return String.format("%d,%02d", (priceAmount / 100), (priceAmount % 100)) + ' ' + priceCurrency.toUpperCase();
    }

    /**
     * @return all objects of the Stripe list at the path (which already has a query, e.g.
     *         "/v1/invoices?created[gte]=..."), page by page
     */
    public static @NotNull
    List<JsonObject> list(@NotNull String relativePath, @NotNull Long orgId) throws WorkflowException {
        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);
        final List<JsonObject> result = new java.util.ArrayList<>();
        String startingAfter = null;
        try {
            do {
                // Each page asks for up to 100 objects; from the second page on, starting_after
                // carries the id of the last object collected so far, so pages continue where the
                // previous one ended.
                final JsonObject page = sendGetRequest(relativePath + "&limit=100" + (startingAfter == null ? "" : "&starting_after=" + startingAfter), secret);
                // A body without a data array is treated like an error, so a malformed page stops
                // the whole listing instead of returning a partial result.
                if (page.has("error") || page.getArray("data") == null) {
                    Logger.error("Error when listing Stripe objects: " + page);
                    throw new WorkflowException("Error when listing Stripe objects", 500);
                }
                for (int i = 0; i < page.getArray("data").size(); i++) {
                    result.add(page.getArray("data").getObject(i));
                }
                // Paging continues only while has_more reads "true" and something was collected.
                // Example: 230 objects arrive as pages of 100, 100 and 30, the second and third
                // starting after the 100th and 200th ids.
                startingAfter = "true".equals(page.getString("has_more")) && !result.isEmpty() ? result.get(result.size() - 1).getString("id") : null;
            } while (startingAfter != null);
        } catch (JsonParseException e) {
            throw new WorkflowException("Can't read Stripe list " + relativePath, 500, e);
        }
        return result;
    }

    /**
     * Sends a GET to the configured Stripe base URL plus relativePath and parses the body as JSON.
     * HTTP error statuses are logged and their body is still parsed, so callers see Stripe's error
     * object; transport and service failures and bodies that are not JSON become 500
     * WorkflowExceptions.
     */
    private static @NotNull
    JsonObject sendGetRequest(@NotNull String relativePath, @NotNull String secret) throws WorkflowException {
        Objects.requireNonNull(relativePath, "Can't send stripe api get request because path is null");
        Objects.requireNonNull(secret, "Can't send stripe api get request because secret is null");

        // Server settings and proxy data come from the current request context, so these helpers
        // need a current RequestContext to be available when they are called.
        final RequestContext requestContext = RequestContext.getCurrent();
        final Map<String, String> headers = createStripeHeaders(secret);

        Logger.debug("Sending GET request to Stripe API " + relativePath);

        UploadedFile httpResponse;
        try {
            httpResponse = HttpRequest.send(requestContext.getServerSettings().getStripeApiUrl() + relativePath, "GET", headers, null, null, false, requestContext.getServerSettings().isUseJdkUrlConnection(), requestContext.getProxyHost(), requestContext.getProxyPort(), requestContext.getProxyCredentials(), null, false);
        } catch (HttpStatusException e) {
            Logger.error(e, "Can't get Stripe API: " + relativePath);
            // The exception carries the error response; its body is parsed below just like a
            // successful one.
            httpResponse = e.getResponse();
        } catch (IOException | ServiceException e) {
            throw new WorkflowException("Can't get Stripe API: " + relativePath, 500, e);
        }

        try {
            // The body is decoded as UTF-8 whatever charset the response declares.
            return JsonParser.parse(new String(httpResponse.getContent(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new WorkflowException("Can't parse Stripe API response for " + relativePath, 500, e);
        }
    }

    /**
     * Shorthand that sends no idempotency key and logs HTTP error statuses at error level.
     */
    private static @NotNull
    JsonObject sendPostRequest(@NotNull String relativePath, @NotNull String secret, @NotNull String request) throws WorkflowException {
        return sendPostRequest(relativePath, secret, request, null);
    }

    /**
     * Shorthand that logs HTTP error statuses at error level.
     */
    private static @NotNull
    JsonObject sendPostRequest(@NotNull String relativePath, @NotNull String secret, @NotNull String request, @Nullable String idempotencyKey) throws WorkflowException {
        return sendPostRequest(relativePath, secret, request, idempotencyKey, true);
    }

    /**
     * The form body is sent as UTF-8 with content type application/x-www-form-urlencoded, so
     * callers must URL-encode values beforehand. logHttpStatusErrors false downgrades an HTTP
     * error status to an info line, used where a failed status is an expected outcome.
     */
    private static @NotNull
    JsonObject sendPostRequest(@NotNull String relativePath, @NotNull String secret, @NotNull String request, @Nullable String idempotencyKey, boolean logHttpStatusErrors) throws WorkflowException {
        Objects.requireNonNull(relativePath, "Can't send stripe api post request because path is null");
        Objects.requireNonNull(secret, "Can't send stripe api post request because secret is null");
        Objects.requireNonNull(request, "Can't send stripe api post request because request is null");

        final RequestContext requestContext = RequestContext.getCurrent();
        final Map<String, String> headers = createStripeHeaders(secret);
        // Headers are built fresh for each call, so adding the key here never affects other
        // requests.
        if (idempotencyKey != null) {
            headers.put("Idempotency-Key", idempotencyKey);
        }

        Logger.debug("Sending POST request to Stripe API " + relativePath + (idempotencyKey != null ? " with idempotency key " + idempotencyKey : "") + " with request " + request);

        UploadedFile httpResponse;
        try {
            httpResponse = HttpRequest.send(requestContext.getServerSettings().getStripeApiUrl() + relativePath, "POST", headers, request.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", false, requestContext.getServerSettings().isUseJdkUrlConnection(), requestContext.getProxyHost(), requestContext.getProxyPort(), requestContext.getProxyCredentials(), null, false);
        } catch (HttpStatusException e) {
            if (logHttpStatusErrors) {
                Logger.error(e, "Can't get Stripe API: " + relativePath);
            } else {
                Logger.info("Stripe API POST " + relativePath + " returned an HTTP error response. Parsing the Stripe response body.");
            }
            httpResponse = e.getResponse();
        } catch (IOException | ServiceException e) {
            throw new WorkflowException("Can't get Stripe API: " + relativePath, 500, e);
        }

        try {
            return JsonParser.parse(new String(httpResponse.getContent(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new WorkflowException("Can't parse Stripe API response for " + relativePath, 500, e);
        }
    }

    /**
     * Same flow as sendGetRequest but with the DELETE method; within this class only
     * cancelSubscription uses it.
     */
    private static @NotNull
    JsonObject sendDeleteRequest(@NotNull String relativePath, @NotNull String secret) throws WorkflowException {
        Objects.requireNonNull(relativePath, "Can't send stripe api delete request because path is null");
        Objects.requireNonNull(secret, "Can't send stripe api delete request because secret is null");

        final RequestContext requestContext = RequestContext.getCurrent();
        final Map<String, String> headers = createStripeHeaders(secret);

        Logger.debug("Sending DELETE request to Stripe API " + relativePath);

        UploadedFile httpResponse;
        try {
            httpResponse = HttpRequest.send(requestContext.getServerSettings().getStripeApiUrl() + relativePath, "DELETE", headers, null, null, false, requestContext.getServerSettings().isUseJdkUrlConnection(), requestContext.getProxyHost(), requestContext.getProxyPort(), requestContext.getProxyCredentials(), null, false);
        } catch (HttpStatusException e) {
            Logger.error(e, "Can't get Stripe API: " + relativePath);
            httpResponse = e.getResponse();
        } catch (IOException | ServiceException e) {
            throw new WorkflowException("Can't get Stripe API: " + relativePath, 500, e);
        }

        try {
            return JsonParser.parse(new String(httpResponse.getContent(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new WorkflowException("Can't parse Stripe API response for " + relativePath, 500, e);
        }
    }

    /**
     * Builds HTTP Basic authentication with the secret key as user name and an empty password,
     * which the trailing colon supplies, and sends a fixed Stripe-Version header so responses
     * follow that API version.
     */
    private static @NotNull
    Map<String, String> createStripeHeaders(@NotNull String secret) {
        Objects.requireNonNull(secret, "Can't create Stripe API headers because secret is null");

        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + Base64Codec.encode(secret + ':'));
        headers.put("Stripe-Version", "2026-04-22.dahlia");
        return headers;
    }

    /**
     * Chooses the live or the test key of the org's configuration by its live flag. Null is
     * returned when no configuration exists, when the flag is unset, or when the lookup throws;
     * callers then fail on their own null check.
     */
    private static @Nullable
    String getApiKey(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot get Stripe API Key for an orgid because orgid is null!");
        try {
            final StripeConfig stripeConfig = ServiceLocator.getInstance().getStripeConfigService().getStripeConfig(orgId);

            if (stripeConfig == null) {
                return null;
            }
            if (stripeConfig.getLiveEnv() == null) {
                return null;
            } else if (stripeConfig.getLiveEnv()) {
                return stripeConfig.getApiKeyLive();
            } else {
                return stripeConfig.getApiKeyTest();
            }
        } catch (ServiceException | SQLException | RestException e) {
            // Failures are only logged here; callers receive the same null as for a missing
            // configuration and cannot tell the cases apart.
            Logger.error(e, "Can't get API Key");
            return null;
        }
    }

    /**
     * Edits and changes the given Stripe subscription.
     *
     * @param existingStripeSub The Stripe Subscription object we want to change
     * @param templates         The List of templates that should be in the subscription.
     * @param customerId        The CustomerId of the user
     * @param isSubscription    Determines whether this templates are used in a subscription or not
     * @param addToItems        Decides whether the new sub data should be added or should overwrite existing data
     * @param idempotencyKey    Optional logical operation id used as base for the Stripe idempotency keys
     * @return The updated Stripe Subscription object.
     * @throws WorkflowException In case of any errors during communication with Stripe.
     */
    public static @NotNull
    JsonObject addSubscriptionItems(@NotNull StripeSub existingStripeSub, @NotNull List<Pair<CntngntTemplate, Long>> templates, @NotNull String customerId, boolean isSubscription, boolean addToItems, @Nullable String idempotencyKey) throws WorkflowException {
        Objects.requireNonNull(existingStripeSub, "Can't add items to sub because existingStripeSub is null");
        Objects.requireNonNull(templates, "Can't add items to sub because templates is null");
        Objects.requireNonNull(customerId, "Can't add items to sub because customerId is null");

        // The org comes from the stored subscription rather than a caller argument, so the key and
        // every lookup below use the subscription's org.
        Long orgId = existingStripeSub.getOrgId();

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        // All Stripe writes of this call share one key base; suffixes such as
        // -set-default-payment-method and -update keep their keys distinct, while a retry with the
        // same caller key reproduces the same keys.
        final String requestIdempotencyKey = buildIdempotencyKey("welroren-sub-update", idempotencyKey);

        Logger.info("Changing Stripe Subscription " + existingStripeSub.getSubscriptionId() + " for customer " + customerId + " on org " + orgId + " with " + templates.size() + " templates. addToItems:" + addToItems);

        final StringBuilder urlParams = new StringBuilder();
        final StringBuilder invoiceItemParams = new StringBuilder();
        // count indexes items[] entries of the update and invoiceItemCount indexes
        // add_invoice_items entries; each grows only when an entry of its kind is written.
        int count = 0;
        int invoiceItemCount = 0;

        final JsonObject subscriptionObject = getSubscription(existingStripeSub.getSubscriptionId(), existingStripeSub.getOrgId());
        // Only subscriptions with automatic collection are changed; any other fails with status
        // 400 before the payment method or the subscription is touched.
        if (!"charge_automatically".equals(subscriptionObject.getString("collection_method"))) {
            Logger.warn("Cannot change Stripe Subscription " + existingStripeSub.getSubscriptionId() + " directly because collection_method is " + subscriptionObject.getString("collection_method") + '.');
            throw new WorkflowException("Only Stripe subscriptions with automatic collection can be changed directly.", 400);
        }
        // Runs before the update, so a payment method derived from the latest invoice is set as
        // the subscription's default ahead of the immediate invoice the update creates.
        ensureSubscriptionPaymentMethod(subscriptionObject, existingStripeSub, secret, requestIdempotencyKey + "-set-default-payment-method");

        // Entries whose template has a user type id become recurring subscription items. All others are
        // billed once via add_invoice_items.
        final List<Pair<CntngntTemplate, Long>> subscriptionTemplates = templates.stream().filter(template -> template.getFirst().getCntngntUserTypeId() != null).collect(Collectors.toList());
        final List<Pair<CntngntTemplate, Long>> oneTimeTemplates = templates.stream().filter(template -> template.getFirst().getCntngntUserTypeId() == null).collect(Collectors.toList());

        Logger.info("Stripe Subscription " + existingStripeSub.getSubscriptionId() + " update contains " + subscriptionTemplates.size() + " subscription templates and " + oneTimeTemplates.size() + " one-time templates.");

        try {
            final JsonObject subItems = subscriptionObject.getObject("items");

            // These items come from getSubscription with price.product inlined, which the metadata
            // lookup below needs.
            final CasJsonArray dataArray = subItems.getArray("data");
            Logger.info("The subscription " + existingStripeSub.getSubscriptionId() + " has " + dataArray.size() + " items. addToItems:" + addToItems);
            for (int i = 0; i < dataArray.size(); i++) {
                final StripeSubscriptionItem subItem = new StripeSubscriptionItem();
                final JsonObject item = dataArray.getObject(i);

                subItem.setSubscriptionItemId(item.getString("id"));
                // The quantity is read as text through getString and converted with
                // Integer.valueOf.
                subItem.setQuantity(Integer.valueOf(item.getString("quantity")));
                // The template name in the product metadata TEMPLATE is the only link between an
                // existing item and a requested template; matching below compares names only.
                subItem.setTemplateName(item.getObject("price").getObject("product").getObject("metadata").getString("TEMPLATE"));

                Logger.info("Existing SubItem " + subItem.getSubscriptionItemId() + " with quantity " + subItem.getQuantity() + " and template " + subItem.getTemplateName());

                CntngntTemplate foundTemplate = null;
                int newQuantity = 0;

                //Check for all templates whether this is part of the changes
                for (int j = subscriptionTemplates.size() - 1; j >= 0; j--) {
                    final Pair<CntngntTemplate, Long> newTemplate = subscriptionTemplates.get(j);

                    //If this template has the same name we assume it is the same item
                    if (newTemplate.getFirst().getName().equals(subItem.getTemplateName())) {
                        foundTemplate = newTemplate.getFirst();
                        newQuantity = newTemplate.getSecond().intValue();

                        // Removing the match leaves only templates without an existing item, which
                        // the loop after this one creates as new items.
                        subscriptionTemplates.remove(j);
                    }
                }

                //If it is part of the change list we compare the old and new quantity
                if (foundTemplate != null) {
                    Logger.info("The template is part of the new changes with new quantity " + newQuantity);
                    // Every entry uses the shared running index count, so changed, kept, removed
                    // and new items fill items[0], items[1] and so on without gaps.
                    urlParams.append("&items[").append(count).append("][id]=").append(subItem.getSubscriptionItemId());

                    /*
                    If the new quantity is added, all of it is charged.
                    Otherwise (quantity entry shall be overwritten)
                      only the difference to the old quantity is charged
                     */
                    int quantityDiff = newQuantity;
                    // Example: existing quantity 3, requested 5. With addToItems the new quantity
                    // is 8 and 5 units get a setup fee; without it the quantity becomes 5 and only
                    // 2 units do. Requesting 2 without addToItems gives a diff of -1, so no fee is
                    // added.
                    if (!addToItems) {
                        quantityDiff = newQuantity - subItem.getQuantity();
                    }

                    //We increase the quantity for the amount added, or just set it to newQuantity if we do not add to the list
                    if (addToItems) {
                        Logger.info("Increasing quantity by " + newQuantity);
                        subItem.setQuantity(subItem.getQuantity() + newQuantity);
                    } else {
                        Logger.info("Setting quantity to " + newQuantity);
                        subItem.setQuantity(newQuantity);
                    }

                    urlParams.append("&items[").append(count).append("][quantity]=").append(subItem.getQuantity());
                    //If the quantity grows, we charge the setup fee for the added quantity
                    if (quantityDiff > 0 && foundTemplate.getSetupFeeAmount() != null && foundTemplate.getSetupFeeAmount() > 0) {
                        // The setup fee goes onto the update's immediate invoice through
                        // add_invoice_items, so it is billed once rather than as a recurring item.
                        invoiceItemParams.append(buildInvoiceItemParams(invoiceItemCount, isSubscription, quantityDiff, foundTemplate, true, orgId));
                        invoiceItemCount++;
                    }
                    //Inc the count because we added one item here
                    count++;
                }
                //If it is not part of the change list we keep it when adding, otherwise it is removed
                else {
                    if (addToItems) {
                        // Listed with its id only, the item keeps its current quantity in the
                        // update.
                        urlParams.append("&items[").append(count).append("][id]=").append(subItem.getSubscriptionItemId());
                        Logger.info("Keeping Item");
                        count++;
                    } else {
                        Logger.info("Removing Item");
                        urlParams.append("&items[").append(count).append("][id]=").append(subItem.getSubscriptionItemId());
                        // A quantity of 0 on the existing id is the form in which this update
                        // drops the item from the subscription.
                        urlParams.append("&items[").append(count).append("][quantity]=").append(0);
                        count++;
                    }
                }

            }

            //All existing items are handled now
            //Now we add all NEW items here
            for (Pair<CntngntTemplate, Long> p : subscriptionTemplates) {
                Logger.info("Adding item " + p.getFirst().getName() + " with quantity " + p.getSecond() + '.');
                final CntngntTemplate template = p.getFirst();

                // Each new recurring item gets a freshly created product whose metadata TEMPLATE
                // holds the template name, which is what later updates match existing items
                // against.
                final String productId = createProduct(UserContingentManager.getTitle(template, isSubscription), template.getName(), orgId);
                // The price is sent inline with the template's amount, currency and quantity and a
                // monthly recurrence, at the next free items[] index.
                urlParams.append(new CheckoutLineItem(productId).setUnitAmount(template.getPriceAmount().intValue()).setCurrency(template.getPriceCurrency()).setQuantity(p.getSecond().intValue()).setMonthlyRecurring().toFormParams(count, false));

                count++;
                if (template.getSetupFeeAmount() != null && template.getSetupFeeAmount() > 0) {
                    invoiceItemParams.append(buildInvoiceItemParams(invoiceItemCount, isSubscription, p.getSecond().intValue(), template, true, orgId));
                    invoiceItemCount++;
                }
            }

            // Templates without a user type id never become subscription items; they are only
            // added to the immediate invoice at their regular price with isSetupFee false.
            for (Pair<CntngntTemplate, Long> p : oneTimeTemplates) {
                Logger.info("Adding one-time template " + p.getFirst().getName() + " with quantity " + p.getSecond() + " to immediate Stripe subscription invoice.");
                invoiceItemParams.append(buildInvoiceItemParams(invoiceItemCount, isSubscription, p.getSecond().intValue(), p.getFirst(), false, orgId));
                invoiceItemCount++;
            }
        } catch (JsonParseException | UnsupportedEncodingException e) {
            throw new WorkflowException("Can't get sub items", 500, e);
        }


        final String subscriptionPath = "/v1/subscriptions/" + existingStripeSub.getSubscriptionId();
        // always_invoice bills the prorated difference right away and pending_if_incomplete keeps
        // the change pending until that invoice is paid; latest_invoice and its payments are
        // inlined so callers can read the payment state from the response.
        final String update = "proration_behavior=always_invoice&payment_behavior=pending_if_incomplete&expand[]=latest_invoice&expand[]=latest_invoice.payments"
                + urlParams
                + invoiceItemParams;

        Logger.info("Sending Stripe Subscription update for " + existingStripeSub.getSubscriptionId() + " with immediate invoice and pending_if_incomplete payment behavior. Idempotency key base: " + requestIdempotencyKey + '.');
        // The update uses the key base plus "-update"; a second call with the same caller key is
        // answered by Stripe with the first call's result.
        final JsonObject stripeResponse = sendPostRequest(subscriptionPath, secret, update, requestIdempotencyKey + "-update");
        if (stripeResponse.has("error")) {
            Logger.error("Error when updating Stripe Subscription: " + stripeResponse);
            throw new WorkflowException("Error when updating Stripe Subscription", 500);
        }

        Logger.info("Updated Stripe Subscription " + existingStripeSub.getSubscriptionId() + " with status " + stripeResponse.getString("status") + '.');
        return stripeResponse;
    }

    /**
     * Creates and immediately charges a Stripe Invoice for one-time templates.
     */
    public static @NotNull
    JsonObject createDirectInvoice(@NotNull StripeSub existingStripeSub, @NotNull List<Pair<CntngntTemplate, Long>> templates, @NotNull String customerId, boolean isSubscription, @Nullable String idempotencyKey) throws WorkflowException {
        Objects.requireNonNull(existingStripeSub, "Can't create invoice because existingStripeSub is null");
        Objects.requireNonNull(templates, "Can't create invoice because templates is null");
        Objects.requireNonNull(customerId, "Can't create invoice because customerId is null");

        final Long orgId = existingStripeSub.getOrgId();

        Logger.info("Creating and paying Stripe Invoice for " + templates.size() + " one-time templates on Subscription " + existingStripeSub.getSubscriptionId() + " for customer " + customerId + " on org " + orgId + '.');

        // The subscription is used only to check its collection method and find a payment method;
        // the invoice created below is tied to the customer and carries no subscription parameter.
        final JsonObject subscriptionObject = getSubscription(existingStripeSub.getSubscriptionId(), orgId);
        if (!"charge_automatically".equals(subscriptionObject.getString("collection_method"))) {
            Logger.warn("Cannot charge Stripe Subscription " + existingStripeSub.getSubscriptionId() + " directly because collection_method is " + subscriptionObject.getString("collection_method") + '.');
            throw new WorkflowException("Only Stripe subscriptions with automatic collection can be charged directly.", 400);
        }

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        final String requestIdempotencyKey = buildIdempotencyKey("welroren-invoice", idempotencyKey);
        // Besides setting the subscription's default when needed, the returned id is passed
        // explicitly to the invoice and to the pay call; null leaves both parameters out.
        final String paymentMethodId = ensureSubscriptionPaymentMethod(subscriptionObject, existingStripeSub, secret, requestIdempotencyKey + "-set-default-payment-method");
        Logger.info("Using " + (paymentMethodId != null ? "payment method " + paymentMethodId : "no explicit payment method") + " for direct Stripe Invoice on Subscription " + existingStripeSub.getSubscriptionId() + '.');

        final String invoiceRequest;
        try {
            // auto_advance=false keeps Stripe from finalizing the draft on its own, and
            // pending_invoice_items_behavior=exclude keeps other pending items of the customer off
            // this invoice, so it holds only the items added below.
            invoiceRequest = "customer=" + URLEncoder.encode(customerId, StandardCharsets.UTF_8.name())
                    + "&collection_method=charge_automatically"
                    + "&auto_advance=false"
                    + "&pending_invoice_items_behavior=exclude"
                    + "&automatic_tax[enabled]=true"
                    + "&expand[]=payments"
                    + (paymentMethodId != null ? "&default_payment_method=" + URLEncoder.encode(paymentMethodId, StandardCharsets.UTF_8.name()) : "");
        } catch (UnsupportedEncodingException e) {
            throw new WorkflowException("Error when encoding request for Stripe API", 500, e);
        }

        Logger.info("Creating draft Stripe Invoice for one-time templates with idempotency key base " + requestIdempotencyKey + '.');
        final JsonObject invoiceObject = sendPostRequest("/v1/invoices", secret, invoiceRequest, requestIdempotencyKey + "-create");
        if (invoiceObject.has("error")) {
            Logger.error("Error when creating Stripe Invoice: " + invoiceObject);
            throw new WorkflowException("Error when creating Stripe Invoice", 500);
        }

        final String invoiceId = invoiceObject.getString("id");
        Logger.info("Created draft Stripe Invoice " + invoiceId + " for customer " + customerId + '.');

        // itemCount numbers every created item, setup fees included, so each gets its own
        // idempotency key. Example: template A with a setup fee followed by B without one gives
        // keys ending -item-0 (A), -item-1 (A's fee) and -item-2 (B).
        int itemCount = 0;
        for (Pair<CntngntTemplate, Long> templatePair : templates) {
            Logger.info("Adding one-time template " + templatePair.getFirst().getName() + " with quantity " + templatePair.getSecond() + " to Stripe Invoice " + invoiceId + '.');
            createInvoiceItem(customerId, invoiceId, isSubscription, templatePair.getSecond().intValue(), templatePair.getFirst(), false, orgId, requestIdempotencyKey + "-item-" + itemCount);
            itemCount++;

            if (templatePair.getFirst().getSetupFeeAmount() != null && templatePair.getFirst().getSetupFeeAmount() > 0) {
                Logger.info("Adding setup fee for template " + templatePair.getFirst().getName() + " with quantity " + templatePair.getSecond() + " to Stripe Invoice " + invoiceId + '.');
                createInvoiceItem(customerId, invoiceId, isSubscription, templatePair.getSecond().intValue(), templatePair.getFirst(), true, orgId, requestIdempotencyKey + "-item-" + itemCount);
                itemCount++;
            }
        }

        Logger.info("Finalizing Stripe Invoice " + invoiceId + '.');
        // Payment is requested only after finalizing succeeds; a finalize error throws and leaves
        // the invoice unpaid.
        final JsonObject finalizeObject = sendPostRequest("/v1/invoices/" + invoiceId + "/finalize", secret, "expand[]=payments", requestIdempotencyKey + "-finalize");
        if (finalizeObject.has("error")) {
            Logger.error("Error when finalizing Stripe Invoice: " + finalizeObject);
            throw new WorkflowException("Error when finalizing Stripe Invoice", 500);
        }

        Logger.info("Finalized Stripe Invoice " + finalizeObject.getString("id") + " with status " + finalizeObject.getString("status") + '.');

        final String payRequest;
        try {
            payRequest = "expand[]=payments"
                    + (paymentMethodId != null ? "&payment_method=" + URLEncoder.encode(paymentMethodId, StandardCharsets.UTF_8.name()) : "");
        } catch (UnsupportedEncodingException e) {
            throw new WorkflowException("Error when encoding request for Stripe API", 500, e);
        }

        Logger.info("Paying Stripe Invoice " + finalizeObject.getString("id") + " immediately.");
        // HTTP error statuses are logged at info level here because a failed pay call, such as one
        // that needs the customer's confirmation, is an expected outcome handled below.
        final JsonObject payObject = sendPostRequest("/v1/invoices/" + finalizeObject.getString("id") + "/pay", secret, payRequest, requestIdempotencyKey + "-pay", false);
        if (payObject.has("error")) {
            // A pay error does not throw; only the log level depends on whether Stripe reports
            // that the payment intent requires action.
            try {
                final JsonObject paymentError = payObject.getObject("error");
                if (paymentError != null && "invoice_payment_intent_requires_action".equals(paymentError.getString("code"))) {
                    Logger.info("Stripe Invoice " + finalizeObject.getString("id") + " requires additional payment confirmation by the user.");
                } else {
                    Logger.warn("Stripe Invoice " + finalizeObject.getString("id") + " was not paid immediately: " + payObject);
                }
            } catch (JsonParseException e) {
                Logger.warn("Stripe Invoice " + finalizeObject.getString("id") + " was not paid immediately: " + payObject);
            }
            // The invoice is reloaded and returned with its payments inlined, so callers read its
            // status and payment state instead of the error body.
            return getInvoice(finalizeObject.getString("id"), orgId);
        }

        Logger.info("Paid Stripe Invoice " + payObject.getString("id") + " with status " + payObject.getString("status") + '.');
        return payObject;
    }

    /**
     * Joins prefix and the caller's key, or a random UUID when none is given. Characters other
     * than letters, digits, '.', '_', ':' and '-' become '-', and the suffix is cut to 120
     * characters. Example: prefix "welroren-invoice" and key "order 7/b" give
     * "welroren-invoice-order-7-b".
     */
    private static @NotNull
    String buildIdempotencyKey(@NotNull String prefix, @Nullable String key) {
        Objects.requireNonNull(prefix, "Can't build idempotency key because prefix is null");

        String suffix = key != null ? key : UUID.randomUUID().toString();
        suffix = suffix.replaceAll("[^A-Za-z0-9._:-]", "-");
        if (suffix.length() > 120) {
            suffix = suffix.substring(0, 120);
        }
        // An empty caller key would leave an empty suffix, so a random UUID is used instead,
        // giving such calls a new key on every attempt.
        if (suffix.isEmpty()) {
            suffix = UUID.randomUUID().toString();
        }
        return prefix + '-' + suffix;
    }

    /**
     * Returns the payment method getSubscriptionPaymentMethod finds and, when it differs from the
     * subscription's current default, which happens when it was derived from the latest invoice,
     * writes it as the new default. Errors of that write are only logged, so the returned id is
     * used either way.
     */
    private static @Nullable
    String ensureSubscriptionPaymentMethod(@NotNull JsonObject subscriptionObject, @NotNull StripeSub existingStripeSub, @NotNull String secret, @Nullable String idempotencyKey) throws WorkflowException {
        Objects.requireNonNull(subscriptionObject, "Can't ensure subscription payment method because subscription is null");
        Objects.requireNonNull(existingStripeSub, "Can't ensure subscription payment method because existingStripeSub is null");
        Objects.requireNonNull(secret, "Can't ensure subscription payment method because secret is null");

        final String paymentMethodId = getSubscriptionPaymentMethod(subscriptionObject, existingStripeSub.getOrgId());
        if (paymentMethodId != null && !paymentMethodId.equals(subscriptionObject.getString("default_payment_method"))) {
            Logger.info("Stripe Subscription " + existingStripeSub.getSubscriptionId() + " is missing default payment method. Setting derived payment method " + paymentMethodId + '.');
            setSubscriptionPaymentMethod(existingStripeSub.getSubscriptionId(), paymentMethodId, existingStripeSub.getOrgId(), idempotencyKey);
            return paymentMethodId;
        }

        Logger.info("Stripe Subscription " + existingStripeSub.getSubscriptionId() + " default payment method is " + (paymentMethodId == null ? "not available" : "already set to " + paymentMethodId) + '.');
        return paymentMethodId;
    }

    /**
     * Builds one add_invoice_items[itemIndex] entry for a subscription update. A setup fee uses
     * the template's setup fee amount, metadata TEMPLATE SETUPFEE and a " Setup Fee" title;
     * otherwise the regular price and the template name are used. Each call first creates a Stripe
     * product, so it costs one request.
     */
    private static @NotNull
    StringBuilder buildInvoiceItemParams(int itemIndex, boolean isSubscription, int quantity, @NotNull CntngntTemplate template, boolean isSetupFee, @NotNull Long orgId) throws UnsupportedEncodingException, WorkflowException {
        Objects.requireNonNull(template, "Can't build invoice item because template is null");
        Objects.requireNonNull(orgId, "Can't build invoice item because orgId is null");

        // getSetupFeeAmount is read only for setup fees, and both callers pass isSetupFee true
        // only after checking that amount is non-null and positive.
        final int priceAmount = (isSetupFee ? template.getSetupFeeAmount() : template.getPriceAmount()).intValue();
        final String templateMetadata = isSetupFee ? "SETUPFEE" : template.getName();
        final String title = UserContingentManager.getTitle(template, isSubscription) + (isSetupFee ? " Setup Fee" : "");

        Logger.info("Building Stripe add_invoice_items entry " + itemIndex + " for template " + templateMetadata + " with quantity " + quantity + " and unit amount " + priceAmount + '.');

        final String productId = createProduct(title, templateMetadata, orgId);
        final String prefix = "&add_invoice_items[" + itemIndex + "]";

        return new StringBuilder()
                .append(prefix).append("[price_data][currency]=").append(URLEncoder.encode(template.getPriceCurrency(), StandardCharsets.UTF_8.name()))
                .append(prefix).append("[price_data][unit_amount]=").append(priceAmount)
                .append(prefix).append("[price_data][product]=").append(URLEncoder.encode(productId, StandardCharsets.UTF_8.name()))
                .append(prefix).append("[metadata][TEMPLATE]=").append(URLEncoder.encode(templateMetadata, StandardCharsets.UTF_8.name()))
                .append(prefix).append("[metadata][QUANTITY]=").append(quantity)
                .append(prefix).append("[quantity]=").append(quantity);
    }

    /**
     * Posts one invoice item straight onto the given draft invoice, using the same amount,
     * metadata and product rules as buildInvoiceItemParams plus a description. A Stripe error
     * throws, which stops createDirectInvoice before the invoice is finalized.
     */
    private static void createInvoiceItem(@NotNull String customerId, @NotNull String invoiceId, boolean isSubscription, int quantity, @NotNull CntngntTemplate template, boolean isSetupFee, @NotNull Long orgId, @NotNull String idempotencyKey) throws WorkflowException {
        Objects.requireNonNull(customerId, "Can't create invoice item because customerId is null");
        Objects.requireNonNull(invoiceId, "Can't create invoice item because invoiceId is null");
        Objects.requireNonNull(template, "Can't create invoice item because template is null");
        Objects.requireNonNull(orgId, "Can't create invoice item because orgId is null");
        Objects.requireNonNull(idempotencyKey, "Can't create invoice item because idempotencyKey is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        final int priceAmount = (isSetupFee ? template.getSetupFeeAmount() : template.getPriceAmount()).intValue();
        final String templateMetadata = isSetupFee ? "SETUPFEE" : template.getName();
        final String description = UserContingentManager.getTitle(template, isSubscription) + (isSetupFee ? " Setup Fee" : "");

        Logger.info("Creating Stripe InvoiceItem for Invoice " + invoiceId + ", template " + templateMetadata + ", quantity " + quantity + ", unit amount " + priceAmount + '.');

        // A new product is created per invoice item, named with the same text that becomes the
        // item's description.
        final String productId = createProduct(description, templateMetadata, orgId);
        final String invoiceItemRequest;
        try {
            invoiceItemRequest = "customer=" + URLEncoder.encode(customerId, StandardCharsets.UTF_8.name())
                    + "&invoice=" + URLEncoder.encode(invoiceId, StandardCharsets.UTF_8.name())
                    + "&price_data[currency]=" + URLEncoder.encode(template.getPriceCurrency(), StandardCharsets.UTF_8.name())
                    + "&price_data[unit_amount]=" + priceAmount
                    + "&price_data[product]=" + URLEncoder.encode(productId, StandardCharsets.UTF_8.name())
                    + "&description=" + URLEncoder.encode(description, StandardCharsets.UTF_8.name())
                    + "&metadata[TEMPLATE]=" + URLEncoder.encode(templateMetadata, StandardCharsets.UTF_8.name())
                    + "&metadata[QUANTITY]=" + quantity
                    + "&quantity=" + quantity;
        } catch (UnsupportedEncodingException e) {
            throw new WorkflowException("Error when encoding request for Stripe API", 500, e);
        }

        final JsonObject stripeResponse = sendPostRequest("/v1/invoiceitems", secret, invoiceItemRequest, idempotencyKey);
        if (stripeResponse.has("error")) {
            Logger.error("Error when creating Stripe invoice item: " + stripeResponse);
            throw new WorkflowException("Error when creating Stripe invoice item", 500);
        }

        Logger.info("Created Stripe InvoiceItem " + stripeResponse.getString("id") + " for Invoice " + invoiceId + '.');
    }

    /**
     * Creates a new Stripe Product from the given parameters
     *
     * @param productName stating the name of the product
     * @param metaName    for the metadata tag of the product identifying the template
     * @param orgId       of the user we want to add the product to
     * @return Stripes id to the created product
     * @throws WorkflowException Can be thrown in case of any errors during communication with Stripe.
     */
    private static @NotNull
    String createProduct(@NotNull String productName, @NotNull String metaName, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(productName, "Can't create product because name is null");
        Objects.requireNonNull(metaName, "Can't create product because metadata is null");
        Objects.requireNonNull(orgId, "Can't create product because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        // Every call posts a new product; no existing product is looked up or reused, so each
        // added item or fee yields its own product.
        Logger.info("Creating Stripe Product for template metadata " + metaName + " on org " + orgId + '.');
        final StringBuilder request = new StringBuilder();
        try {
            request.append("name=").append(URLEncoder.encode(productName, "UTF-8"))
                    .append("&metadata[TEMPLATE]=").append(URLEncoder.encode(metaName, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            throw new WorkflowException("Error when encoding request for Stripe API", 500, e);
        }

        final JsonObject stripeResponse = sendPostRequest("/v1/products", secret, request.toString());
        if (stripeResponse.has("error")) {
            Logger.error("Error when creating Stripe Customer: " + stripeResponse);
            throw new WorkflowException("Error when creating Stripe Customer", 500);
        }

        Logger.info("Created Stripe Product " + stripeResponse.getString("id") + " for template metadata " + metaName + '.');
        return stripeResponse.getString("id");
    }

    /**
     * Loads one page of invoices created between the two dates, bounds included, with account tax
     * ids inlined. Paging is left to the caller through startingAfterInvoiceId, while list pages
     * automatically.
     */
    public static @NotNull
    JsonObject getInvoices(@NotNull Date fromDate, @NotNull Date toDate, @Nullable String startingAfterInvoiceId, boolean onlyPaidInvoices, @Nullable String forUsercustomerId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(fromDate, "Can't get invoices because from is null");
        Objects.requireNonNull(toDate, "Can't get invoices because to is null");
        Objects.requireNonNull(orgId, "Can't get invoices because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        // Dates become whole Unix seconds by integer division, dropping milliseconds: a getTime of
        // 5999 becomes 5.
        String relativePath = "/v1/invoices?created[gte]=" + (fromDate.getTime() / 1000L) + "&created[lte]=" + ((toDate.getTime() / 1000L))
                + "&expand[]=data.account_tax_ids";
        if (onlyPaidInvoices) {
            relativePath += "&status=paid";
        }
        if (startingAfterInvoiceId != null) {
            relativePath += "&starting_after=" + startingAfterInvoiceId;
        }
        if (forUsercustomerId != null) {
            relativePath += "&customer=" + forUsercustomerId;
        }

        Logger.info("Loading Stripe Invoices for org " + orgId + " from " + fromDate + " to " + toDate + (onlyPaidInvoices ? " with status paid" : "") + (forUsercustomerId != null ? " for customer " + forUsercustomerId : "") + '.');
        final JsonObject stripeResponse = sendGetRequest(relativePath, secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when receiving Stripe Invoices: " + stripeResponse);
            throw new WorkflowException("Error when receiving Stripe Invoices", 500);
        }

        return stripeResponse;
    }

    /**
     * Same date and paging rules as getInvoices, with each charge's balance transaction inlined;
     * onlySuccessfulCharges adds status=succeeded to the query.
     */
    public static @NotNull
    JsonObject getCharges(@NotNull Date fromDate, @NotNull Date toDate, @Nullable String startingAfterChargeId, boolean onlySuccessfulCharges, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(fromDate, "Can't get charges because from is null");
        Objects.requireNonNull(toDate, "Can't get charges because to is null");
        Objects.requireNonNull(orgId, "Can't get charges because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        String relativePath = "/v1/charges?expand[]=data.balance_transaction&created[gte]=" + (fromDate.getTime() / 1000L) + "&created[lte]=" + (toDate.getTime() / 1000L);
        if (onlySuccessfulCharges) {
            relativePath += "&status=succeeded";
        }
        if (startingAfterChargeId != null) {
            relativePath += "&starting_after=" + startingAfterChargeId;
        }

        Logger.info("Loading Stripe Charges for org " + orgId + " from " + fromDate + " to " + toDate + (onlySuccessfulCharges ? " with status succeeded" : "") + '.');
        final JsonObject stripeResponse = sendGetRequest(relativePath, secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when receiving Stripe Charges: " + stripeResponse);
            throw new WorkflowException("Error when receiving Stripe Charges", 500);
        }

        return stripeResponse;
    }

    /**
     * transactionType, when given, restricts the results to that type; like the other range
     * getters this returns a single page per call.
     */
    public static @NotNull
    JsonObject getBalanceTransactions(@NotNull Date fromDate, @NotNull Date toDate, @Nullable String startingAfterTransactionId, @Nullable String transactionType, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(fromDate, "Can't get balancetransactions because from is null");
        Objects.requireNonNull(toDate, "Can't get balancetransactions because to is null");
        Objects.requireNonNull(orgId, "Can't get balancetransactions because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        String relativePath = "/v1/balance_transactions?created[gte]=" + (fromDate.getTime() / 1000L) + "&created[lte]=" + (toDate.getTime() / 1000L);
        if (transactionType != null) {
            relativePath += "&type=" + transactionType;
        }
        if (startingAfterTransactionId != null) {
            relativePath += "&starting_after=" + startingAfterTransactionId;
        }

        Logger.info("Loading Stripe Balance Transactions for org " + orgId + " from " + fromDate + " to " + toDate + (transactionType != null ? " with type " + transactionType : "") + '.');
        final JsonObject stripeResponse = sendGetRequest(relativePath, secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when receiving Stripe Balance Transactions: " + stripeResponse);
            throw new WorkflowException("Error when receiving Stripe Balance Transactions", 500);
        }

        return stripeResponse;
    }

    /**
     * Cancels through a DELETE on the subscription path and returns Stripe's subscription object,
     * whose status the log line reports.
     */
    public static @NotNull
    JsonObject cancelSubscription(@NotNull String stripeSubscriptionId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(stripeSubscriptionId, "Can't cancel sub because subscriptionId is null");
        Objects.requireNonNull(orgId, "Can't cancel sub because orgId is null");

        final String secret = getApiKey(orgId);
        Objects.requireNonNull(secret, () -> "Can't get Stripe API key for orgId " + orgId);

        Logger.info("Canceling Stripe Subscription " + stripeSubscriptionId + " for org " + orgId + '.');
        final JsonObject stripeResponse = sendDeleteRequest("/v1/subscriptions/" + stripeSubscriptionId, secret);
        if (stripeResponse.has("error")) {
            Logger.error("Error when deleting Stripe Subscription: " + stripeResponse);
            throw new WorkflowException("Error when deleting Stripe Subscription", 500);
        }

        Logger.info("Canceled Stripe Subscription " + stripeSubscriptionId + " with status " + stripeResponse.getString("status") + '.');
        return stripeResponse;
    }
}

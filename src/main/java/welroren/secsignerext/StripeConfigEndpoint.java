/*
 * Lets a dashboard user read and change the Stripe keys, environment and feature switches stored
 * for the current organization, and delete its live or test keys. Each of doGet, doPut and
 * doDelete first requires the payment licence (503 otherwise) and then a permission (403
 * otherwise), and all three work on the record of getOrgId() through the Stripe config service
 * from ServiceLocator. doGet and doPut fill the inherited responseData map, and render turns that
 * map into placeholders of an HTML pattern, so the page shows whatever keys the handler put there.
 * Stored keys are returned only through StringUtils.mask, with a fixed prefix in front.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.StripeConfig;

/**
 * Endpoint to configure the Stripe API keys of the host organization.
 */
public class StripeConfigEndpoint extends LoginStepBase {

    /**
     * Get the allowed REST methods
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    /**
     * Get the Stripe configuration. Keys that are set are returned masked, missing keys as
     * "Not set".
     */
    @Override
    protected void doGet(RequestContext axeContext, Connection conn) throws SQLException,
                                                                             ServiceException,
                                                                             WorkflowException {
        // The licence check comes before the permission check, so a server without the payment
        // feature answers 503 to every caller, including those who hold the permission.
        if (!axeContext.getLicence().hasPayment()) {
            Logger.error(
                    "Payment is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new WorkflowException("Payment not enabled on the server.", 503);
        }

        if (!hasPermission("welroren.secsignid.rest.v2.StripeConfiguration.getSettings")) {
            throw new WorkflowException(
                    "User " + session.getUserName() + " is not allowed to get the Stripe settings",
                    403);
        }
        // The service may return null for an org that never stored a config; the else branch then
        // puts the same set of keys, filled with fixed texts, so the response has the same shape
        // either way.
        final StripeConfig stripeConfig = ServiceLocator.getInstance().getStripeConfigService()
                .getStripeConfig(getOrgId());
        if (stripeConfig != null) {
            // A null key becomes "Not set"; a set key is returned as the prefix of its kind
            // followed by StringUtils.mask of the stored value. The live key and both webhook
            // secrets below follow the same rule with their own prefixes.
            responseData.put("stripeApiKeyTest",
                         stripeConfig.getApiKeyTest() != null ? "sk_test_" + StringUtils
                                 .mask(stripeConfig.getApiKeyTest(), 3, false, '*', 6)
                                 : "Not set");
            responseData.put("stripeApiKeyLive",
                         stripeConfig.getApiKeyLive() != null ? "sk_live_" + StringUtils
                                 .mask(stripeConfig.getApiKeyLive(), 3, false, '*', 6)
                                 : "Not set");
            responseData.put("webHookKeyTest",
                         stripeConfig.getWebHookKeyTest() != null ? "whsec_" + StringUtils
                                 .mask(stripeConfig.getWebHookKeyTest(), 3, false, '*', 6)
                                 : "Not set");
            responseData.put("webHookKeyLive",
                         stripeConfig.getWebHookKeyLive() != null ? "whsec_" + StringUtils
                                 .mask(stripeConfig.getWebHookKeyLive(), 3, false, '*', 6)
                                 : "Not set");
            // liveEnv is a three-state Boolean: null means Stripe is disabled, true the live and
            // false the test environment. liveEnvValue carries the short value and liveEnv the
            // display text; doPut produces these three states from the strings live, test and
            // anything else.
            if (stripeConfig.getLiveEnv() == null) {
                responseData.put("liveEnvValue", "disabled");
                responseData.put("liveEnv", "Stripe is disabled");
            } else if (stripeConfig.getLiveEnv()) {
                responseData.put("liveEnvValue", "live");
                responseData.put("liveEnv", "Live Environment");
            } else {
                responseData.put("liveEnvValue", "test");
                responseData.put("liveEnv", "Test Environment");
            }
            // Both switches are put as stored, which may be null, while the no-config branch below
            // puts the string "false" instead of a Boolean.
            responseData.put("userContEnabled", stripeConfig.getUserContEnabled());
            responseData.put("invoiceEnabled", stripeConfig.getInvoiceEnabled());
        } else {
            responseData.put("stripeApiKeyTest", "No Secret Key is set");
            responseData.put("stripeApiKeyLive", "No Secret Key is set");
            responseData.put("webHookKeyTest", "No WebHook Secret is set");
            responseData.put("webHookKeyLive", "No WebHook Secret is set");
            responseData.put("liveEnvValue", "disabled");
            responseData.put("liveEnv", "Stripe is disabled");

            responseData.put("userContEnabled", "false");
            responseData.put("invoiceEnabled", "false");
        }

        // The base URL is added in both branches, after the config values.
        responseData
                .put("baseurl", UrlUtils
                        .getBaseUrl(getOrgId()));
    }

    /**
     * Change the stripe configuration.
     */
    @Override
    protected void doPut(RequestContext axeContext, Connection conn) throws SQLException,
                                                                             ServiceException,
                                                                             WorkflowException {
        if (!axeContext.getLicence().hasPayment()) {
            Logger.error(
                    "Payment is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new WorkflowException("Payment not enabled on the server.", 503);
        }
        if (!hasPermission("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings")) {
            throw new WorkflowException("User " + session
                    .getUserName() + " is not allowed " + "to change the Stripe settings", 403);
        }
        // Every field is optional; a parameter that comes back null is skipped by the prefix
        // checks and by the setters below.
        final String stripeApiKeyTest = getParameter(
                new String[]{"stripeApiKeyTest"});
        final String stripeApiKeyLive = getParameter(
                new String[]{"stripeApiKeyLive"});
        final String webhookKeyTest = getParameter(new String[]{"webHookKeyTest"});
        final String webhookKeyLive = getParameter(new String[]{"webHookKeyLive"});
        final String env = getParameter(new String[]{"liveEnv"});
        final Boolean userContEnabled = getBooleanParameter("userContEnabled");
        final Boolean invoiceEnabled = getBooleanParameter("invoiceEnabled");

        // All four prefix checks run before anything is written, so one bad key rejects the whole
        // request with 400 and nothing is stored. The check uses the trimmed value: "
        // sk_test_abc" passes and is stored as "sk_test_abc", while an empty or blank value fails
        // here with 400.
        if (stripeApiKeyTest != null && !stripeApiKeyTest.trim().startsWith("sk_test_")) {
            throw new WorkflowException("Can't update Stripe config because the"
                                                + " Test API key does not start " +
                                                "with 'sk_test_' as expected", 400);
        }
        if (stripeApiKeyLive != null && !stripeApiKeyLive.trim().startsWith("sk_live_")) {
            throw new WorkflowException("Can't update Stripe config because the"
                                                + " Live API key does not start " +
                                                "with 'sk_live_' as expected", 400);
        }
        if (webhookKeyTest != null && !webhookKeyTest.trim().startsWith("whsec_")) {
            throw new WorkflowException("Can't update Stripe config because the"
                                                + " WebHook Test Secret key does not start " +
                                                "with 'whsec_' as expected", 400);
        }
        if (webhookKeyLive != null && !webhookKeyLive.trim().startsWith("whsec_")) {
            throw new WorkflowException("Can't update Stripe config because the"
                                                + " WebHook Live Secret key does not start " +
                                                "with 'whsec_' as expected", 400);
        }
        Logger.info("Updating Stripe Config");
        // The config is built from scratch for the current org rather than loaded, so only the
        // keys sent in this request are set on it before it goes to updateStripeConfig.
        final StripeConfig stripeConfig = new StripeConfig();
        stripeConfig
                .setOrgId(getOrgId());
        if (stripeApiKeyTest != null && !stripeApiKeyTest.trim().isEmpty()) {
            stripeConfig
                    .setApiKeyTest(stripeApiKeyTest.trim());
        }
        if (stripeApiKeyLive != null && !stripeApiKeyLive.trim().isEmpty()) {
            stripeConfig
                    .setApiKeyLive(stripeApiKeyLive.trim());
        }
        if (webhookKeyTest != null && !webhookKeyTest.trim().isEmpty()) {
            stripeConfig
                    .setWebHookKeyTest(webhookKeyTest.trim());
        }
        if (webhookKeyLive != null && !webhookKeyLive.trim().isEmpty()) {
            stripeConfig
                    .setWebHookKeyLive(webhookKeyLive.trim());
        }
        // liveEnv is passed to includeColumns and is then set even when it is null, unlike the
        // keys, which are only set when present.
        stripeConfig.includeColumns("liveEnv");
        Boolean dbval = null;
        // Matching is case-insensitive: "LIVE" gives true, "test" gives false, and any other value
        // or a missing parameter leaves null, which doGet reports as disabled.
        if ("live".equalsIgnoreCase(env)) {
            dbval = true;
        } else if ("test".equalsIgnoreCase(env)) {
            dbval = false;
        }
        stripeConfig
                .setLiveEnv(dbval);

        // With the user-contingent licence feature the request value is passed on unchanged, so it
        // may be null when the parameter is absent.
        if (axeContext.getLicence().hasPaymentUsercontingents()) {
            stripeConfig
                    .setUserContEnabled(userContEnabled);
        } else {
            // if it's not enabled it will overwrite the value even if already set true.
            stripeConfig.setUserContEnabled(false);
        }

        // Invoicing follows the same rule as the user contingents, tied to its own licence
        // feature.
        if (axeContext.getLicence().hasPaymentInvoice()) {
            stripeConfig
                    .setInvoiceEnabled(invoiceEnabled);
        } else {
            // if it's not enabled it will overwrite the value even if already set true.
            stripeConfig.setInvoiceEnabled(false);
        }

        // Service and SQL failures become a 500 WorkflowException with the cause attached;
        // markUpdated is reached only after the update returned normally.
        try {
            ServiceLocator.getInstance().getStripeConfigService()
                    .updateStripeConfig(stripeConfig);
        } catch (ServiceException | SQLException ex) {
            throw new WorkflowException("Can't update Stripe config", 500, ex);
        }
        markUpdated();
    }

    /**
     * Delete the live or test configuration named by the first path element.
     */
    @Override
    protected void doDelete(RequestContext axeContext, Connection conn) throws SQLException,
                                                                                ServiceException,
                                                                                WorkflowException {
        if (!axeContext.getLicence().hasPayment()) {
            Logger.error(
                    "Payment is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new WorkflowException("Payment not enabled on the server.", 503);
        }
        if (!hasPermission("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings")) {
            throw new WorkflowException("User " + session
                    .getUserName() + " is not allowed " + "to change the Stripe settings", 403);
        }
        // The first path segment picks the environment, matched case-insensitively: "live" passes
        // true and "test" passes false to deleteStripeKeys. Any other segment is only logged; no
        // exception is thrown and the request completes without deleting anything.
        final String env = getPathSegment(0);
        try {
            if ("live".equalsIgnoreCase(env)) {
                ServiceLocator.getInstance().getStripeConfigService()
                        .deleteStripeKeys(getOrgId(), true);
            } else if ("test".equalsIgnoreCase(env)) {
                ServiceLocator.getInstance().getStripeConfigService()
                        .deleteStripeKeys(getOrgId(), false);
            } else {
                Logger.error("Unknown stripe config " + env);
            }
        } catch (SQLException | ServiceException ex) {
            throw new WorkflowException("Can't delete Stripe config", 500, ex);
        }
    }

    /** Tells the client that the configuration was stored. */
    private final void markUpdated() {
        // Only doPut calls this, after a successful update.
        responseData.put("updated", Boolean.TRUE);
    }

    /**
     * Generate XHTML for this endpoint from the key-value pairs stored in the response map.
     */
    @Override
    public StringBuilder render() {
        // toPlaceholderMap converts every entry of responseData and the result is substituted into
        // the pattern, so the keys filled by doGet or doPut decide what the page shows.
        final StringBuilder pageBuilder = loadPattern(
                "pattern/pattern_stripe_config.html");
        StringUtils.replaceTokens(pageBuilder, toPlaceholderMap(responseData));
        return pageBuilder;

    }
}

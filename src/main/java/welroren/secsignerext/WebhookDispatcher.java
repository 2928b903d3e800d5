/*
 * Turns portfolio status changes and expiries into named webhook events and delivers each one as a
 * signed JSON POST to every webhook subscribed for the portfolio. Status codes from a history
 * entry, plus a change of current step, pick the events; each event then loads its subscribed
 * webhooks once, together with the current step and workflow metadata shared by all of them. Each
 * active subscription gets a delivery record whose timestamp feeds both the payload and the
 * signature header, and the outcome is stored along with the webhook's failure counter. Delivery
 * errors are logged rather than thrown back to the caller.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.webhook.bo.WHook;
import welroren.webhook.bo.WHookDelivery;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WebhookDispatcher {
   /**
    * Status codes that all map to portfolio.step_signed; collectEvents checks membership with the
    * boxed status code.
    */
   private static final List<Integer> stepSignedStatusCodes = Arrays.asList(
         new Integer[]{20, 21, 23, 30, 31, 32});
   @Injected @NotNull private RequestContext dbService;
   @Injected @NotNull private Connection connection;
   @Injected @NotNull private WorkflowConfigService2 settingsService;

   public void dispatchStatusChange(@NotNull WorkflPortfolio previousPortfolio, @NotNull WorkflPortfolio updatedPortfolio, @NotNull HistoryEntry workflowPortfolioStatusUpdateEvent) {
      Objects.requireNonNull(previousPortfolio, "Cannot dispatch webhooks because previousPortfolio is null.");
      Objects.requireNonNull(updatedPortfolio, "Cannot dispatch webhooks because updatedPortfolio is null.");
      Objects.requireNonNull(workflowPortfolioStatusUpdateEvent, "Cannot dispatch webhooks because workflowPortfolioStatusUpdateEvent is null.");
      // Events come in the order collectEvents adds them and are dispatched one by one, so a
      // failure for one event doesn't stop the others.
      Iterator event=this.collectEvents(previousPortfolio, updatedPortfolio, workflowPortfolioStatusUpdateEvent).iterator();

      while(event.hasNext()) {
         String eventName=(String)event.next();

         // The history entry's status message becomes the payload reason; status changes carry no
         // expiration reason.
         this.dispatchEvent(updatedPortfolio, eventName, workflowPortfolioStatusUpdateEvent.getStatusMessage(), null);
      }

   }

   public void dispatchExpired(@NotNull WorkflPortfolio portfolio, @Nullable String expirationReason) {
      Objects.requireNonNull(portfolio, "Cannot dispatch expired webhook because portfolio is null.");
      // The reason is passed both as the status message and as the expiration reason, so a
      // non-empty value appears under both reason and expirationreason in the payload.
      this.dispatchEvent(portfolio, "portfolio.expired", expirationReason, expirationReason);
   }

   private void dispatchEvent(@NotNull WorkflPortfolio portfolio, @NotNull String eventName, @Nullable String statusMessage, @Nullable String expirationReason) {
      try {
         List webhooks = DaoFactory.getDao(WebhookDao.class).findSubscribedWebhooks(portfolio.getOrgId(), portfolio.getId(), eventName, this.connection);
         // Returning here when nobody subscribes skips loading the step and metadata.
         if(webhooks.isEmpty()) {
            return;
         }

         // Step and metadata are loaded once per event and shared by every webhook in the loop.
         WorkflPfStep step = ServiceLocator.getInstance().getPortfolioStepService().getStep(portfolio.getWorkflPfStepId());
         Map workflowMetaData = DaoFactory.getDao(MetaDataDeleter.class).loadMetaData(portfolio.getId(), portfolio.getOrgId(), this.connection);
         Iterator wHook = webhooks.iterator();

         while (wHook.hasNext()) {
            WHook webhook = (WHook)wHook.next();

            this.sendWebhook(webhook, portfolio, step, workflowMetaData, eventName, statusMessage, expirationReason);
         }
      } catch (Exception e) {
         // Any exception, including one from a single webhook's subscription lookup, ends the loop
         // for this event; the remaining webhooks for it are not tried.
         Logger.error("Cannot dispatch webhook event \'" + eventName + "\' for portfolio with ID \'" + portfolio.getId() + "\'.", e);
      }

   }

   private void sendWebhook(@NotNull WHook webhook, @NotNull WorkflPortfolio portfolio, @Nullable WorkflPfStep step, @NotNull Map<String, String> workflowMetaData, @NotNull String eventName, @Nullable String statusMessage, @Nullable String expirationReason) throws SQLException, ServiceException {
      Long portfolioId = portfolio.getId();
      Long hookId = webhook.getId();
      // A subscription that is switched off ends here without a delivery record or a change to the
      // failure count.
      boolean isInactive = !DaoFactory.getDao(WebhookSubscriptionDao.class).findSubscription(hookId, portfolioId, this.connection).getActive();
      if (isInactive) {
         return;
      }

      // The delivery is created before sending so its id and timestamp can go into the payload and
      // headers, and the same object is then stored whatever the outcome.
      WHookDelivery delivery = WebhookDeliveryDao.createDelivery(webhook.getId(), portfolio.getId(), eventName);

      try {
         // Both URL and secret are required, the secret because it keys the signature header.
         if (!StringUtils.isEmpty(webhook.getUrl()) && !StringUtils.isEmpty(webhook.getSecret())) {
            String payload = this.buildPayload(webhook, delivery, portfolio, step, workflowMetaData, eventName, statusMessage, expirationReason);
            Map headers = this.buildHeaders(webhook, delivery, eventName, payload);
            // The body is the JSON payload encoded as UTF-8; proxy settings and the URL-connection
            // choice come from the injected RequestContext.
            HttpRequest.send(webhook.getUrl(), "POST", headers, payload.getBytes(StandardCharsets.UTF_8), "application/json", false, this.dbService.getServerSettings().isUseJdkUrlConnection(), this.dbService.getProxyHost(), this.dbService.getProxyPort(), this.dbService.getProxyCredentials(), null, false);
            this.recordDeliverySuccess(webhook, delivery);
         } else {
            // Nothing is sent here, yet the delivery is still stored and counted as a failure.
            Logger.error("Cannot send webhook for config \'" + webhook.getId() + "\' because URL or secret is missing.");
            this.recordDeliveryFailure(webhook, portfolio.getOrgId(), delivery);
         }
      } catch (HttpStatusException httpException) {
         // HTTP status errors are handled first so the status code and response body reach the
         // log; other I/O and service errors are logged without them.
         this.logDeliveryFailure(webhook, eventName, Integer.valueOf(httpException.getStatusCode()), httpException.getResponse(), httpException);
         this.recordDeliveryFailure(webhook, portfolio.getOrgId(), delivery);
      } catch (IOException | ServiceException e) {
         this.logDeliveryFailure(webhook, eventName, null, null, e);
         this.recordDeliveryFailure(webhook, portfolio.getOrgId(), delivery);
      }

   }

   /**
    * Stores the delivery and resets the webhook's failure count after a successful send. The two
    * steps have separate try blocks so a failed insert still lets the reset run, and neither error
    * escapes.
    */
   private void recordDeliverySuccess(@NotNull WHook webhook, @NotNull WHookDelivery delivery) {
      try {
         DaoFactory.getDao(WebhookDeliveryDao.class).insert(delivery, this.connection);
      } catch (ValidationException | SQLException | ServiceException e) {
         Logger.error("Cannot insert successful webhook delivery for config \'" + webhook.getId() + "\'.", e);
      }

      try {
         DaoFactory.getDao(WebhookDao.class).resetFailureCount(webhook.getId(), this.connection);
      } catch (SQLException e) {
         Logger.error("Cannot reset WHook failure count for config \'" + webhook.getId() + "\'.", e);
      }

   }

   /**
    * Counterpart of recordDeliverySuccess for failed sends: stores the delivery, then increments
    * the failure count for the webhook within the portfolio's organisation, logging rather than
    * throwing on each error.
    */
   private void recordDeliveryFailure(@NotNull WHook webhook, @NotNull Long orgId, @NotNull WHookDelivery delivery) {
      try {
         DaoFactory.getDao(WebhookDeliveryDao.class).insert(delivery, this.connection);
      } catch (ValidationException | SQLException | ServiceException e) {
         Logger.error("Cannot insert failed WHook delivery for config \'" + webhook.getId() + "\'.", e);
      }

      try {
         DaoFactory.getDao(WebhookDao.class).incrementFailureCount(webhook.getId(), orgId, this.connection);
      } catch (SQLException e) {
         Logger.error("Cannot increment webhook failure count for config \'" + webhook.getId() + "\'.", e);
      }

   }

   /**
    * Builds the webhook JSON body; the LinkedHashMap keeps keys in insertion order in the output.
    * A null portfolio state or status id becomes 0, which then drives the numeric field, the name
    * and the ended or error flag alike. Step-related and reason fields are added only when their
    * source is present, so they may be absent from the JSON.
    */
   @NotNull
   private String buildPayload(@NotNull WHook webhook, @NotNull WHookDelivery delivery, @NotNull WorkflPortfolio portfolio, @Nullable WorkflPfStep step, @NotNull Map<String, String> workflowMetaData, @NotNull String eventName, @Nullable String statusMessage, @Nullable String expirationReason) {
      Map payload = new LinkedHashMap();
      int isFinished = portfolio.getPortfolioState() == null?0:portfolio.getPortfolioState().intValue();
      int errorStatus = portfolio.getWorkflPfStatusId() == null?0:portfolio.getWorkflPfStatusId().intValue();
      payload.put("event", eventName);
      payload.put("deliveryid", delivery.getDeliveryUuid());
      payload.put("webhookid", webhook.getId());
      // Milliseconds of the delivery time, while the headers carry whole seconds.
      payload.put("eventtimestamp", Long.valueOf(delivery.getDeliveredAt().getTime()));
      payload.put("orgid", portfolio.getOrgId());
      payload.put("portfolioid", portfolio.getId());
      payload.put("templateid", portfolio.getWorkflowTemplateId());
      payload.put("presetid", portfolio.getWorkflowPresetId());
      payload.put("contextid", portfolio.getWorkflowContextId());
      payload.put("transactionid", portfolio.getTransactionId());
      payload.put("portfolioname", portfolio.getName());
      payload.put("portfoliostate", Integer.valueOf(isFinished));
      payload.put("portfoliostatename", PortfolioStateUtil.getName(isFinished));
      payload.put("portfoliostatus", Integer.valueOf(errorStatus));
      payload.put("portfoliostatusname", PortfolioStateUtil.getName(errorStatus));
      payload.put("portfoliostatusmsg", portfolio.getPortfolioStatusMsg());
      payload.put("portfolioerrormsg", portfolio.getPortfolioErrorMsg());
      payload.put("isended", Boolean.valueOf(PortfolioStateUtil.isClosed(isFinished)));
      payload.put("iserror", Boolean.valueOf(PortfolioStateUtil.isError(errorStatus)));
      payload.put("workflowstepid", portfolio.getWorkflPfStepId());
      // workflowstepid is always put, even as null, but the step URL only when an id exists.
      if (portfolio.getWorkflPfStepId() != null) {
         payload.put("workflowstepurl", SignatureUrlBuilder.buildStepUrl(portfolio, portfolio.getWorkflPfStepId()));
      }

      // step is nullable; without it the index, name and description keys are left out.
      if (step != null) {
         payload.put("workflowstepindex", step.getWorkflowIndex());
         payload.put("workflowstepname", step.getName());
         payload.put("workflowstepdescription", step.getDescription());
      }

      if (StringUtils.isNotEmpty(statusMessage)) {
         payload.put("reason", statusMessage);
      }

      if (StringUtils.isNotEmpty(expirationReason)) {
         payload.put("expirationreason", expirationReason);
      }

      // Redirect keys come last, after all portfolio and step keys.
      this.addRedirectInfo(payload, portfolio, workflowMetaData);
      return JsonUtil.toJson(payload);
   }

   /**
    * Adds redirect data from the workflow metadata. The redirect flag is always written: a missing
    * or non-true Enabled value parses to false and nothing else is added. When enabled, the other
    * five keys are written even if their metadata entries are missing.
    */
   private void addRedirectInfo(@NotNull Map<String, Object> payload, @NotNull WorkflPortfolio portfolio, @NotNull Map<String, String> workflowMetaData) {
      boolean redirectEnabled = Boolean.parseBoolean(workflowMetaData.get("redirectToApplicationAtWorkflowEnd.Enabled"));
      payload.put("redirect", Boolean.valueOf(redirectEnabled));
      if (redirectEnabled) {
         String redirectUrl = workflowMetaData.get("redirectToApplicationAtWorkflowEnd.Url");
         String redirectDeclineUrl = workflowMetaData.get("redirectToApplicationAtWorkflowEnd.DeclineUrl");
         WorkflowConf settings = this.settingsService.getWorkflowConf(portfolio.getOrgId());
         // The portfolio id is added only when this organisation setting is on and the URL is
         // non-empty; for portfolio 42 the appended text is portfolioid=42.
         if (settings.getSettingBoolean("redirecturl_add_portfolioid")) {
            if (StringUtils.isNotEmpty(redirectUrl)) {
               redirectUrl = UrlHelper.appendParameter(redirectUrl, "portfolioid=" + portfolio.getId());
            }

            if (StringUtils.isNotEmpty(redirectDeclineUrl)) {
               redirectDeclineUrl = UrlHelper.appendParameter(redirectDeclineUrl, "portfolioid=" + portfolio.getId());
            }
         }

         payload.put("redirecturl", redirectUrl);
         payload.put("redirectdeclineurl", redirectDeclineUrl);
         payload.put("redirectname", workflowMetaData.get("redirectToApplicationAtWorkflowEnd.Name"));
         payload.put("redirectmessage", workflowMetaData.get("redirectToApplicationAtWorkflowEnd.Message"));
         payload.put("redirecttimeout", BooleanUtil.convert(workflowMetaData.get("redirectToApplicationAtWorkflowEnd.Timeout"), Integer.class));
      }

   }

   @NotNull
   private Map<String, String> buildHeaders(@NotNull WHook webhook, @NotNull WHookDelivery delivery, @NotNull String eventName, @NotNull String payload) {
      // Whole seconds of the delivery time, e.g. 1234567 ms gives 1234; the same value goes into
      // the timestamp header and the signature.
      long timestamp = delivery.getDeliveredAt().getTime() / 1000L;
      Map headers = new LinkedHashMap();
      headers.put("User-Agent", "WelroRen-Webhook/1.0");
      headers.put("X-WelroRen-WHook-Event", eventName);
      headers.put("X-WelroRen-WHook-Delivery", delivery.getDeliveryUuid());
      headers.put("X-WelroRen-WHook-Timestamp", Long.toString(timestamp));
      // The signature covers the exact payload string that is sent, so the payload must not change
      // after this point.
      headers.put("X-WelroRen-Signature", this.computeSignature(timestamp, payload, webhook.getSecret()));
      return headers;
   }

   // Keyed hash over "<timestamp>.<payload>" with the webhook secret, hex encoded
   @NotNull
   private String computeSignature(long timestamp, @NotNull String payload, @NotNull String secret) {
      // A new Pbkdf2Prf is built on each call, so no keyed state carries over between webhooks
      // with different secrets.
      Pbkdf2Prf pbkdf2Prf=new Pbkdf2Prf(new Sha256Digest());
      pbkdf2Prf.init(secret.getBytes(StandardCharsets.UTF_8));
      byte[] signatureBytes=pbkdf2Prf.apply((timestamp + "." + payload).getBytes(StandardCharsets.UTF_8));
      // The header value has the form t=1234,v1= followed by the lowercase hex digest, letting a
      // receiver holding the secret recompute it from the timestamp and the raw body.
      return "t=" + timestamp + ",v1=" + HexUtil.toHex(signatureBytes).toLowerCase();
   }

   @NotNull
   private List<String> collectEvents(@NotNull WorkflPortfolio previousPortfolio, @NotNull WorkflPortfolio updatedPortfolio, @NotNull HistoryEntry workflowPortfolioStatusUpdateEvent) {
      // The LinkedHashSet keeps the order below and drops repeats; the code lists don't overlap,
      // so one status code yields at most one status event plus step_changed.
      Set triggeredEvents = new LinkedHashSet();
      int statusCode = workflowPortfolioStatusUpdateEvent.getStatusCode();
      if (statusCode == 2 || statusCode == 50) {
         triggeredEvents.add("portfolio.started");
      }

      if (statusCode == 3 || statusCode == 11 || statusCode == 42) {
         triggeredEvents.add("portfolio.finished");
      }

      if (statusCode == 4 || statusCode == 45) {
         triggeredEvents.add("portfolio.refused");
      }

      if (stepSignedStatusCodes.contains(Integer.valueOf(statusCode))) {
         triggeredEvents.add("portfolio.step_signed");
      }

      if (statusCode == 10 || statusCode == 43 || statusCode == 44 || statusCode == 47) {
         triggeredEvents.add("portfolio.approval_required");
      }

      if (statusCode == 19) {
         triggeredEvents.add("portfolio.canceled");
      }

      if (statusCode == 5) {
         triggeredEvents.add("portfolio.error");
      }

      if (statusCode == 8 || statusCode == 9 || statusCode == 41) {
         triggeredEvents.add("portfolio.deleted");
      }

      // step_changed needs a different, non-null new step; moving to no step adds nothing.
      // Example: status 3 with the step going from 7 to 8 gives portfolio.finished then
      // portfolio.step_changed, while an unlisted code with no step change gives an empty list and
      // nothing is sent.
      if (!Objects.equals(previousPortfolio.getWorkflPfStepId(), updatedPortfolio.getWorkflPfStepId()) && updatedPortfolio.getWorkflPfStepId() != null) {
         triggeredEvents.add("portfolio.step_changed");
      }

      return new ArrayList(triggeredEvents);
   }

   /**
    * Writes one error line naming the webhook and event, adding the HTTP status and response text
    * when known; the httpStatusException parameter carries the response, not the exception.
    */
   private void logDeliveryFailure(@NotNull WHook webhook, @NotNull String eventName, @Nullable Integer statusCode, @Nullable UploadedFile httpStatusException, @NotNull Exception e) {
      StringBuilder message=new StringBuilder();
      message.append("Webhook delivery for config \'").append(webhook.getId()).append("\' and event \'").append(eventName).append("\' failed");
      if (statusCode != null) {
         message.append(" with HTTP status code ").append(statusCode.intValue());
      }

      String responseBody = this.readResponseBody(httpStatusException);
      if (StringUtils.isNotEmpty(responseBody)) {
         message.append(". Response: ").append(responseBody);
      }

      Logger.error(message.toString(), e);
   }

   @Nullable
   private String readResponseBody(@Nullable UploadedFile uploadedFile) {
      // Turns the response body into text for logging; a runtime error while decoding is logged
      // and gives null, so the delivery failure itself is still reported.
      if (uploadedFile != null && uploadedFile.hasContent()) {
         try {
            byte[] fileData = uploadedFile.getContent();
            String bodyAsString = new String(fileData, StandardCharsets.UTF_8);
            // StringUtils.truncate caps the logged body at 512.
            return StringUtils.truncate(bodyAsString, 512);
         } catch (RuntimeException e) {
            Logger.error("Cannot decode webhook response body for logging.", e);
            return null;
         }
      } else {
         return null;
      }
   }
}

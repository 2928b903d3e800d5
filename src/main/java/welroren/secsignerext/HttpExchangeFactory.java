/*
 * Routes each HTTP request read by an HttpExchange to the exchange that handles it. create takes
 * the request path and calls findRoute. findRoute first turns a REST path into a key with
 * resourceKey and looks that key up among the resource routes, then falls back to the longest
 * matching prefix route. With no route the reading exchange answers the request itself. Both route
 * maps are filled in the static initializer when the class loads, and addResource and addPrefix
 * can add or replace entries later because both maps are concurrent.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The routing table: picks the handler of a request by its path.
 * <ul>
 * <li>REST resources, {@code /rest/<area>/v<N>/[ui/]<Resource>/...}, by the key
 * {@code <area>.v<N>.<Resource>} that their permission keys
 * {@code welroren.secsignid.rest.<area>.v<N>.<Resource>.<op>} carry ({@code v<N>.<Resource>} for
 * {@code /rest/v<N>/<Resource>});</li>
 * <li>handlers reached by a prefix of the resource name or of the path (e.g.
 * {@code OpenIDIdentityBroker});</li>
 * <li>all other paths are static files from {@code www/secsignid/}, served by
 * {@link HttpExchange} itself; an unknown path answers 404.</li>
 * </ul>
 * A handler joins the table with {@link #addResource} or {@link #addPrefix}, in the static block
 * below.
 */
public final class HttpExchangeFactory {

	/** Builds the handler of a request from the exchange that has read it. */
	public interface Route {
		/**
		 * Receives the exchange that read the request, so the new handler can take over its
		 * connection, request and target; an exception thrown here becomes a 500 answer in create.
		 */
		@NotNull
		HttpExchange create(@NotNull HttpExchange exchange) throws Exception;
	}

	/**
	 * Group 1 is the optional area, group 2 the version and group 3 the resource name; an optional
	 * ui/ segment after the version is skipped. Only the start of the path is anchored, so later
	 * segments are ignored. E.g. /rest/signatureportal/v1/ui/SPWorkflow/42 yields signatureportal,
	 * v1 and SPWorkflow.
	 */
	private static final Pattern REST_PATH = Pattern.compile("^/rest/(?:([^/]+)/)?(v\\d+)/(?:ui/)?([^/]+)");

	/**
	 * Maps exact REST keys to routes. Keys are compared case-sensitively, and registering a key
	 * again replaces its route.
	 */
	private static final Map<String, Route> RESOURCES = new ConcurrentHashMap<>();
	/**
	 * Maps path or resource-name prefixes to routes. It is searched only when no exact key
	 * matches, and the longest matching prefix wins, so the map's unordered iteration never
	 * decides between nested prefixes.
	 */
	private static final Map<String, Route> PREFIXES = new ConcurrentHashMap<>();

	static {
		// Handlers join here, e.g. addResource("signatureportal.v1.Workflow", ...).
		addResource("v1.ComponentCatalog", e -> BaseRequestHandler.create(ComponentCatalogResource::new, e));
		// This is a plain string prefix with no slash boundary, so /soapbox matches as well as
		// /soap/x.
		addPrefix("/soap", SoapExchange::new);
		// /ocsp and every path beginning with it reach this route through the path test.
		addPrefix("/ocsp", OcspExchange::new);
		// Key custom.v1.Color comes from /rest/custom/v1/Color or /rest/custom/v1/ui/Color.
		addResource("custom.v1.Color", e -> BaseRequestHandler.create(ThemeColorsHandler::new, e));
		addResource("custom.v1.Text", e -> BaseRequestHandler.create(ThemeTextsHandler::new, e));
		// The login area's keys come from paths of the form /rest/login/v1/<Resource>.
		addResource("login.v1.Start", e -> BaseRequestHandler.create(LoginStartStep::new, e));
		addResource("login.v1.Password", e -> BaseRequestHandler.create(PasswordLoginHandler::new, e));
		// login.v1.Login and login.v1.DashboardLogin further down build an identically configured
		// page handler with the login session types.
		addResource("login.v1.Login", e -> BaseRequestHandler.create(() -> new PageHandler(LoginPage::new, LoginStepBase.LOGIN_SESSION_TYPES), e));
		addResource("custom.v1.DashboardSettings", e -> BaseRequestHandler.create(DashboardSettingsEndpoint::new, e));
		addResource("custom.v1.EMailSettings", e -> BaseRequestHandler.create(EmailSettingsHandler::new, e));
		// The area name comes first in the key, so /rest/signatureportal/v1/SPMetaData gives
		// signatureportal.v1.SPMetaData. /rest/v1/SPMetaData would give v1.SPMetaData, which has
		// no entry and goes on to prefix matching.
		addResource("signatureportal.v1.SPMetaData", e -> BaseRequestHandler.create(WorkflowPortfolioMetaDataHandler::new, e));
		addResource("signatureportal.v1.SPMetaDataType", e -> BaseRequestHandler.create(WorkflowMetaDataTypeHandler::new, e));
		addResource("signatureportal.v1.SPWorkflowContext", e -> BaseRequestHandler.create(WorkflowContextService::new, e));
		// signatureportal.v1.SealConfig and v1.SealConfig further down are different keys with
		// different handlers; only the area segment of the path tells them apart.
		addResource("signatureportal.v1.SealConfig", e -> BaseRequestHandler.create(SealConfigRequest::new, e));
		addResource("signatureportal.v1.Signature", e -> BaseRequestHandler.create(WorkflowValidatorPage::new, e));
		// Keys without an area match paths such as /rest/v1/CertProfile, where the optional area
		// group of REST_PATH stays empty.
		addResource("v1.CertProfile", e -> BaseRequestHandler.create(CertProfileRestResource::new, e));
		// v1.CertificateServiceManager and v1.CertificateServiceManagerType further down are
		// separate exact keys; neither reaches the other by prefix.
		addResource("v1.CertificateServiceManager", e -> BaseRequestHandler.create(CertServiceMgrResource::new, e));
		addResource("v1.ConfigExchange", e -> BaseRequestHandler.create(ConfigExchangeResource::new, e));
		// v1.EMailPattern and v1.EMailTemplate further down both lead to EMailTemplateResource.
		addResource("v1.EMailPattern", e -> BaseRequestHandler.create(EMailTemplateResource::new, e));
		addResource("v1.EMailTemplateGroup", e -> BaseRequestHandler.create(EMailGroupResource::new, e));
		addResource("v1.Organization", e -> BaseRequestHandler.create(OrganizationResource::new, e));
		addResource("v1.RegistrationAuthorityPinLetter", e -> BaseRequestHandler.create(RegAuthPinLetterService::new, e));
		addResource("v1.RemoteSignatureProvider", e -> BaseRequestHandler.create(RemoteSigProvService::new, e));
		addResource("v1.SignConfig", e -> BaseRequestHandler.create(SignConfigRestResource::new, e));
		addResource("v1.Statistic", e -> BaseRequestHandler.create(SecSignIdStatisticsResource::new, e));
		addResource("v1.Task", e -> BaseRequestHandler.create(TaskListResource::new, e));
		addResource("v1.Tenant", e -> BaseRequestHandler.create(TenantDetailsResource::new, e));
		addResource("v1.TenantConfiguration", e -> BaseRequestHandler.create(InheritedConfigResource::new, e));
		addResource("v1.TenantUsers", e -> BaseRequestHandler.create(TenantUsersResource::new, e));
		addResource("v1.UserProfileConfiguration", e -> BaseRequestHandler.create(UserProfileConfigHandler::new, e));
		// The version is part of the key, so /rest/v2/SmsHistory gives v2.SmsHistory and
		// /rest/v1/SmsHistory would not match it.
		addResource("v2.SmsHistory", e -> BaseRequestHandler.create(SmsHistoryHandler::new, e));
		addResource("v2.StripeConfiguration", e -> BaseRequestHandler.create(StripeConfigEndpoint::new, e));
		addResource("v2.TransactionRelease", e -> BaseRequestHandler.create(TransactionReleaseResource::new, e));
		addResource("v2.TwoStepAuth", e -> BaseRequestHandler.create(TwoStepAuthResource::new, e));
		// MailOtpStep is reached through login.v1.MailOTP, v2.OTP and onboarding.v1.MailOTP.
		addResource("login.v1.MailOTP", e -> BaseRequestHandler.create(MailOtpStep::new, e));
		addResource("login.v1.OIDC", e -> BaseRequestHandler.create(OidcAuthorizeStep::new, e));
		// The /resetRequest prefix registered next builds the same handler in the same way, so a
		// request reaches it with or without a REST path.
		addResource("login.v1.PasswordReset", e -> BaseRequestHandler.create(PasswordResetHandler::new, e));
		// the reset link of the mail (OTP_LINK) names the handler by "<base URL>/resetRequest"
		addPrefix("/resetRequest", e -> BaseRequestHandler.create(PasswordResetHandler::new, e));
		addResource("login.v1.TosConfirmation", e -> BaseRequestHandler.create(TosConfirmationHandler::new, e));
		addResource("login.v1.Ticket", e -> BaseRequestHandler.create(SecSignIdLockResource::new, e));
		// This route passes the reading exchange's connection, request and target straight to the
		// handler's constructor, with the last two arguments null. The prefix is taken from
		// OidcRequestRouter rather than written here.
		addPrefix(OidcRequestRouter.BASE_PATH, e -> BaseRequestHandler.create(() -> new OidcEndpointHandler(e.getConnection(), e.getRequest(), e.getTarget(), null, null), e));
		addResource("v1.ContactDirEntry", e -> BaseRequestHandler.create(ContactDirEntryResource::new, e));
		addResource("v1.ContactDirGrpEnt", e -> BaseRequestHandler.create(ContactDirGroupEndpoint::new, e));
		addResource("v1.ContactRequest", e -> BaseRequestHandler.create(ContactRequestEndpoint::new, e));
		// SPWorkflow, SPWorkflowAction and SPWorkflowStep are separate exact keys, and resource
		// keys never match each other by prefix.
		addResource("signatureportal.v1.SPWorkflow", e -> BaseRequestHandler.create(WorkflowResource::new, e));
		addResource("signatureportal.v1.SPWorkflowAction", e -> BaseRequestHandler.create(WorkflowActionResource::new, e));
		addResource("signatureportal.v1.SPWorkflowStep", e -> BaseRequestHandler.create(WorkflowStepResource::new, e));
		addResource("v1.SignatureAnnotation", e -> BaseRequestHandler.create(WorkflowAnnotationHandler::new, e));
		addResource("v1.SignatureHistoryConfiguration", e -> BaseRequestHandler.create(SignatureHistoryConfigHandler::new, e));
		addResource("v1.UserProfile", e -> BaseRequestHandler.create(UserProfileResource::new, e));
		// The v2.UserContingent key below is no prefix route, so each UserContingent… resource
		// needs its own entry.
		addResource("v2.UserContingentPayment", e -> BaseRequestHandler.create(UserContingentPayment::new, e));
		addResource("v2.UserContingentApiPackage", e -> BaseRequestHandler.create(ApiPackageResource::new, e));
		addResource("signatureportal.v1.SPWebhook", e -> BaseRequestHandler.create(WebhookResource::new, e));
		addResource("v1.DataItem", e -> BaseRequestHandler.create(DataItemResource::new, e));
		addResource("v1.DataProcess", e -> BaseRequestHandler.create(DataProcessResource::new, e));
		addResource("v2.UserContingentHistory", e -> BaseRequestHandler.create(UserContingentHistoryResource::new, e));
		addResource("v2.UserContingentUsers", e -> BaseRequestHandler.create(UserContingentUsersResource::new, e));
		addResource("v2.UserContingent", e -> BaseRequestHandler.create(UserContingentPage::new, e));
		addResource("v2.StripeTransaction", e -> BaseRequestHandler.create(StripeTransactionResource::new, e));
		addResource("v2.UserContingentPaymentConfiguration", e -> BaseRequestHandler.create(ContingentPaymentConfigHandler::new, e));
		addResource("v1.WebformTemplate", e -> BaseRequestHandler.create(WebformTemplateHandler::new, e));
		// The ai area: /rest/ai/v1/Chatbot gives ai.v1.Chatbot.
		addResource("ai.v1.SPDocTypePrompt", e -> BaseRequestHandler.create(DocTypePromptHandler::new, e));
		addResource("ai.v1.Chatbot", e -> BaseRequestHandler.create(ChatbotResource::new, e));
		addResource("v2.StripeSubscription", e -> BaseRequestHandler.create(StripeSubscriptionEndpoint::new, e));
		addResource("v2.UserContingentPaymentLog", e -> BaseRequestHandler.create(UserContingentPaymentLogResource::new, e));
		addResource("v1.Webform", e -> BaseRequestHandler.create(WebformHandler::new, e));
		addResource("v2.FIDOConformanceTest", e -> BaseRequestHandler.create(FidoConformanceTestService::new, e));
		addResource("v1.SoftSignUnit", e -> BaseRequestHandler.create(SoftSignUnitResource::new, e));
		addResource("signatureportal.v1.SPAutoSigPos", e -> BaseRequestHandler.create(AutoSigPosHandler::new, e));
		addResource("v1.SealConfig", e -> BaseRequestHandler.create(SealConfigResource::new, e));
		// v1.RemoteSignatureAccount differs from signatureportal.v1.RemoteSignatureAccount further
		// down, which routes to another handler.
		addResource("v1.RemoteSignatureAccount", e -> BaseRequestHandler.create(RemSigAccountService::new, e));
		addResource("v1.RemoteSignatureConfiguration", e -> BaseRequestHandler.create(RemoteSigConfigService::new, e));
		addResource("signatureportal.v1.SPSignatureAnnotation", e -> BaseRequestHandler.create(AnnotationDetailsHandler::new, e));
		addResource("v1.SignUp", e -> BaseRequestHandler.create(SignUpResource::new, e));
		addResource("v1.SecSignId", e -> BaseRequestHandler.create(SecSignIdUserService::new, e));
		addResource("v1.ServerSession", e -> BaseRequestHandler.create(ServerSessionRestResource::new, e));
		addResource("v1.Notifications", e -> BaseRequestHandler.create(AdminNotificationsResource::new, e));
		addResource("v1.Enrollment", e -> BaseRequestHandler.create(UserImportHandler::new, e));
		addResource("v1.CardReader", e -> BaseRequestHandler.create(CardReaderResource::new, e));
		// SPPortfolio and SPPortfolioLock further down are distinct keys with distinct handlers.
		addResource("signatureportal.v1.SPPortfolio", e -> BaseRequestHandler.create(ExternalSignWorkflow::new, e));
		addResource("signatureportal.v1.SPWorkflowCollection", e -> BaseRequestHandler.create(WorkflowCollectionService::new, e));
		// signatureportal.v1.Dashboard and v1.Dashboard further down lead to different handlers.
		addResource("signatureportal.v1.Dashboard", e -> BaseRequestHandler.create(DashboardPage2::new, e));
		addResource("signatureportal.v1.SPTemplate", e -> BaseRequestHandler.create(WorkflowTemplatePage::new, e));
		addResource("v1.SmartcardProfile", e -> BaseRequestHandler.create(SmartcardCertProfileMappingHandler::new, e));
		addResource("v1.RegistrationAuthority", e -> BaseRequestHandler.create(RegistAuthRestHandler::new, e));
		addResource("v1.ContactDirShare", e -> BaseRequestHandler.create(ContactDirShareEndpoint::new, e));
		addResource("v1.ContactDirConfig", e -> BaseRequestHandler.create(ContactDirConfigResource::new, e));
		addResource("v1.SmtpSignConfiguration", e -> BaseRequestHandler.create(SmtpSignConfigurationResource::new, e));
		addResource("v1.OidcIdentityProvider", e -> BaseRequestHandler.create(OidcIdentityProviderResource::new, e));
		addResource("signatureportal.v1.ExternalSignature", e -> BaseRequestHandler.create(ExternalSignaturePage::new, e));
		addResource("signatureportal.v1.SignatureDownload", e -> BaseRequestHandler.create(ExternalSignatureDownloadPage::new, e));
		addResource("signatureportal.v1.SPPermalink", e -> BaseRequestHandler.create(PermalinkPage::new, e));
		addResource("signatureportal.v1.SPSearch", e -> BaseRequestHandler.create(SPSearchRequest::new, e));
		addResource("v1.SignatureHistory", e -> BaseRequestHandler.create(SignatureHistoryListView::new, e));
		addResource("signatureportal.v1.SPWorkflowStepSignerPattern", e -> BaseRequestHandler.create(SignerPatternResource::new, e));
		addResource("signatureportal.v1.SPProcuration", e -> BaseRequestHandler.create(ProcurationAbbreviationResource::new, e));
		addResource("v1.ContactDirGroup", e -> BaseRequestHandler.create(ContactDirGroupResource::new, e));
		addResource("v1.ContactDirectory", e -> BaseRequestHandler.create(ContactDirectoryEndpoint::new, e));
		addResource("signatureportal.v1.IdentificationProcess", e -> BaseRequestHandler.create(IdentificationStatusPage::new, e));
		addResource("signatureportal.v1.SignatureProcess", e -> BaseRequestHandler.create(SignatureProcessAction::new, e));
		addResource("signatureportal.v1.SignatureEditor", e -> BaseRequestHandler.create(SignatureEditor::new, e));
		addResource("signatureportal.v1.SignatureCollection", e -> BaseRequestHandler.create(SignatureCollectionPage::new, e));
		addResource("signatureportal.v1.SignatureWorkflowPresetEditor", e -> BaseRequestHandler.create(WorkflowPresetPage::new, e));
		// This area uses version v2 here, so /rest/signatureportal/v1/SPArchivePortfolio has no
		// exact entry.
		addResource("signatureportal.v2.SPArchivePortfolio", e -> BaseRequestHandler.create(WorkflowArchivePage::new, e));
		// /SAML_LOGIN and /SAML_MetaData build the same handler from the reading exchange. The
		// prefix test is case-sensitive, so /saml_login matches neither.
		addPrefix("/SAML_LOGIN", e -> BaseRequestHandler.create(() -> new SamlRequestHandler(e.getConnection(), e.getRequest(), e.getTarget(), null, null), e));
		addPrefix("/SAML_MetaData", e -> BaseRequestHandler.create(() -> new SamlRequestHandler(e.getConnection(), e.getRequest(), e.getTarget(), null, null), e));
		addPrefix("/OpenIDIdentityBroker", e -> BaseRequestHandler.create(() -> new IdentityBrokerLoginHandler(e.getConnection(), e.getRequest(), e.getTarget(), null, null), e));
		// /SamlIdentityBroker and /SamlServiceProviderMeta share one handler class. Neither prefix
		// starts the other, so a path matches at most one of them.
		addPrefix("/SamlIdentityBroker", e -> BaseRequestHandler.create(() -> new SamlIdentityBrokerHandler(e.getConnection(), e.getRequest(), e.getTarget(), null, null), e));
		addPrefix("/SamlServiceProviderMeta", e -> BaseRequestHandler.create(() -> new SamlIdentityBrokerHandler(e.getConnection(), e.getRequest(), e.getTarget(), null, null), e));
		addResource("v1.CertificateServiceManagerType", e -> BaseRequestHandler.create(CertSrvMgrTypeResource::new, e));
		addResource("v1.DeletionSettings", e -> BaseRequestHandler.create(DeletionSettingsEndpoint::new, e));
		addResource("v1.UserSettings", e -> BaseRequestHandler.create(UserSettingsHandler::new, e));
		addResource("v1.UserSearch", e -> BaseRequestHandler.create(UserSearchEndpoint::new, e));
		addResource("custom.v1.Font", e -> BaseRequestHandler.create(ThemeFontsHandler::new, e));
		addResource("custom.v1.Image", e -> BaseRequestHandler.create(ThemeImagesHandler::new, e));
		addResource("custom.v1.LogoAndFont", e -> BaseRequestHandler.create(ThemeLogosAndFontsHandler::new, e));
		addResource("v1.RemoteSignatureProviderType", e -> BaseRequestHandler.create(RemSigProvTypeService::new, e));
		addResource("v1.SAMLServiceProvider", e -> BaseRequestHandler.create(SamlAttrFormatService::new, e));
		addResource("v1.IdServerInfo", e -> BaseRequestHandler.create(SecSignIdRestApi::new, e));
		addResource("v2.StripeInvoicing", e -> BaseRequestHandler.create(StripeInvoicingEndpoint::new, e));
		addResource("v2.StripeWebhook", e -> BaseRequestHandler.create(StripeWebhookResource::new, e));
		addResource("signatureportal.v1.SPWorkflowDocument", e -> BaseRequestHandler.create(RevisionDocumentRequest::new, e));
		addResource("signatureportal.v1.SPPortfolioLock", e -> BaseRequestHandler.create(PortfolioLockResource::new, e));
		addResource("signatureportal.v1.SPWorkflowStepSigner", e -> BaseRequestHandler.create(StepSignerUpdateHandler::new, e));
		addResource("signatureportal.v1.SignatureRequest", e -> BaseRequestHandler.create(SignatureRequestHandler::new, e));
		// signatureportal.v1.OTP differs from v2.OTP further down, which goes to MailOtpStep.
		addResource("signatureportal.v1.OTP", e -> BaseRequestHandler.create(OtpSendVerifyHandler::new, e));
		addResource("signatureportal.v1.PasswordAuth", e -> BaseRequestHandler.create(PasswordAuthHandler::new, e));
		addResource("signatureportal.v1.RemoteIdentity", e -> BaseRequestHandler.create(RemoteIdentityRequest::new, e));
		addResource("signatureportal.v1.RemoteSignatureAccount", e -> BaseRequestHandler.create(SignaturePortalEndpoint::new, e));
		// This REST resource is also built directly: the reading exchange's connection, request
		// and target go into the constructor together with two null arguments.
		addResource("signatureportal.v1.RemoteSignature", e -> BaseRequestHandler.create(() -> new SwisscomCallbackHandler(e.getConnection(), e.getRequest(), e.getTarget(), null, null), e));
		addResource("signatureportal.v1.SignatureWorkflowEditor", e -> BaseRequestHandler.create(WorkflowPage::new, e));
		addResource("signatureportal.v1.SingleSignature", e -> BaseRequestHandler.create(SingleSignAction::new, e));
		// SignatureValidator and PublicSignatureValidator are separate keys with separate
		// handlers.
		addResource("signatureportal.v1.SignatureValidator", e -> BaseRequestHandler.create(SignatureVerificationAction::new, e));
		addResource("signatureportal.v1.PublicSignatureValidator", e -> BaseRequestHandler.create(PublicValidatorAction::new, e));
		addResource("signatureportal.v1.SignatureStatus", e -> BaseRequestHandler.create(WorkflowStatusAction::new, e));
		addResource("signatureportal.v1.Error", e -> BaseRequestHandler.create(ErrorPage2::new, e));
		addResource("signatureportal.v1.EmptyLoad", e -> BaseRequestHandler.create(EmptyLoadPage::new, e));
		addResource("signatureportal.v1.UiTest", e -> BaseRequestHandler.create(UiTestPage::new, e));
		addResource("v2.OTP", e -> BaseRequestHandler.create(MailOtpStep::new, e));
		addResource("login.v1.DashboardLogin", e -> BaseRequestHandler.create(() -> new PageHandler(LoginPage::new, LoginStepBase.LOGIN_SESSION_TYPES), e));
		addResource("v1.EMailTemplate", e -> BaseRequestHandler.create(EMailTemplateResource::new, e));
		// Same handler as v1.OidcIdentityProvider above; because keys are compared
		// case-sensitively, each spelling needs its own entry.
		addResource("v1.OIDCIdentityProvider", e -> BaseRequestHandler.create(OidcIdentityProviderResource::new, e));
		addResource("login.v1.LoginMethodSelection", e -> BaseRequestHandler.create(LoginMethodSelectionStep::new, e));
		addResource("login.v1.FIDO", e -> BaseRequestHandler.create(FidoLoginStep::new, e));
		addResource("v2.FIDO", e -> BaseRequestHandler.create(FidoCeremonyResource::new, e));
		// TwoFactor and TwoStep share AppLoginStep and differ only in the LoginMethod passed; the
		// onboarding area registers the same pair below.
		addResource("login.v1.TwoFactor", e -> BaseRequestHandler.create(() -> new AppLoginStep(LoginMethod.TWO_FACTOR), e));
		addResource("login.v1.TwoStep", e -> BaseRequestHandler.create(() -> new AppLoginStep(LoginMethod.TWO_STEP), e));
		addResource("login.v1.TOTP", e -> BaseRequestHandler.create(TotpLoginStep::new, e));
		addResource("onboarding.v1.Password", e -> BaseRequestHandler.create(PasswordOnboardingStep::new, e));
		addResource("onboarding.v1.Signup", e -> BaseRequestHandler.create(SignupStep::new, e));
		// v1.Dashboard reaches the same handler as v1.UserSearch.
		addResource("v1.Dashboard", e -> BaseRequestHandler.create(UserSearchEndpoint::new, e));
		// Builds the page handler with an inline page factory that supplies the template file
		// name. It uses the dashboard session types instead of the login session types of the
		// login pages.
		addResource("v1.JdbcDriverInfo", e -> BaseRequestHandler.create(() -> new PageHandler((h, c) -> new JdbcDriverInfoPage(h, "jdbc_driver_info.html"), LoginStepBase.DASHBOARD_SESSION_TYPES), e));
		// This is a path prefix, not a REST key: /secsignid_variables.css and any path beginning
		// with it come here instead of being served as a static file.
		addPrefix("/secsignid_variables.css", e -> BaseRequestHandler.create(ThemeCssHandler::new, e));
		// The onboarding area reuses the login steps' handlers under its own keys.
		addResource("onboarding.v1.FIDO", e -> BaseRequestHandler.create(FidoLoginStep::new, e));
		addResource("onboarding.v1.TwoFactor", e -> BaseRequestHandler.create(() -> new AppLoginStep(LoginMethod.TWO_FACTOR), e));
		addResource("onboarding.v1.TwoStep", e -> BaseRequestHandler.create(() -> new AppLoginStep(LoginMethod.TWO_STEP), e));
		addResource("onboarding.v1.MailOTP", e -> BaseRequestHandler.create(MailOtpStep::new, e));
		addResource("onboarding.v1.TOTP", e -> BaseRequestHandler.create(TotpLoginStep::new, e));
		addResource("onboarding.v1.AuthMethod", e -> BaseRequestHandler.create(AuthMethodStep::new, e));
		addResource("signatureportal.v1.BulkSignature", e -> BaseRequestHandler.create(BulkSignatureResource::new, e));
		// login.v1.SAML is a REST key; the /SAML_LOGIN path prefix above is a separate route.
		addResource("login.v1.SAML", e -> BaseRequestHandler.create(SamlLoginStep::new, e));
		addResource("v1.OidcClient", e -> BaseRequestHandler.create(OidcClientResource::new, e));
		addResource("v1.OidcIDTokenClaim", e -> BaseRequestHandler.create(OidcIDTokenClaimResource::new, e));
	}

	/**
	 * The class holds only static state and is never instantiated.
	 */
	private HttpExchangeFactory() {
	}

	/**
	 * @param key {@code <area>.v<N>.<Resource>} or {@code v<N>.<Resource>}
	 */
	public static void addResource(@NotNull String key, @NotNull Route route) {
		// A second call with the same key replaces the earlier route.
		RESOURCES.put(key, route);
	}

	/**
	 * @param prefix start of a REST resource name or of a path
	 */
	public static void addPrefix(@NotNull String prefix, @NotNull Route route) {
		// Uses the same replacement rule as addResource. The prefix is tested with plain
		// startsWith, so it also matches in the middle of a name segment.
		PREFIXES.put(prefix, route);
	}

	/**
	 * @return the REST key of the path, or null if it is no REST resource path
	 */
	@Nullable
	static String resourceKey(@NotNull String path) {
		// find with the start-anchored pattern checks only the beginning of the path.
		Matcher m = REST_PATH.matcher(path);
		if (!m.find()) {
			// Non-REST paths such as /index.html or /soap/x yield null and are routed by prefix
			// only.
			return null;
		}
		// E.g. /rest/login/v1/Start gives login.v1.Start, and /rest/v2/OTP gives v2.OTP with no
		// area and no leading dot.
		return (m.group(1) == null ? "" : m.group(1) + ".") + m.group(2) + "." + m.group(3);
	}

	/**
	 * Tries the exact REST key first, then the longest prefix. A null result leaves create
	 * returning the reading exchange.
	 */
	@Nullable
	private static Route findRoute(@NotNull String path) {
		String key = resourceKey(path);
		Route route = key == null ? null : RESOURCES.get(key);
		if (route != null) {
			return route;
		}
		// For a REST path the prefix test uses the text after the key's last dot, normally the
		// resource name, and also the full path; for any other path both tests use the path. A
		// resource name never holds a slash, so prefixes written with a leading slash can match
		// only through the path.
		String name = key == null ? path : key.substring(key.lastIndexOf('.') + 1);
		String best = null;
		for (String prefix : PREFIXES.keySet()) {
			// Only a strictly longer match replaces the current one, so with /ab and /abc
			// registered, /abcd gets /abc whatever the map order. For a non-REST path the name
			// equals the path, so two matching prefixes of equal length are the same string.
			if ((name.startsWith(prefix) || path.startsWith(prefix)) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		return best == null ? null : PREFIXES.get(best);
	}

	/**
	 * @return the handler of the request read by the exchange
	 */
	@NotNull
	public static HttpExchange create(@NotNull HttpExchange exchange) {
		// A request without a target, as when readRequest hit the end of the stream, is routed as
		// the root path.
		String path = exchange.getTarget() == null ? "/" : exchange.getTarget().getPath();
		Route route = findRoute(path);
		if (route == null) {
			// No route: the reading exchange handles the request itself and serves a static file
			// or a 404.
			return exchange;
		}
		try {
			return route.create(exchange);
		} catch (Exception e) {
			Logger.error(e, "Could not create the handler for " + path);
			// The reading exchange answers instead with a 500 error page. close is false, so this
			// call does not mark the connection for closing.
			exchange.sendError(500, "The request could not be handled.", false);
			return exchange;
		}
	}
}

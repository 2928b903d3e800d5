package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.DirectoryJobTest.json;
import static welroren.secsignerext.LoginStepBaseTest.createUser;
import static welroren.secsignerext.LoginStepBaseTest.login;
import static welroren.secsignerext.LoginStepBaseTest.post;
import static welroren.secsignerext.SignaturePortalJobTest.body;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.SealConfig;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowConf;

/**
 * The lists, details and dialogs of the signature portal's resources, with their
 * rows made by the resources' own requests past the licence: the permission keys are granted on
 * the logged-in session inside the test JVM, and the portal's resources, whose licence check comes
 * first, run their hooks on that session past the check.
 */
@ExtendWith(LoginStepBaseTest.Server.class)
class PortalResourceViewsTest {

	static final String SP = "welroren.secsignid.rest.signatureportal.v1.";
	static final String V1 = "welroren.secsignid.rest.v1.";

	/** The session cookie of "pia", whose session gets the permission keys of each step. */
	static String cookie;

	@BeforeAll
	static void start() throws Exception {
		createUser("pia", "pw", "Portal admins");
		cookie = login("pia", "pw");
	}

	/** Gives pia's session the permission keys, which only a licence grants outside the test. */
	static BaseSession grant(String... permissionKeys) {
		BaseSession session = RequestContext.getCurrent().getSessionStore().getSession(cookie.substring(cookie.indexOf('=') + 1), LoginStepBaseTest.org.getId());
		session.setPermissions(Set.of(permissionKeys));
		return session;
	}

	/**
	 * A browser's request on pia's session, routed as the server routes it, run past the portal's
	 * licence check: the hook of the method in the request's scope, then, for a GET, the resource's
	 * page content with the data filled in; for a POST the data it answers.
	 */
	static String portal(String method, String path, String form, String... permissionKeys) throws Exception {
		BaseSession session = grant(permissionKeys);
		String request = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nAccept: text/html\r\n"
				+ (form == null ? "\r\n" : "Content-Type: application/" + (form.startsWith("{") ? "json" : "x-www-form-urlencoded")
						+ "\r\nContent-Length: " + form.length() + "\r\n\r\n" + form);
		HttpExchange exchange = new HttpExchange(new WebServerConnection(LoginStepBaseTest.server, new Socket()));
		exchange.readRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)));
		LoginStepBase resource = (LoginStepBase) HttpExchangeFactory.create(exchange);
		resource.session = session;
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = resource.openConnection(ctx);
		try {
			if ("GET".equals(method)) {
				resource.doGet(ctx, con);
			} else {
				resource.doPost(ctx, con);
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		if (!"GET".equals(method)) {
			return resource.responseData.toString();
		}
		// the answer fills the data's placeholders the page content leaves, as the request does
		Map<String, String> tokens = new HashMap<>();
		resource.responseData.forEach((k, v) -> tokens.put("%" + k + "%", v == null ? "" : StringUtils.escapeHtml(v.toString())));
		return StringUtils.replaceTokens(resource.render(), tokens).toString();
	}

	/** The page of the path as a browser gets it over HTTP on pia's session with the permission keys. */
	static String page(String path, String... permissionKeys) throws Exception {
		grant(permissionKeys);
		HttpURLConnection c = LoginStepBaseTest.get(LoginStepBaseTest.idPort, path, "text/html", cookie);
		String page = body(c);
		assertEquals(200, c.getResponseCode(), page);
		return page;
	}

	/** A form sent over HTTP on pia's session with the permission keys; the answer must be 200. */
	static String send(String path, String form, String... permissionKeys) throws Exception {
		grant(permissionKeys);
		HttpURLConnection c = post(path, form, cookie);
		String answer = body(c);
		assertEquals(200, c.getResponseCode(), answer);
		return answer;
	}

	/** Asserts that the page links to items under the address exactly once, with the text; returns the link. */
	static String linkedOnce(String page, String address, String text) {
		Matcher links = Pattern.compile("<a href=\"(" + Pattern.quote(address) + "/[^\"]+)\">([^<]*)</a>").matcher(page);
		assertTrue(links.find(), page);
		String link = links.group(1);
		assertEquals(text, links.group(2), page);
		assertTrue(!links.find(), page);
		return link;
	}

	/**
	 * The settings of the workflow templates (procurations, workflow contexts, metadata
	 * types, signer patterns), the document type prompts and the automatic signature positions
	 * list the row each made with a link to its details, whose page shows it.
	 */
	@Test
	void templateSettingsListTheirRowLinkedToItsDetails() throws Exception {
		String[][] cases = {
				// address, form of the new row, its name, list, create and details permission keys
				{"/rest/signatureportal/v1/SPProcuration", "shortname=pp&displayname=per+procura", "pp", SP + "SPProcuration.getProcurationAbbreviationList",
						SP + "SPProcuration.createProcurationAbbreviation", SP + "SPProcuration.getProcurationAbbreviationDetails"},
				{"/rest/signatureportal/v1/SPWorkflowContext", "contextname=HR&description=Human+resources", "HR",
						SP + "SPWorkflowContext.getSignaturePortalWorkflowContextList", SP + "SPWorkflowContext.createSignaturePortalWorkflowContext",
						SP + "SPWorkflowContext.getSignaturePortalWorkflowContextDetails"},
				{"/rest/signatureportal/v1/SPMetaDataType", "shortname=contract&name=Contract&inputlocationtype=1", "contract",
						SP + "SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", SP + "SPMetaDataType.createSignaturePortalWorkflowMetaDataType",
						SP + "SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails"},
				{"/rest/signatureportal/v1/SPWorkflowStepSignerPattern",
						"signerpatternname=Boss&wflsignertype=1&wflactiontypeid=1&wrkflsigapprovalid=1&wrkflstepaccessid=1&signerselectaccess=0&signerselectaction=0", "Boss",
						SP + "SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
						SP + "SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern",
						SP + "SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails"},
				{"/rest/ai/v1/SPDocTypePrompt", "doctype=Invoice&prompt=Find+the+total&active=true", "Invoice",
						"welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt",
						"welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails"},
				{"/rest/signatureportal/v1/SPAutoSigPos", "{\"shortname\":\"pos\",\"searchphrase\":\"Sign here\",\"active\":\"true\",\"wflactiontypeid\":1}", "pos",
						SP + "SPAutoSigPos.getSignaturePortalAutoSigPosList", SP + "SPAutoSigPos.createSignaturePortalAutoSigPos",
						SP + "SPAutoSigPos.getSignaturePortalAutoSigPosDetails"}};
		for (String[] c : cases) {
			portal("POST", c[0], c[1], c[4]);
			String list = portal("GET", c[0], null, c[3]);
			String details = portal("GET", linkedOnce(list, c[0], c[2]), null, c[5]);
			assertTrue(details.contains(c[2] + "</h2>"), details);
		}
		// the position's action: its action type's name
		assertTrue(portal("GET", "/rest/signatureportal/v1/SPAutoSigPos", null, SP + "SPAutoSigPos.getSignaturePortalAutoSigPosList")
				.contains("<td>Sign here</td><td>Step action: View and check</td>"));
		// A position's alignment and automatic seal as its fields choose them
		portal("POST", "/rest/signatureportal/v1/SPAutoSigPos", "{\"shortname\":\"seal\",\"searchphrase\":\"Seal here\",\"wflactiontypeid\":1,\"xalignment-right\":true,\"isautoseal-true\":true}",
				SP + "SPAutoSigPos.createSignaturePortalAutoSigPos");
		String seal = portal("GET", "/rest/signatureportal/v1/SPAutoSigPos/2", null, SP + "SPAutoSigPos.getSignaturePortalAutoSigPosDetails");
		assertTrue(seal.contains("<td>right top</td>") && seal.contains("<td>Automatic seal</td><td>1</td>"), seal);
	}

	/** The automatic signature positions' page tells its dialog whether the org uses them, as its workflow configuration says. */
	@Test
	void autoSigPosPageShowsWhetherTheOrgUsesThem() throws Exception {
		WorkflowConf conf = new WorkflowConf();
		conf.setOrgId(LoginStepBaseTest.org.getId());
		conf.setUseAutoSigPos(1);
		conf.setShowOthSigAnsOnSig(Boolean.FALSE);
		try {
			SmtpListenersTest.inScope(() -> {
				new WorkflowConfDao(RequestContext.getCurrent(), null).insert(conf, ServiceLocator.getInstance().resolve(Connection.class));
				return null;
			});
			String list = portal("GET", "/rest/signatureportal/v1/SPAutoSigPos", null, SP + "SPAutoSigPos.getSignaturePortalAutoSigPosList");
			assertTrue(list.contains("data-useautosigpos=\"true\""), list);
		} finally {
			// the other cases run on the org's default configuration
			SmtpListenersTest.inScope(() -> new WorkflowConfDao(RequestContext.getCurrent(), null).delete(conf, ServiceLocator.getInstance().resolve(Connection.class)));
		}
	}

	/** A workflow context changed without a position keeps its place in the contexts' list. */
	@Test
	void changedWorkflowContextKeepsItsPosition() throws Exception {
		String path = "/rest/signatureportal/v1/SPWorkflowContext", create = SP + "SPWorkflowContext.createSignaturePortalWorkflowContext";
		try {
			portal("POST", path, "contextname=Zeta&wrkflcontextindex=1", create);
			Matcher id = Pattern.compile("contextid=(\\d+)").matcher(portal("POST", path, "contextname=Alpha&wrkflcontextindex=2", create));
			assertTrue(id.find());
			portal("POST", path + "/" + id.group(1), "contextname=Alpha&description=Contracts", SP + "SPWorkflowContext.updateSignaturePortalWorkflowContext");
			String list = portal("GET", path, null, SP + "SPWorkflowContext.getSignaturePortalWorkflowContextList");
			assertTrue(list.indexOf(">Zeta<") >= 0 && list.indexOf(">Zeta<") < list.indexOf(">Alpha<"), list);
		} finally {
			// the other tests list the contexts they make alone
			SmtpListenersTest.inScope(() -> {
				for (String name : new String[] {"Zeta", "Alpha"}) {
					WorkflowContext context = new WorkflowContext();
					context.setName(name);
					new EntityTypeDao<WorkflowContext>(WorkflowContext::new).delete(context, ServiceLocator.getInstance().resolve(Connection.class));
				}
				return null;
			});
		}
	}

	/**
	 * A remote signature provider, the sign and seal configurations signing with it and a
	 * user's remote signature account each show in their page's list, linked to their details; the
	 * provider's details name its type, the user's own profile shows the account's tile.
	 */
	@Test
	void signingConfigurationPagesListTheirRows() throws Exception {
		send("/rest/v1/RemoteSignatureProvider", "remotesigprovtypeid=3&remotesigprovname=Swiss&signurl=http://127.0.0.1/s&pendingurl=http://127.0.0.1/p"
				+ "&verifyevidenceurl=http://127.0.0.1/v&mabwellknownurl=http://127.0.0.1/w&mabeidas=true", V1 + "RemoteSignatureProvider.createRemoteSignatureProvider");
		String providers = page("/rest/v1/RemoteSignatureProvider", V1 + "RemoteSignatureProvider.getRemoteSignatureProviderList");
		String provider = linkedOnce(providers, "/rest/v1/RemoteSignatureProvider", "Swiss");
		String details = page(provider, V1 + "RemoteSignatureProvider.getRemoteSignatureProviderDetails");
		assertTrue(details.contains("<tr><td>Type</td><td>Swisscom</td></tr>"), details);
		String signer = "remote-" + provider.substring(provider.lastIndexOf('/') + 1);

		send("/rest/v1/SignConfig", "shortname=sign&label=Signing&remotesigprovorsoftsignunitid=" + signer, V1 + "SignConfig.createSignConfig");
		String signConfigs = page("/rest/v1/SignConfig", V1 + "SignConfig.getSignConfigList");
		assertTrue(signConfigs.contains("<td>Signing</td><td></td><td>Swiss</td>"), signConfigs);
		String signConfig = page(linkedOnce(signConfigs, "/rest/v1/SignConfig", "sign"), V1 + "SignConfig.getSignConfigDetails");
		assertTrue(signConfig.contains("Sign configuration sign</h2>") && signConfig.contains("<dt>label</dt><dd>Signing</dd>") && !signConfig.contains("{\""), signConfig);

		send("/rest/v1/SealConfig", "shortname=seal&label=Sealing&remotesigprovorsoftsignunitid=" + signer, V1 + "SealConfig.createSealConfig");
		String sealConfigs = page("/rest/v1/SealConfig", V1 + "SealConfig.getSealConfigList");
		assertTrue(page(linkedOnce(sealConfigs, "/rest/v1/SealConfig", "seal"), V1 + "SealConfig.getSealConfigDetails")
				.contains("<tr><td>Remote signature provider</td><td>Swiss</td></tr>"));

		send("/rest/v1/RemoteSignatureAccount", "useridid=" + userIdOf("pia") + "&remsigprovtypeid=1&remsigprovusername=pia-at-sign-me",
				V1 + "RemoteSignatureAccount.createUserRemoteSignatureAccounts");
		String accounts = page("/rest/v1/RemoteSignatureAccount", V1 + "RemoteSignatureAccount.getRemoteSignatureAccountsList");
		assertEquals(1, accounts.split("<a href=\"/rest/v1/RemoteSignatureAccount/").length - 1, accounts);
		assertTrue(accounts.contains("</a></td><td>sign-me</td><td>pia-at-sign-me</td><td>pia</td>"), accounts);
		String profile = page("/rest/v1/SecSignId/pia?type=secsignid,remsigaccounts");
		assertTrue(profile.contains("id=\"anchor-remsigaccounts-list\"") && profile.contains("<a href=\"https://cloud.sign-me.de/signature/start\">sign-me</a>"), profile);
		// the account's tile names the account by the user name it was created with
		assertTrue(profile.contains("<span>User name: pia-at-sign-me</span>"), profile);

		// an account made with its sign-me identity ID is found by it as the session user's own
		String identityId = "ab".repeat(32);
		send("/rest/v1/RemoteSignatureAccount", "useridid=" + userIdOf("pia") + "&remsigprovtypeid=1&signmeidentityid=" + identityId,
				V1 + "RemoteSignatureAccount.createUserRemoteSignatureAccounts");
		String login = portal("POST", "/rest/signatureportal/v1/RemoteIdentity", "LoginIdentity=" + identityId);
		assertTrue(login.contains("signmeidentityid=" + identityId), login);
		// its tile names it by its identity ID
		profile = page("/rest/v1/SecSignId/pia?type=secsignid,remsigaccounts");
		assertTrue(profile.contains("<span>Identity ID: "), profile);
	}

	/**
	 * A seal request of the API with a PDF, its permission granted, builds the PDF's signature
	 * annotation from the org's default annotation settings and loads the soft key of the seal
	 * configuration it names; the seal counters, which run only under a licence, refuse it.
	 */
	@Test
	void sealRequestReachesTheSealCounters() throws Exception {
		Long orgId = LoginStepBaseTest.org.getId();
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		DependencyRegistry request = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, con));
		try {
			SoftSignUnit unit = PkiJobTest.storeSoftSignUnit(orgId, "Seal", con);
			SealConfig seal = new SealConfig();
			seal.setShortName("stamp");
			seal.setLabel("Stamp");
			seal.setSignunitid(unit.getId());
			seal.setApiUse(Boolean.TRUE);
			ServiceLocator.getInstance().getSealSignConfigService().createSealConfig(seal, orgId);
			ctx.commit(con);
		} finally {
			ServiceLocator.getInstance().unregisterNested(request);
			ctx.closeConnection(con);
		}
		grant(SP + "LocalSignature.DigitalSeal.Signature");
		String boundary = "sealboundary";
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"sealconfigname\"\r\n\r\nstamp\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"responsetype\"\r\n\r\nsinglepdf\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"offer.pdf\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		HttpURLConnection c = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SignatureRequest/Seal", "application/json", cookie);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		c.getOutputStream().write(ByteArrays.concat(head, PdfDocumentTest.smallPdf("0 g"), ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1)));
		String answer = body(c);
		assertEquals(500, c.getResponseCode(), answer);
		assertTrue(answer.contains("Cannot sign the documents: LicenceCounters not initialized"), answer);
	}

	/** The tenant's seal is downloaded as the file of its sign unit. */
	@Test
	void tenantSealIsDownloaded() throws Exception {
		Long orgId = LoginStepBaseTest.org.getId();
		SmtpListenersTest.inScope(() -> {
			ServiceLocator.getInstance().getTenantConfigService().saveQSealIdSignUnitId(
					PkiJobTest.storeSoftSignUnit(orgId, "Tenant seal", ServiceLocator.getInstance().resolve(Connection.class)).getId(), orgId);
			return null;
		});
		grant(V1 + "SealConfig.downloadSeal");
		HttpURLConnection c = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/v1/SealConfig/DownloadSeal", "application/json", cookie);
		String answer = body(c);
		assertEquals(200, c.getResponseCode(), answer);
		assertTrue(answer.contains("\"sealcert\":"), answer);
	}

	/**
	 * A cloud signature consortium provider is made with the base URL, client and account the
	 * form names; creating it reaches the licence's refusal of the provider's API.
	 */
	@Test
	void cloudSignatureProviderReachesItsLicenceCheck() throws Exception {
		grant(V1 + "RemoteSignatureProvider.createRemoteSignatureProvider");
		HttpURLConnection c = post("/rest/v1/RemoteSignatureProvider", "remotesigprovtypeid=7&remotesigprovname=CSC&cloudsigcbaseurl=http://127.0.0.1:9&cloudsigcaccountid=acct"
				+ "&mabredirecturi=http://127.0.0.1:9&mabclientid=client&mabclientsecret=secret", cookie);
		String answer = body(c);
		assertTrue(answer.contains("Licence option is missing."), answer);
	}

	/** The phone numbers an admin allows for sign-me shadow accounts are saved. */
	@Test
	void remoteSignatureConfigurationSavesThePhoneNumberChoice() throws Exception {
		String key = V1 + "RemoteSignatureConfiguration.";
		send("/rest/v1/RemoteSignatureConfiguration", "signme_landlinenr=true", key + "updateRemoteSignatureConfiguration");
		grant(key + "getRemoteSignatureConfiguration");
		String conf = body(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/v1/RemoteSignatureConfiguration", "application/json", cookie));
		assertTrue(conf.contains("\"signme_landlinenr\":true"), conf);
	}

	/**
	 * The remote signature providers' list and a provider's details answer none of its
	 * credentials; the sign-me provider is saved by the service its licensed creation calls.
	 */
	@Test
	void remoteSignatureProviderAnswersCarryNoCredentials() throws Exception {
		RemoteSigProv provider = new RemoteSigProv();
		provider.setRemSigProvTypeId(1L);
		provider.setName("SignMe");
		provider.setActive(Boolean.TRUE);
		provider.setVisibility(TenantVisibilityBL.VISIBLE_ONLY_ON_PARENT);
		provider.setSignMeApiUrl("http://127.0.0.1/a");
		provider.setPartnerRole("ROLE1");
		provider.setPartnerAccount("ACCOUNT1");
		provider.setPartnerAccountPwd("PASSWORD1");
		provider.setHttpBasicAuthUser("USER1");
		provider.setHttpBasicAuthPwd("PASSWORD2");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		DependencyRegistry request = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, con));
		try {
			ServiceLocator.getInstance().getRemoteSigProvService2().save(provider, LoginStepBaseTest.org.getId());
			ctx.commit(con);
		} finally {
			ServiceLocator.getInstance().unregisterNested(request);
			ctx.closeConnection(con);
		}
		grant(V1 + "RemoteSignatureProvider.getRemoteSignatureProviderList", V1 + "RemoteSignatureProvider.getRemoteSignatureProviderDetails");
		String list = body(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/v1/RemoteSignatureProvider", "application/json", cookie));
		String details = body(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/v1/RemoteSignatureProvider/" + provider.getId(), "application/json", cookie));
		assertTrue(list.contains("\"identityverifiername\":\"SignMe\"") && details.contains("\"signmeapiurl\":\"http://127.0.0.1/a\""), list + details);
		for (String answer : new String[] {list, details}) {
			assertTrue(!answer.contains("ROLE1") && !answer.contains("ACCOUNT1") && !answer.contains("PASSWORD") && !answer.contains("USER1"), answer);
		}
	}

	/**
	 * A webhook lists with a link to its details, which link to its deliveries and its
	 * subscriptions; those list their row, a subscription linked to its own page. The details page's
	 * forms change the webhook's URL, event and secret, and delete it. The list page's form, sent as
	 * a browser sends it with its Active box unticked, makes an inactive webhook.
	 */
	@Test
	void webhookPagesLinkDeliveriesAndSubscriptions() throws Exception {
		String create = page("/rest/signatureportal/v1/SPWebhook", SP + "SPWebhook.getWebhookList", SP + "SPWebhook.createWebhook");
		create = create.substring(create.indexOf("<form class=\"dialog\" method=\"post\" action=\"/rest/signatureportal/v1/SPWebhook\""));
		send("/rest/signatureportal/v1/SPWebhook", PkiJobTest.browserForm(create.substring(0, create.indexOf("</form>")),
				Map.of("url", "https://127.0.0.1/hook", "secret", "s"), Set.of()) + "&eventType=portfolio.started", SP + "SPWebhook.createWebhook");
		String webhooks = page("/rest/signatureportal/v1/SPWebhook", SP + "SPWebhook.getWebhookList");
		assertTrue(webhooks.contains("<select name=\"eventType\"><option value=\"portfolio.started\">"), webhooks);
		String webhook = linkedOnce(webhooks, "/rest/signatureportal/v1/SPWebhook", "https://127.0.0.1/hook");
		String details = page(webhook, SP + "SPWebhook.getWebhookDetails");
		assertTrue(body(json(webhook, cookie)).contains("\"active\":false"));
		assertTrue(details.contains("<a href=\"" + webhook + "/deliveries\">") && details.contains("<a href=\"" + webhook + "/subscriptions\">"), details);

		long id = Long.parseLong(webhook.substring(webhook.lastIndexOf('/') + 1));
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			new WebhookSubscriptionDao(ctx, null).insertSubscription(WebhookSubscriptionDao.createSubscription(id, 77L), con);
			new WebhookDeliveryDao(ctx, null).insertDelivery(WebhookDeliveryDao.createDelivery(id, 77L, "portfolio.started"), con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String deliveries = page(webhook + "/deliveries", SP + "SPWebhook.getWebhookDeliveries");
		assertEquals(webhook, linkedOnce(deliveries, "/rest/signatureportal/v1/SPWebhook", "webhook " + id));
		assertTrue(deliveries.contains("<td>portfolio.started</td><td>77</td><td>1</td>"), deliveries);
		String subscriptions = page(webhook + "/subscriptions", SP + "SPWebhook.getWebhookSubscriptions");
		String subscription = linkedOnce(subscriptions, webhook + "/subscriptions", "77");
		assertTrue(page(subscription, SP + "SPWebhook.getWebhookSubscriptions").contains("<tr><td>Portfolio</td><td>77</td></tr>"));

		// the forms' scripts send their fields that are not empty, the secret left empty
		Matcher forms = Pattern.compile("<form hidden\\S* action=\"(" + Pattern.quote(webhook) + ")\" onsubmit=\"fetch\\(this.action, \\{method: '(\\w+)'").matcher(details);
		assertTrue(forms.find() && forms.group(2).equals("PUT") && forms.find() && forms.group(2).equals("DELETE"), details);
		grant(SP + "SPWebhook.updateWebhook", SP + "SPWebhook.deleteWebhook", SP + "SPWebhook.getWebhookDetails");
		HttpURLConnection change = json(webhook, cookie);
		change.setRequestMethod("PUT");
		change.setDoOutput(true);
		change.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		change.getOutputStream().write("url=https%3A%2F%2F127.0.0.1%2Fother&eventType=portfolio.finished".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, change.getResponseCode(), body(change));
		details = body(json(webhook, cookie));
		assertTrue(details.contains("\"url\":\"https://127.0.0.1/other\"") && details.contains("\"eventtype\":\"portfolio.finished\"")
				&& details.contains("\"secretconfigured\":true"), details);
		HttpURLConnection delete = json(webhook, cookie);
		delete.setRequestMethod("DELETE");
		assertEquals(200, delete.getResponseCode(), body(delete));
		assertEquals(404, json(webhook, cookie).getResponseCode());
	}

	/**
	 * The web form templates' page lists the template made, linked to its own page; the web
	 * forms' page lists its form linked to the form's template versions, which list the template.
	 */
	@Test
	void webformPagesListTheirFormsAndTemplates() throws Exception {
		String list = V1 + "WebformTemplate.getWebformTemplates";
		String details = V1 + "WebformTemplate.getWebformTemplateDetails";
		send("/rest/v1/WebformTemplate", "name=Order", V1 + "WebformTemplate.createWebformTemplate");
		String templates = page("/rest/v1/WebformTemplate", list, details);
		Matcher row = Pattern.compile("<a href=\"(/rest/v1/WebformTemplate/[^\"/]+)\">Order</a></td><td></td><td>1</td><td>DRAFT</td>").matcher(templates);
		assertTrue(row.find(), templates);
		String forms = page("/rest/v1/Webform", list);
		Matcher form = Pattern.compile("<a href=\"(/rest/v1/WebformTemplate/([^\"/]+)/versions)\">Order</a>").matcher(forms);
		assertTrue(form.find() && forms.contains("action=\"/rest/v1/Webform/" + form.group(2) + "/copy\""), forms);
		for (String path : new String[] { row.group(1), form.group(1) }) {
			String template = page(path, list, details);
			assertTrue(template.contains(row.group()), template);
		}
	}

	/**
	 * The signature history shows its stored entries, the newest first, below its menu and
	 * its settings' dialog, which shows the settings, also searched by the menu's fields and sorted by
	 * the column and order given with the list's filter; the portfolios' metadata list their entry
	 * linked to its type.
	 */
	@Test
	void signatureHistoryAndPortfolioMetadataShowTheirEntry() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			RemoteSigHstry entry = new RemoteSigHstry();
			entry.setOrgId(LoginStepBaseTest.org.getId());
			entry.setUsername("pia");
			entry.setActionTypeId(9L);
			entry.setDateCreated(new Date());
			new EntityTypeDao<RemoteSigHstry>(RemoteSigHstry::new).insert(entry, con);
			RemoteSigHstry older = new RemoteSigHstry();
			older.setOrgId(LoginStepBaseTest.org.getId());
			older.setUsername("ada");
			older.setActionTypeId(9L);
			older.setDateCreated(new Date(System.currentTimeMillis() - 86_400_000L));
			new EntityTypeDao<RemoteSigHstry>(RemoteSigHstry::new).insert(older, con);
			WorkflPfMetaData metaData = new WorkflPfMetaData();
			metaData.setOrgId(LoginStepBaseTest.org.getId());
			metaData.setWorkflPortfolioId(5L);
			metaData.setMetaDataTypeId(3L);
			metaData.setName("contract");
			metaData.setPortfolioValue("C-17");
			new MetaDataDeleter(ctx, null).insert(metaData, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String history = page("/rest/v1/SignatureHistory", V1 + "SignatureHistory.getSignatureHistory");
		assertEquals(2, history.split("<div class=\"li signature_history\"", -1).length - 1, history);
		assertTrue(history.contains("username=\"pia\"") && history.contains("action=\"/rest/v1/SignatureHistoryConfiguration\""), history);
		// the menu's search and sort fields
		assertTrue(page("/rest/v1/SignatureHistory?search=pia&sort=username&order=ASC", V1 + "SignatureHistory.getSignatureHistory").contains("username=\"pia\""));
		// the newest first, sorted by the column and order given with the list's filter
		assertTrue(history.indexOf("username=\"pia\"") < history.indexOf("username=\"ada\""), history);
		String sorted = page("/rest/v1/SignatureHistory?filter=1&search=&sort=username&order=ASC", V1 + "SignatureHistory.getSignatureHistory");
		assertTrue(sorted.indexOf("username=\"ada\"") >= 0 && sorted.indexOf("username=\"ada\"") < sorted.indexOf("username=\"pia\""), sorted);
		String unfiltered = page("/rest/v1/SignatureHistory?search=&sort=username&order=ASC", V1 + "SignatureHistory.getSignatureHistory");
		assertTrue(unfiltered.indexOf("username=\"pia\"") < unfiltered.indexOf("username=\"ada\""), unfiltered);

		String metaDataList = portal("GET", "/rest/signatureportal/v1/SPMetaData", null, SP + "SPMetaData.getSignaturePortalPortfolioMetaDataList");
		assertEquals("/rest/signatureportal/v1/SPMetaDataType/3", linkedOnce(metaDataList, "/rest/signatureportal/v1/SPMetaDataType", "contract"));
		assertTrue(metaDataList.contains("<td>C-17</td>"), metaDataList);
	}

	static long userIdOf(String name) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			return new SecSignIdLookup(ctx, null).findByName(name, LoginStepBaseTest.org.getId(), con).getUserIdId();
		} finally {
			ctx.closeConnection(con);
		}
	}
}

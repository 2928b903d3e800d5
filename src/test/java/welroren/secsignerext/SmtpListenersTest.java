package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.client.SMTPException;
import org.subethamail.smtp.client.SmartClient;

import com.sun.net.httpserver.HttpServer;

import welroren.ai.bo.LlmProvider;

import welroren.secpki.bo.ArchMailKeyword;
import welroren.secpki.bo.ArchivedMail;
import welroren.secpki.bo.SmtpSignClients;

/** Mails over SMTP to the signing gateway and to the inbox, both opened by the start; the org setting that switches the inbox on, and its resource. */
class SmtpListenersTest {

	@TempDir
	static Path dir;
	static int signPort;
	static int inboxPort;

	@BeforeAll
	static void start() throws Exception {
		LoginStepBaseTest.port = ServerMainTest.freePort();
		LoginStepBaseTest.idPort = ServerMainTest.freePort();
		signPort = ServerMainTest.freePort();
		inboxPort = ServerMainTest.freePort();
		ServerMainTest.start(dir, LoginStepBaseTest.port, LoginStepBaseTest.idPort, "smtpSignPort", "" + signPort, "smtpSignBindAddress", "127.0.0.1",
				"smtpInboxPort", "" + inboxPort, "smtpInboxBindAddress", "127.0.0.1", "smtpInboxDomain", "inbox.example.org");
		LoginStepBaseTest.org = null;
		// the first org, which the listeners serve
		LoginStepBaseTest.createUser("ina", "pw", "Inbox users");
		// ina is a SecSign ID user (user ID type 17), whose profile's address the archive resolves
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try (PreparedStatement ps = con.prepareStatement("UPDATE UserId SET userIdTypeId = 17 WHERE name = ?")) {
			ps.setString(1, "ina");
			ps.executeUpdate();
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** Sends the mail over SMTP; the SMTPException of a refusal is thrown. */
	static void send(int port, String from, String to, String mail) throws Exception {
		SmartClient client = SmartClient.createAndConnect("127.0.0.1", port, "client.example.org");
		try {
			client.from(from);
			client.to(to);
			client.dataStart();
			client.dataWrite(mail.replace("\n", "\r\n").getBytes(StandardCharsets.US_ASCII));
			client.dataEnd();
		} finally {
			client.quit();
		}
	}

	static String mail(String from, String to, String messageId, String subject) {
		return "From: " + from + "\nTo: " + to + "\nMessage-ID: " + messageId + "\nSubject: " + subject
				+ "\nDate: Thu, 17 Dec 2026 10:00:00 +0000\nMIME-Version: 1.0\nContent-Type: text/plain; charset=us-ascii\n\nHello.\n";
	}

	/** The subjects and states of the mails stored for signing. */
	static List<String> storedMails() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try (PreparedStatement ps = con.prepareStatement("SELECT subject, status FROM Email WHERE orgId = ?")) {
			ps.setLong(1, LoginStepBaseTest.org.getId());
			List<String> mails = new java.util.ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					mails.add(rs.getString(1) + "/" + rs.getInt(2));
				}
			}
			return mails;
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** A mail from this host (a client of the settings' default) is stored unsigned for the signing schedule; another client is refused. */
	@Test
	void gatewayStoresMailsOfAllowedClients() throws Exception {
		send(signPort, "ina@example.org", "bob@example.com", mail("ina@example.org", "bob@example.com", "<g1@example.org>", "Contract"));
		assertEquals(List.of("Contract/0"), storedMails());
		// the signing schedule's body, without a forwarding host, reports the mail by its sender and subject
		welroren.bo.OrgSchedule schedule = new welroren.bo.OrgSchedule();
		schedule.setOrgId(LoginStepBaseTest.org.getId());
		schedule.setProcess("welroren.secpki.bl.EmailBL.signEmails");
		Connection run = RequestContext.getCurrent().openConnection();
		try {
			new ScheduledTask(RequestContext.getCurrent(), null).run(schedule, run);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			RequestContext.getCurrent().closeConnection(run);
		}
		assertTrue(schedule.getMessage().contains("e-mail from \"ina@example.org\" regarding \"Contract\""), schedule.getMessage());

		// the org's own client list replaces the settings' default: this host is no longer allowed
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long configId = new SmtpSignConfigBL(ctx, null).findByOrgId(LoginStepBaseTest.org.getId(), con).getId();
			SmtpSignClients client = new SmtpSignClients();
			client.setClient("192.0.2.7");
			client.setSmtpSignConfigId(configId);
			new SmtpSignClientsBL(ctx, null).insert(client, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		SMTPException refused = assertThrows(SMTPException.class,
				() -> send(signPort, "ina@example.org", "bob@example.com", mail("ina@example.org", "bob@example.com", "<g2@example.org>", "Other")));
		assertEquals(554, refused.getResponse().getCode());
		assertEquals(1, storedMails().size());
	}

	/** With the stored-mail analysis enabled, a mail to the inbox is archived and found by the sender's search; a second copy is refused. */
	@Test
	void inboxArchivesMailsFoundBySearch() throws Exception {
		String mail = mail("ina@example.org", "desk@inbox.example.org", "<i1@example.org>", "Quarterly figures");
		// not archived while the analysis of stored mails is off
		analyzeStoredMails("false");
		send(inboxPort, "ina@example.org", "desk@inbox.example.org", mail);
		assertTrue(search("Quarterly figures").isEmpty());

		analyzeStoredMails("true");
		send(inboxPort, "ina@example.org", "desk@inbox.example.org", mail);
		List<ArchivedMail> found = search("Quarterly figures");
		assertEquals(1, found.size());
		assertEquals("i1@example.org", found.get(0).getMessageId());
		SMTPException duplicate = assertThrows(SMTPException.class, () -> send(inboxPort, "ina@example.org", "desk@inbox.example.org", mail));
		assertEquals(554, duplicate.getResponse().getCode());

		// a reply is archived with its reference to the first mail, by which the thread is found
		send(inboxPort, "desk@inbox.example.org", "ina@example.org", mail("desk@inbox.example.org", "ina@example.org", "<i2@example.org>", "Re: Quarterly figures")
				.replace("MIME-Version", "In-Reply-To: <i1@example.org>\nReferences: <i1@example.org>\nMIME-Version"));
		List<ArchivedMail> replies = inScope(() -> ServiceLocator.getInstance().resolve(ArchivedMailRepository.class)
				.findByReferenceMessageId(LoginStepBaseTest.org.getId(), "i1@example.org"));
		assertEquals(List.of("i2@example.org"), replies.stream().map(ArchivedMail::getMessageId).toList());
	}

	/** The analysis schedule's body sends an archived mail to the org's LLM provider and files its answer under the mail's thread. */
	@Test
	void archivedMailIsAnalyzedIntoItsThread() throws Exception {
		HttpServer llm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		llm.createContext("/v1/chat/completions", ex -> {
			byte[] out = ("{\"choices\":[{\"finish_reason\":\"stop\",\"message\":{\"role\":\"assistant\",\"content\":"
					+ "\"{\\\"keywords\\\":[\\\"budget\\\"],\\\"topics\\\":{\\\"priority\\\":\\\"high\\\"}}\"}}]}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		llm.start();
		try {
			LlmProvider provider = new LlmProvider();
			provider.setOrgId(LoginStepBaseTest.org.getId());
			provider.setName("local");
			provider.setModel("m1");
			provider.setUrl("http://127.0.0.1:" + llm.getAddress().getPort() + "/v1");
			analyzeStoredMails("true");
			send(inboxPort, "ina@example.org", "desk@inbox.example.org", mail("ina@example.org", "desk@inbox.example.org", "<a1@example.org>", "Budget"));
			inScope(() -> {
				ServiceLocator.getInstance().resolve(LlmProviderRepository.class).insert(provider);
				ServiceLocator.getInstance().resolve(EmailKnowledgeService.class).analyzeStoredMails(LoginStepBaseTest.org.getId());
				return null;
			});
			// a reply joins the thread of the mail it answers
			send(inboxPort, "desk@inbox.example.org", "ina@example.org", mail("desk@inbox.example.org", "ina@example.org", "<a2@example.org>", "Re: Budget")
					.replace("MIME-Version", "In-Reply-To: <a1@example.org>\nMIME-Version"));
			inScope(() -> {
				ServiceLocator.getInstance().resolve(EmailKnowledgeService.class).analyzeStoredMails(LoginStepBaseTest.org.getId());
				return null;
			});
			ArchivedMail analyzed = search("Budget").get(0);
			assertEquals(analyzed.getArchMailThreadId(), search("Re: Budget").get(0).getArchMailThreadId());
			List<ArchMailKeyword> keywords = inScope(() -> ServiceLocator.getInstance().resolve(ArchMailKeywordRepository.class).findByThreadId(analyzed.getArchMailThreadId()));
			assertEquals(List.of("budget"), keywords.stream().map(ArchMailKeyword::getKeyword).toList());
		} finally {
			llm.stop(0);
		}
	}

	/** The org settings' resource is routed; reading and updating them check their permissions, which the group's grant gives only with the licence. */
	@Test
	void orgSettingsResourceNeedsItsPermissions() throws Exception {
		String v1 = "welroren.secsignid.rest.v1.ContactDirConfig.";
		AdministrationJobTest.grant("Inbox users", v1 + "getConfig", v1 + "updateConfig");
		String cookie = LoginStepBaseTest.login("ina", "pw");
		assertEquals(401, DataJobTest.json("/rest/v1/ContactDirConfig", null).getResponseCode());
		AdministrationJobTest.assertRefused(DataJobTest.json("/rest/v1/ContactDirConfig", cookie), v1 + "getConfig");
		AdministrationJobTest.assertRefused(LoginStepBaseTest.post("/rest/v1/ContactDirConfig",
				"welroren.secsignid.service.EmailKnowledgeService.analyzeStoredMails=true", cookie), v1 + "updateConfig");
	}

	/**
	 * The gateway's configuration (its forwarding host) is read and stored behind its licensed
	 * permissions; the update that /rest/v1/SmtpSignConfiguration hands on stores the columns of a
	 * configuration (shown with the mail check's, which the other tests do not use).
	 */
	@Test
	void signingConfigurationNeedsItsPermissionsAndIsStored() throws Exception {
		String v1 = "welroren.secsignid.rest.v1.SmtpSignConfiguration.";
		AdministrationJobTest.grant("Inbox users", v1 + "getSmtpSignConfiguration", v1 + "updateSmtpSignConfiguration");
		String cookie = LoginStepBaseTest.login("ina", "pw");
		AdministrationJobTest.assertRefused(DataJobTest.json("/rest/v1/SmtpSignConfiguration", cookie), v1 + "getSmtpSignConfiguration");
		AdministrationJobTest.assertRefused(LoginStepBaseTest.post("/rest/v1/SmtpSignConfiguration", "sendtoHost=mx.example.org", cookie),
				v1 + "updateSmtpSignConfiguration");
		Long orgId = LoginStepBaseTest.org.getId();
		SmtpCheckConfigTO check = inScope(() -> ServiceLocator.getInstance().getSmtpConfigService().getSmtpCheckConfig(orgId));
		check.setAuthMethod(AuthMethod.NO_AUTH.getCode());
		check.setSendtoHost("mx.example.org");
		check.setSendtoPort(25);
		inScope(() -> {
			ServiceLocator.getInstance().getSmtpConfigService().updateSmtpCheckConfig(check, orgId);
			return null;
		});
		assertEquals("mx.example.org", inScope(() -> ServiceLocator.getInstance().getSmtpConfigService().getSmtpCheckConfig(orgId)).getSendtoHost());
	}

	/** Stores the org setting the inbox reads, over the stored one, as the update operation of /rest/v1/ContactDirConfig does. */
	static void analyzeStoredMails(String value) throws Exception {
		Long userIdId = LoginFlowsTest.secSignId("ina").getUserIdId();
		inScope(() -> {
			ServiceLocator.getInstance().getOrgSettingService().saveSetting(LoginStepBaseTest.org.getId(),
					"welroren.secsignid.service.EmailKnowledgeService.analyzeStoredMails", value, userIdId);
			return null;
		});
	}

	/** The archived mails of the org whose subject is the text, sent or received by the user ina. */
	static List<ArchivedMail> search(String subject) throws Exception {
		SearchCriteria criteria = new SearchCriteria();
		criteria.setSubject(subject);
		Long userIdId = LoginFlowsTest.secSignId("ina").getUserIdId();
		return inScope(() -> ServiceLocator.getInstance().getEmailKnowledgeService().queryArchivedMails(LoginStepBaseTest.org.getId(), userIdId, criteria));
	}

	interface Call<T> {
		T call() throws Exception;
	}

	/** The call's result in a request scope with a connection of its own, committed. */
	static <T> T inScope(Call<T> call) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.resetRequestScope();
		try {
			locator.registerRequestScoped(RequestContext.class, ctx);
			locator.registerRequestScoped(Connection.class, con);
			T result = call.call();
			ctx.commit(con);
			return result;
		} finally {
			locator.resetRequestScope();
			ctx.closeConnection(con);
		}
	}
}

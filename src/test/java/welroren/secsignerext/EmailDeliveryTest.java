package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.Org;

/** A mail built by EmailBuilder is sent over SMTP to the configured mailServer. */
class EmailDeliveryTest {

	/** Answers one SMTP session; returns the RCPT lines and the mail data. */
	static String receive(ServerSocket server) throws Exception {
		try (Socket s = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			StringBuilder got = new StringBuilder();
			out.write("220 test\r\n".getBytes());
			for (String line; (line = in.readLine()) != null;) {
				String cmd = line.toUpperCase();
				if (cmd.startsWith("RCPT")) {
					got.append(line).append('\n');
				}
				if (cmd.equals("DATA")) {
					out.write("354 go\r\n".getBytes());
					while (!(line = in.readLine()).equals(".")) {
						got.append(line).append('\n');
					}
					out.write("250 ok\r\n".getBytes());
				} else if (cmd.equals("QUIT")) {
					out.write("221 bye\r\n".getBytes());
					break;
				} else {
					out.write("250 ok\r\n".getBytes());
				}
			}
			return got.toString();
		}
	}

	/** What a test sends over the connection; answers whether the mail was sent. */
	interface Sending {
		boolean send(RequestContext ctx, Connection con) throws Exception;
	}

	/** Starts the server with an SMTP server of its own, sends, and returns what the SMTP server got. */
	static String mailed(Path dir, Sending sending) throws Exception {
		try (ServerSocket smtp = new ServerSocket(0)) {
			ServerMainTest.start(dir, ServerMainTest.freePort(), ServerMainTest.freePort(), "mailServer", "127.0.0.1:" + smtp.getLocalPort(),
					"mailSender", "server@example.org");
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try {
					return receive(smtp);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			RequestContext ctx = RequestContext.getCurrent();
			Connection con = ctx.openConnection();
			try {
				assertTrue(sending.send(ctx, con));
			} finally {
				ctx.closeConnection(con);
			}
			return received.get(10, TimeUnit.SECONDS);
		}
	}

	/** Stores an org of the name. */
	static Org org(RequestContext ctx, Connection con, String name) throws Exception {
		Org org = new Org();
		org.setName(name);
		org.setShortName(name.toLowerCase());
		ctx.storeOrg(org, con);
		return org;
	}

	/** An active pattern of the org, not yet stored. */
	static EMailPattern pattern(Org org, EMailPatternKind kind, String subject, String message) {
		EMailPattern pattern = new EMailPattern();
		pattern.setPatternKind(kind);
		pattern.setOrgId(org.getId());
		pattern.setActive(true);
		pattern.setSubject(subject);
		pattern.setMessage(message.getBytes(StandardCharsets.UTF_8));
		return pattern;
	}

	@Test
	void builtMailReachesSmtpServer(@TempDir Path dir) throws Exception {
		String mail = mailed(dir, (ctx, con) -> {
			Org org = org(ctx, con, "Example");
			new EMailPatternDao(ctx, null).insert(pattern(org, EMailPatternKind.SIGNUP_INVITATION, "Welcome Bob", "Sign up at SIGNUP_LINK"), con);
			ctx.commit(con);
			return new EmailBuilder(org.getId(), EMailPatternKind.SIGNUP_INVITATION).withParam("SIGNUP_LINK", "https://example.org/s")
					.addRecipient("bob@example.org").withLanguage("en").send(con);
		});
		assertTrue(mail.contains("RCPT TO:<bob@example.org>"), mail);
		assertTrue(mail.contains("Subject: =?UTF-8?B?" + Base64.getEncoder().encodeToString("Welcome Bob".getBytes(StandardCharsets.UTF_8)) + "?="), mail);
	}

	/** A signature portal kind's pattern mail is built and sent as well. */
	@Test
	void portalPatternMailReachesSmtpServer(@TempDir Path dir) throws Exception {
		String mail = mailed(dir, (ctx, con) -> {
			Org org = org(ctx, con, "Portal");
			new EMailPatternDao(ctx, null).insert(pattern(org, EMailPatternKind.SIGNATURE_PORTAL_FINISHED_WORKLFOW, "Workflow finished", "All signed"), con);
			ctx.commit(con);
			return new EmailBuilder(org.getId(), EMailPatternKind.SIGNATURE_PORTAL_FINISHED_WORKLFOW)
					.addRecipient("bob@example.org").withLanguage("en").send(con);
		});
		assertTrue(mail.contains("RCPT TO:<bob@example.org>"), mail);
	}

	/** The reminder of an external signer offers the external signature link, the key that its mail ensures. */
	@Test
	void externalReminderOffersTheExternalSignatureUrl() {
		EMailPatternKind kind = EMailPatternKind.SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_EXTERNAL;
		java.util.List<String> names = NotificationPlaceholders.getPlaceholders(kind).stream().map(MailPlaceholder::getName).toList();
		assertTrue(names.containsAll(java.util.List.of(NotificationPlaceholders.getUrlKeys(kind))), names.toString());
		assertFalse(names.contains("SIGNATURE_PORTAL_SIGNATURE_URL"), names.toString());
	}

	/** The group's support link and e-mail show in the footer as one link each, and a bare URL in the body is linked. */
	@Test
	void invitationLinksSupportInfoOnce(@TempDir Path dir) throws Exception {
		String mail = mailed(dir, (ctx, con) -> {
			Org org = org(ctx, con, "Example");
			EMailGroup group = new EMailGroup();
			group.setOrgId(org.getId());
			group.setSupportLink("https://example.org/help");
			group.setSupportEmail("support@example.org");
			new EMailGroupDao(ctx, null).insert(group, con);
			EMailPattern pattern = pattern(org, EMailPatternKind.SIGNUP_INVITATION, "Welcome Bob", "Sign up at SIGNUP_LINK");
			pattern.setEmailGroupId(group.getId());
			new EMailPatternDao(ctx, null).insert(pattern, con);
			ctx.commit(con);
			return new EmailBuilder(org.getId(), EMailPatternKind.SIGNUP_INVITATION).withParam("SIGNUP_LINK", "https://example.org/s")
					.addRecipient("bob@example.org").withLanguage("en").send(con);
		});
		String html = new String(Base64.getMimeDecoder().decode(mail.split("Content-Transfer-Encoding: base64\n\n")[1].split("\n--")[0]), StandardCharsets.UTF_8);
		assertTrue(html.contains("<a class=\"footer-link\" href=\"https://example.org/help\">https://example.org/help</a>")
				&& html.contains("<a class=\"footer-link\" href=\"mailto:support@example.org\">support@example.org</a>")
				&& html.contains("<a href=\"https://example.org/s\">https://example.org/s</a>"), html);
		assertFalse(html.contains("&quot;&gt;") || html.contains("\"><a"), html);
	}

	/** A body saved from the template page (text, the pattern still HTML) is mailed with its lines and its link. */
	@Test
	void savedPatternBodyIsMailedWithLinesAndLink(@TempDir Path dir) throws Exception {
		String mail = mailed(dir, (ctx, con) -> {
			Org org = org(ctx, con, "Saved");
			EMailPattern pattern = pattern(org, EMailPatternKind.PASSWORD_FORGOTTEN, "Reset your password", "Hello,\n\nLink: OTP_LINK\nKind regards");
			pattern.setHtml(true);
			new EMailPatternDao(ctx, null).insert(pattern, con);
			ctx.commit(con);
			return EmailDelivery.create(EMailPatternKind.PASSWORD_FORGOTTEN, org.getId()).setRecipient("bob@example.org")
					.withParam("OTP_LINK", "https://example.org/resetRequest?otp=123").send(con);
		});
		String html = new String(Base64.getDecoder().decode(mail.substring(mail.indexOf("\n\n") + 2).replace("\n", "")), StandardCharsets.UTF_8);
		assertTrue(html.contains("Hello,<br>") && html.contains("<a href=\"https://example.org/resetRequest?otp=123\">"), html);
	}
}

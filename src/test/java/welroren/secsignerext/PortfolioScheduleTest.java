/*
 * Runs scheduled tasks and the protocol builder against the server that LoginStepBaseTest.Server
 * starts, with the user olga created once for all tests. Without a licence, building a
 * ServerScheduleThread fails for each listed process name. The lifespan and delegation tests
 * instead call ScheduledTask.run directly with a schedule whose process is set. Tests that call
 * services directly reset the ServiceLocator's request scope and register the connection there,
 * and sometimes the RequestContext as well. They reset the scope again in finally so that later
 * tests see no leftover registrations. pageText inflates a PDF's content streams so the protocol
 * test can assert on the drawn labels.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sun.net.httpserver.HttpServer;

import welroren.bo.OrgSchedule;
import welroren.webhook.bo.WHook;
import welroren.webhook.bo.WHookDelivery;
import welroren.webhook.bo.WHookSub;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * A schedule names its task by the licence's process name; the task body deletes an
 * expired portfolio that has no current step and posts the subscribed webhook for it. The protocol
 * of an org without stored settings.
 */
@ExtendWith(LoginStepBaseTest.Server.class)
class PortfolioScheduleTest {

	@BeforeAll
	static void start() throws Exception {
		LoginStepBaseTest.createUser("olga", "pw", "Users");
	}

	/** The licensed process names the scheduler hands to task bodies; without a licence the scheduler refuses each by its name. */
	@Test
	void taskProcessesAreRefusedByTheLicence() throws Exception {
		for (String process : new String[] {"welroren.workflow.bl.WorkflPortfolioBL.markExpiredPortfolios",
				"welroren.workflow.bl.WorkflPortfolioBL.deleteExpiredSignaturePortalPortfolios",
				"welroren.secpki.bl.RemoteSigHstryBL.deleteRemoteSignatureHistory", "welroren.secpki.bl.EmailBL.signEmails",
				"welroren.secsignid.service.EmailKnowledgeService.analyzeStoredMails"}) {
			OrgSchedule schedule = new OrgSchedule();
			schedule.setOrgId(LoginStepBaseTest.org.getId());
			schedule.setName(process);
			schedule.setProcess(process);
			ServiceException refused = assertThrows(ServiceException.class,
					() -> new ServerScheduleThread(RequestContext.getCurrent(), schedule, new RetentionPolicy(1), "1", false));
			// Error code 15 is expected for every process name; the name is passed as the
			// assertion message so that a failure shows which one.
			assertEquals(15, refused.getErrorCode(), process);
		}
	}

	@Test
	void lifespanDeletionByProcessNamePostsTheWebhook() throws Exception {
		// The list is synchronized because the HTTP server's handler thread adds entries while the
		// test thread reads them.
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		// Port 0 lets the system pick a free port, which is read back below to build the hook URL.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/hook", exchange -> {
			// Each request is recorded as its header names followed by its body text, so the
			// assertions can search the JSON payload.
			received.add(exchange.getRequestHeaders().keySet() + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Status 204 with length -1 sends no response body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		receiver.start();
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long orgId = LoginStepBaseTest.org.getId();
			// the org keeps portfolios for one day
			WorkflowConf conf = new WorkflowConf();
			conf.setOrgId(orgId);
			conf.setMaxSizeMailAttach(1);
			new EntityTypeDao<WorkflowConf>(WorkflowConf::new).insert(conf, con);
			// The configuration is committed so that it is visible outside this connection.
			ctx.commit(con);
			// a portfolio not yet started: no current step
			long id = SignaturePortalJobTest.storePortfolio("Old offer", PortfolioState.PORTFOLIO_CREATED.getStateId(), "olga");
			// Backdates the change date by three days, past the one-day lifespan, and sets
			// portfolioState to 1, so the portfolio becomes a candidate for the expiry deletion.
			con.createStatement().executeUpdate("UPDATE WorkflPortfolio SET dateChanged = {fn TIMESTAMPADD(SQL_TSI_DAY, -3, CURRENT_TIMESTAMP)}, portfolioState = 1 WHERE WorkflPortfolioId = " + id);
			WHook hook = new WHook();
			hook.setOrgId(orgId);
			hook.setUrl("http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook");
			hook.setSecret("secret");
			hook.setEventType("portfolio.expired");
			hook.setActive(true);
			hook.setFailureCount(0);
			new WebhookDao(ctx, null).insert(hook, con);
			WHookSub subscription = new WHookSub();
			subscription.setWHookId(hook.getId());
			subscription.setWorkflPortfolioId(id);
			subscription.setActive(true);
			subscription.setSubscribedAt(new java.util.Date());
			new WebhookSubscriptionDao(ctx, null).insert(subscription, con);
			// The hook and subscription rows are committed before the task runs.
			ctx.commit(con);

			OrgSchedule schedule = new OrgSchedule();
			schedule.setOrgId(orgId);
			schedule.setProcess("welroren.workflow.bl.WorkflPortfolioBL.deleteExpiredSignaturePortalPortfolios");
			// Clears earlier request-scoped registrations and registers this connection for the
			// services resolved during the run.
			ServiceLocator.getInstance().resetRequestScope();
			ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
			new ScheduledTask(ctx, null).run(schedule, con);
			ctx.commit(con);

			// The portfolio is gone, exactly one webhook call arrived with the event name and the
			// portfolio id in its JSON, and one delivery record exists for the portfolio.
			assertNull(new WorkflowPortfolioService2(ctx, null).findById(id, con));
			assertEquals(1, received.size(), received.toString());
			assertTrue(received.get(0).contains("\"event\":\"portfolio.expired\""), received.get(0));
			assertTrue(received.get(0).contains("\"portfolioid\":" + id), received.get(0));
			WHookDelivery recorded = new WHookDelivery();
			recorded.setWorkflPortfolioId(id);
			assertEquals(1, new WebhookDeliveryDao(ctx, null).findByExample(recorded, con).size());
		} finally {
			// Reset in finally so that a failure does not leave this connection registered; the
			// receiver is stopped with no delay.
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
			receiver.stop(0);
		}
	}

	/** The body of the absence delegation is made and run in a schedule run, which registers no server session. */
	@Test
	void delegationBodyRunsInAScheduleRun() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			OrgSchedule schedule = new OrgSchedule();
			schedule.setOrgId(LoginStepBaseTest.org.getId());
			schedule.setProcess("welroren.secsignid.service.signatureportal.SignaturePortalPortfolioDelegationService.delegateForInactiveUsers");
			ServiceLocator.getInstance().resetRequestScope();
			ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
			// The test passes if the run completes without throwing; no result is asserted.
			new ScheduledTask(ctx, null).run(schedule, con);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** The text drawn on the pages of the PDF: the strings of its (deflated) content streams. */
	static String pageText(byte[] pdf) throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so binary stream data survives the trip
		// through String and the regex.
		String raw = new String(pdf, StandardCharsets.ISO_8859_1);
		StringBuilder text = new StringBuilder();
		// The non-greedy DOTALL match takes each stream body up to its nearest endstream, across
		// line breaks.
		java.util.regex.Matcher stream = java.util.regex.Pattern.compile("stream\r?\n(.*?)\r?\nendstream", java.util.regex.Pattern.DOTALL).matcher(raw);
		while (stream.find()) {
			java.util.zip.Inflater inflater = new java.util.zip.Inflater();
			inflater.setInput(stream.group(1).getBytes(StandardCharsets.ISO_8859_1));
			// At most 64 KiB of inflated output is read per stream, and anything longer is cut
			// off.
			byte[] out = new byte[65536];
			// inflate returns the number of bytes written, which bounds the String. A stream that
			// is not deflate data makes inflate throw DataFormatException, which propagates.
			String content = new String(out, 0, inflater.inflate(out), StandardCharsets.ISO_8859_1);
			// Collects the literal of each Tj text-showing operator, one per output line.
			java.util.regex.Matcher shown = java.util.regex.Pattern.compile("\\((.*?)\\) Tj").matcher(content);
			while (shown.find()) {
				text.append(shown.group(1)).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * The protocol of a started portfolio of an org that stores no workflow or protocol
	 * settings is made with the defaults, and its labels are the message texts.
	 */
	@Test
	void protocolOfAnOrgWithoutSettingsShowsItsTexts() throws Exception {
		long id = SignaturePortalJobTest.storePortfolio("Offer", PortfolioState.PORTFOLIO_STARTED.getStateId(), "olga");
		// Adds a mail-OTP signer to the portfolio; the step read below is looked up by portfolio
		// id.
		LoginFlowsTest.addMailOtpSigner(id, "protocolsecret");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			ServiceLocator.getInstance().resetRequestScope();
			ServiceLocator.getInstance().registerRequestScoped(RequestContext.class, ctx);
			ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
			WorkflowPortfolioService2 portfolios = new WorkflowPortfolioService2(ctx, null);
			WorkflPortfolio portfolio = portfolios.findById(id, con);
			// Makes the first step of the portfolio its current step.
			portfolio.setWorkflPfStepId(new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0).getId());
			portfolios.save(portfolio, con);
			// Records a created and then a started transition, so the workflow history has entries
			// to draw.
			new PortfolioStateTransitioner(ctx, null).transition(portfolio, PortfolioState.PORTFOLIO_CREATED.getStateId(), con);
			new PortfolioStateTransitioner(ctx, null).transition(portfolio, PortfolioState.PORTFOLIO_STARTED.getStateId(), con);
			ctx.commit(con);

			String text = pageText(WorkflowProtocolBuilder.createCompleteProtocol(portfolio, false, false, ctx, con).getContent());
			// The first drawn string is the workflow label with nothing after the colon.
			assertTrue(text.startsWith("Workflow : \n"), text);
			for (String label : new String[] {"Portfolio ID", "Transaction ID", "Created on", "Workflow history", "Signers"}) {
				assertTrue(text.contains(label + "\n"), label + " in " + text);
			}
			// Fails if a bracketed number such as [12] appears anywhere; the (?s) flag lets the
			// match span lines.
			assertTrue(!text.matches("(?s).*\\[\\d+\\].*"), text);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}
}

/*
 * Tests pieces of the signature portal on an embedded database that is opened once with settings
 * given as key/value pairs. One connection serves all tests. It is registered in a
 * `DependencyRegistry` together with the current `RequestContext`, so services built by `resolver`
 * work on that connection. The tests cover boolean template settings, portfolio filters, SMTP
 * gateway clients and diverted recipients read from the settings, signature history settings,
 * signer filter JSON, callback URLs and phone number parsing. The connection is closed after all
 * tests.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secpki.bo.SmtpSignClients;
import welroren.workflow.bo.WorkflPortfolio;

/** Signature portal pieces on the embedded database: template settings, portfolio filters, gateway clients. */
class WorkflowPortalTest {

	@TempDir
	static Path dir;
	static Connection con;
	static DependencyResolver resolver;

	@BeforeAll
	static void open() throws Exception {
		con = PersistenceTest.database(dir, "smtpSignClient.0", "10.0.0.5", "smtpSignClient.1", "10.0.0.6", "smtpSignClient.3", "10.0.0.8",
				"divertToOriginalAddress.0", "boss@example.org", "divertToAddresses.0", "office@example.org", "divertToOriginalAddress.1", "ceo@example.org", "defaultSignConName", "all", "pdfEsigPermitted", "true").openConnection();
		DependencyRegistry registry = new DependencyRegistry();
		registry.registerInstance(Connection.class, con);
		registry.registerInstance(RequestContext.class, RequestContext.getCurrent());
		// Services resolved through "test" get the shared connection and request context injected
		// from the registry.
		resolver = new DependencyResolver("test", List.of(registry));
	}

	@AfterAll
	static void close() {
		RequestContext.getCurrent().closeConnection(con);
	}

	/** A template setting reads its default until one is stored, then the stored value. */
	@Test
	void templateSettingStoredAndRead() throws Exception {
		WflTmplSettingService service = (WflTmplSettingService) resolver.resolve(WflTmplSettingService.class);
		WflTmplSettingService.BooleanSetting bypass = WflTmplSettingService.BooleanSetting.use_template_bypass_workflow_editor;
		// With nothing stored for organisation 5, the setting reads its default, false.
		assertEquals(false, service.getBooleanSetting(bypass, 5L));

		service.updateSetting(WflTmplSettingService.createBooleanUpdate(bypass, true), 5L);
		assertEquals(true, service.getBooleanSetting(bypass, 5L));
		// Storing for organisation 5 leaves organisation 6 on the default.
		assertEquals(false, service.getBooleanSetting(bypass, 6L));
		service.updateSetting(WflTmplSettingService.createBooleanUpdate(bypass, false), 5L);
		assertEquals(false, service.getBooleanSetting(bypass, 5L));

		List<TemplateSettingTO> all = service.getAllSettings(6L);
		// Organisation 6 lists exactly one setting, with the label shown.
		assertEquals(1, all.size());
		assertEquals("80001123", all.get(0).getLabel());

		KeyValueTO wrongType = new KeyValueTO();
		wrongType.setName("numeric");
		wrongType.setDescription("x");
		wrongType.setValue("not a number");
		// A value that is not a number is refused with `WorkflowException` before anything is
		// stored.
		assertThrows(WorkflowException.class, () -> service.updateSetting(wrongType, 5L));
	}

	/** The portfolio list filters by name and by the date range of closed portfolios. */
	@Test
	void portfolioListFilters() throws Exception {
		AbstractDao<WorkflPortfolio> dao = new EntityTypeDao<>(WorkflPortfolio::new);
		// Three portfolios are stored under organisation 9, two of them finished, with today as
		// their change date.
		dao.insert(portfolio("Contract A", PortfolioState.PORTFOLIO_FINISHED), con);
		dao.insert(portfolio("Contract B", PortfolioState.PORTFOLIO_PENDING), con);
		dao.insert(portfolio("Offer C", PortfolioState.PORTFOLIO_FINISHED), con);

		WorkflowFilterBuilder builder = new WorkflowFilterBuilder();
		// The name filter selects both "Contract" portfolios and not "Offer C", whatever their
		// state.
		assertEquals(Set.of("Contract A", "Contract B"), names(dao, builder, Map.of("WorkflowName", "Contract")));
		// "from|to" gives a range: "2000-01-01|" selects the finished portfolios changed after
		// that date, and the pending one is left out.
		assertEquals(Set.of("Contract A", "Offer C"), names(dao, builder, Map.of("DateEnd", "2000-01-01|")));
		// An upper bound of 2000-01-01 lies before every change date, so nothing matches.
		assertEquals(Set.of(), names(dao, builder, Map.of("DateEnd", "|2000-01-01")));
		// A date filter without the "|" separator is refused.
		assertThrows(WorkflowException.class, () -> names(dao, builder, Map.of("DateStart", "2000-01-01")));
	}

	private static WorkflPortfolio portfolio(String name, PortfolioState state) {
		WorkflPortfolio pf = new WorkflPortfolio();
		pf.setOrgId(9L);
		pf.setName(name);
		pf.setTransactionId("t-" + name);
		pf.setPortfolioState(state.getStateId());
		pf.setDateChanged(new java.util.Date());
		return pf;
	}

	private static Set<String> names(AbstractDao<WorkflPortfolio> dao, WorkflowFilterBuilder builder, Map<String, String> values)
			throws Exception {
		// The example carries organisation 9, so only this test's portfolios can match.
		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setOrgId(9L);
		// `extractFilters` turns the request values into filters, and `addFilters` applies them to
		// the example that `findByExample` queries with.
		builder.addFilters(builder.extractFilters(values, null), pattern);
		return dao.findByExample(pattern, con).stream().map(WorkflPortfolio::getName).collect(Collectors.toSet());
	}

	/** The SMTP signing gateway's clients, diverted recipients and default sign condition come from the settings. */
	@Test
	void smtpSigningGatewaySettings() throws Exception {
		SmtpSignClientsBL clients = new SmtpSignClientsBL(RequestContext.getCurrent(), null);
		List<SmtpSignClients> fromSettings = clients.readFromProperties();
		assertEquals(List.of("10.0.0.5", "10.0.0.6"), fromSettings.stream().map(SmtpSignClients::getClientAddress).collect(Collectors.toList()));
		// The clients read from the settings replace those of configuration 3, and exactly two are
		// stored.
		clients.replaceAll(fromSettings, 3L, con);
		assertEquals(2, clients.findByConfigId(3L, con).size());

		List<welroren.secpki.bo.SmtpSignDivertTo> diverts = new SmtpSignDivertToBL(RequestContext.getCurrent(), null).readFromProperties();
		assertEquals(1, diverts.size());
		assertEquals("office@example.org", diverts.get(0).getDivertAddresses());

		EmailSignConService conditions = (EmailSignConService) resolver.resolve(EmailSignConService.class);
		assertEquals("4", conditions.getDefaultCondition(4L).getSignFlags());
	}

	/** An organisation without history settings gets the defaults; without a licence no deletion runs. */
	@Test
	void signatureHistorySettings() throws Exception {
		SignatureHistoryService service = (SignatureHistoryService) resolver.resolve(SignatureHistoryService.class);
		welroren.secpki.bo.RemSigHstryConf conf = service.getSignatureHistoryConfig(12L);
		assertEquals(Boolean.TRUE, conf.isEnabled());
		// The included fields are given as "smscount,extra,id".
		conf.setIncludedFields("smscount,extra,id");
		List<String> visible = service.getVisibleFields(conf);
		// The included fields come first in their given order, then "username"; "id" is moved to
		// the end.
		assertEquals(List.of("smscount", "extra", "username"), visible.subList(0, 3));
		assertEquals("id", visible.get(visible.size() - 1));
		// Without a licence, deletion of history entries is off.
		assertEquals(false, service.isDeletionEnabled());
	}

	/** Signers saved as filters come back as list options; remote signature callbacks carry the outcome. */
	@Test
	void signerOptionsAndCallbacks() {
		SignerFilterData signer = SignerFilterData.fromJson("{\"userId\":\"17\",\"fullName\":\"Ann Lee\",\"email\":\"ann@example.org\"}").get();
		// The list option uses the user id as value and "full name / email" as label.
		assertEquals(Map.of("value", "17", "label", "Ann Lee / ann@example.org"), signer.toDisplayRecipient().toMap());
		// JSON that cannot be parsed gives an empty `Optional` instead of an exception.
		assertTrue(SignerFilterData.fromJson("{broken").isEmpty());

		SignatureCallbacks callbacks = SignatureCallbacks.ofWithProcessErrors("https://portal.example/sign?pid=4");
		// The URL already has a query, so the error marker is appended with "&".
		assertEquals("https://portal.example/sign?pid=4&SigProcessError", callbacks.getErrorUrl());
		assertEquals(IdentEventCode.SigProcessCancel, IdentEventCode.fromValue("SigProcessCancel"));
		// An unknown code gives null, not an exception.
		assertEquals(null, IdentEventCode.fromValue("nothing"));
	}

	/** Signer phone numbers are read in international form or as national number with country code. */
	@Test
	void signerPhoneNumbers() {
		// The keys are tried in order; "mobilephonenr" is missing, so "phonenumber" is used. The
		// "00" prefix becomes "+", and spaces, brackets and dashes are dropped.
		PhoneNumber number = PhoneNumberParser.parse(Map.of("phonenumber", "0049 (170) 123-4567"), List.of("mobilephonenr", "phonenumber"));
		assertEquals("+491701234567", number.getNumber());
		assertEquals(49, number.getCountryCode());
		// The leading national "0" is dropped and the given country code is put in front:
		// "019876543" with "+43" gives "+4319876543".
		assertEquals("+4319876543", PhoneNumberParser.parse("019876543", "+43").getNumber());
		assertEquals(1, PhoneNumberParser.parse("+1 212 555 0100").getCountryCode());
		// A national number with no country code cannot be read and gives null.
		assertEquals(null, PhoneNumberParser.parse("01701234567"));
		// "+49" and "0049" with different spacing count as the same number.
		assertTrue(PhoneNumberParser.isSamePhoneNumber("+49 170 1234567", "00491701234567"));
	}
}

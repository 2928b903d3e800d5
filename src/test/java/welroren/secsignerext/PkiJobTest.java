package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.Org;
import welroren.ca.certmanage.bo.CertProfDomain;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExpiryWrn;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCACerts;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

/** Soft sign units the program issues, their lists, downloads, OCSP status over HTTP and CRL; certificate profile settings; the server's card readers; the pages of the certificate service managers and registration authorities. */
class PkiJobTest {

	@TempDir
	static Path dir;
	static int port;
	static int idPort;
	static Org org;
	/** The SMTP server of the settings, answered by the test that awaits a mail. */
	static ServerSocket smtp;

	@BeforeAll
	static void start() throws Exception {
		port = ServerMainTest.freePort();
		idPort = ServerMainTest.freePort();
		smtp = new ServerSocket(0);
		// the stand-in card with PIN 12345 and PUK 87654321; typed on its PIN pad: the old and new PIN, then the PUK
		ServerMainTest.start(dir, port, idPort, "mailServer", "127.0.0.1:" + smtp.getLocalPort(), "mailSender", "server@example.org",
				"organization", "PKI Org", "masterPassword", "master secret", "simulatedCard", "12345,87654321,12345,54321,87654321");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			org = new Org();
			org.setName("PKI Org");
			org.setShortName("pki");
			ctx.storeOrg(org, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** A self-signed CA certificate of the key pair, as PKCS#12 file with the password "ca pw". */
	static byte[] caPkcs12(KeyPair ca) throws Exception {
		X500Name name = new X500Name("CN=PKI Test CA,O=PKI Org,C=DE");
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(77), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L * 400), name, ca.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
		Certificate2 cert = new Certificate2(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded());
		return new CertRequestData(ca.getPrivate(), cert).toPkcs12("ca", "ca pw");
	}

	/**
	 * A soft sign unit of the org with a new RSA key under a self-signed certificate, stored with a
	 * certificate profile of its own; the connection's request scope must be registered.
	 */
	static SoftSignUnit storeSoftSignUnit(Long orgId, String label, Connection con) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		CertProfile profile = new CertProfile();
		profile.setOrgId(orgId);
		profile.setName(label);
		new CertProfileFactory(RequestContext.getCurrent(), null).insert(profile, con);
		return new SoftkeyService().createSoftSignUnit(profile.getId(), orgId, caPkcs12(gen.generateKeyPair()), null, "ca pw", label, null, orgId, null, false,
				null, 1, null, null, null, null, null, null, null, null, null, null, con).getFirst();
	}

	/** Asks the server's OCSP responder over HTTP about the certificate issued by the CA; returns the verified answer. */
	static BasicOCSPResp askOcsp(X509CertificateHolder ca, BigInteger serial, KeyPair caKey) throws Exception {
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), ca, serial);
		byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ocsp").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/ocsp-request");
		c.getOutputStream().write(request);
		assertEquals(200, c.getResponseCode());
		OCSPResp resp = new OCSPResp(c.getInputStream().readAllBytes());
		assertEquals(OCSPResp.SUCCESSFUL, resp.getStatus());
		BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
		assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).build(caKey.getPublic())));
		return basic;
	}

	/**
	 * The answer to a request over HTTP on the session of the user's login cookie, which this JVM
	 * grants the permission keys (a group has them only with the licence).
	 */
	static HttpURLConnection send(String method, String path, String contentType, byte[] body, String user, String cookie, String... permissions)
			throws Exception {
		for (BaseSession session : RequestContext.getCurrent().getSessionStore().getSessionsOfOrg(org.getId())) {
			if (user.equals(session.getUserName())) {
				session.setPermissions(Set.of(permissions));
			}
		}
		HttpURLConnection c = LoginStepBaseTest.get(idPort, path, contentType == null ? "text/html" : "application/json", cookie);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		return c;
	}

	/** A form or JSON body, as a browser sends it. */
	static byte[] form(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The org's CA is a soft sign unit from its PKCS#12 file (key password kept under the
	 * master password) and signs OCSP responses and CRLs; a unit it issues is answered "good" by
	 * the OCSP responder over HTTP, "revoked" once revoked, and the CRL it signs verifies.
	 */
	@Test
	void issuedUnitIsGoodOverOcspAndCrlVerifies() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair caKey = gen.generateKeyPair();
		byte[] caP12 = caPkcs12(caKey);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator.getInstance().resetRequestScope();
		ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
		try {
			Long orgId = org.getId();
			SoftkeyService softkeys = new SoftkeyService();
			CertProfile profile = new CertProfile();
			profile.setOrgId(orgId);
			profile.setName("Users");
			profile.setRsaKeyBits(2048L);
			profile.setRevocByAdminAllowed(1L);
			new CertProfileFactory(ctx, null).insert(profile, con);

			SoftSignUnit ca = softkeys.createSoftSignUnit(profile.getId(), orgId, caP12, null, "ca pw", "CA", null, orgId, null, false, null, 1,
					null, null, null, null, null, null, null, null, null, null, con).getFirst();
			assertEquals(Boolean.TRUE, ca.isEncrypted());
			assertNotEquals("ca pw", ca.getKeyPassword());
			new ActiveSignUnitDao(ctx, null).setActiveUnits(null, ca.getId(), ca.getId(), ca.getId(), null, null, orgId, con);
			X509CertificateHolder caCert = new X509CertificateHolder(ca.getCertificate());
			TrustedCACerts trusted = new TrustedCACerts();
			trusted.setCertificate(ca.getCertificate());
			new EntityTypeDao<TrustedCACerts>(TrustedCACerts::new).insert(trusted, con);

			CertificateResult issued = softkeys.createCertificate(profile.getId(), null, null, false, "Alice Example", "Alice", "Example", null, "PKI Org",
					null, "alice@example.org", "DE", null, null, null, null, null, null, null, null, null, null, null, "alice pw", null, null, false,
					orgId, con);
			SoftSignUnit alice = softkeys.createSoftSignUnit(profile.getId(), orgId, issued.getPkcs12(), null, issued.getPassword(), null, null, orgId,
					null, false, Boolean.FALSE, 1, null, null, null, null, "alice@example.org", null, null, null, null, null, con).getFirst();
			ctx.commit(con);
			BigInteger serial = new X509CertificateHolder(issued.getCertificate()).getSerialNumber();
			assertEquals(serial.toString(10), alice.getSerialNumber());

			BasicOCSPResp good = askOcsp(caCert, serial, caKey);
			assertNull(good.getResponses()[0].getCertStatus());
			assertEquals(serial, good.getResponses()[0].getCertID().getSerialNumber());

			// an unknown serial of the same CA
			assertTrue(askOcsp(caCert, BigInteger.valueOf(4711), caKey).getResponses()[0].getCertStatus()
					instanceof org.bouncycastle.cert.ocsp.UnknownStatus);

			// revoked as the soft sign unit resource does it: inactive, with reason and status date
			SoftSignUnitDao units = new SoftSignUnitDao(ctx, null);
			SoftSignUnit revoked = units.findById(alice.getId(), con);
			revoked.setActive(false);
			revoked.setRevocReasonTypeId(1L);
			Date revokedAt = new Date(System.currentTimeMillis() / 1000 * 1000);
			revoked.setStatusChangeDate(revokedAt);
			units.updateUnit(revoked, con);
			ctx.commit(con);
			Object status = askOcsp(caCert, serial, caKey).getResponses()[0].getCertStatus();
			assertEquals(revokedAt, ((org.bouncycastle.cert.ocsp.RevokedStatus) status).getRevocationTime());
			assertEquals(1, ((org.bouncycastle.cert.ocsp.RevokedStatus) status).getRevocationReason());

			units.generateCrl(orgId, con);
			units.generateCrl(orgId, con);
			ctx.commit(con);
			List<CRLHistory> crls = new CrlHistoryDao(ctx, null).findByExample(new CRLHistory(), con);
			assertEquals(2, crls.size());
			for (CRLHistory row : crls) {
				X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(row.getCrl()));
				crl.verify(caKey.getPublic(), new org.bouncycastle.jce.provider.BouncyCastleProvider());
				assertEquals(revokedAt, crl.getRevokedCertificate(serial).getRevocationDate());
				assertEquals(java.security.cert.CRLReason.KEY_COMPROMISE, crl.getRevokedCertificate(serial).getRevocationReason());
			}
			assertEquals(List.of(1L, 2L), crls.stream().map(CRLHistory::getCrlNumber).sorted().toList());

			// the CA is behind the facade's licence check when the CSM would revoke
			CertServiceMgrFacade facade = ServiceLocator.getInstance().resolve(CertServiceMgrFacade.class);
			WorkflowException refused = assertThrows(WorkflowException.class,
					() -> facade.revokeCertificate(orgId, new Certificate2(issued.getCertificate()), 1, profile));
			assertTrue(refused.getMessage().contains("license"), refused.getMessage());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/**
	 * A profile's settings written under the profile resource's names are read back by the
	 * soft key code; a user's own list shows each unit under its id and label; the list query of
	 * the units with their owners' profiles finds them; the download mail names the page of its
	 * code, which links the code's download; under a delete-on-download profile it hands a browser
	 * the key file once, then refuses.
	 */
	@Test
	void ownUnitsAreListedAndDeleteOnDownloadHandsOutTheKeyOnce() throws Exception {
		LoginStepBaseTest.idPort = idPort;
		LoginStepBaseTest.org = org;
		LoginStepBaseTest.createUser("dora", "pw", "Key holders");
		// without the licence no pattern ships into an org: the test gives it the shipped download mail
		LoginFlowsTest.ship(EMailPatternKind.SOFTKEY_DOWNLOAD_LINK);
		byte[] p12 = caPkcs12(KeyPairGenerator.getInstance("RSA").generateKeyPair());
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator.getInstance().resetRequestScope();
		ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
		List<Long> ids = new ArrayList<>();
		CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> {
			try {
				String sent = EmailDeliveryTest.receive(smtp);
				return new String(Base64.getDecoder().decode(sent.substring(sent.indexOf("\n\n") + 2).replace("\n", "")), StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			Long orgId = org.getId();
			Long dora = new SecSignIdLookup(ctx, null).findByName("dora", orgId, con).getUserIdId();
			CertProfile written = new CertProfile();
			written.setOrgId(orgId);
			written.setName("Download once");
			written.setActive(true);
			written.setRsaKeyBits(3072L);
			written.setAllowForSoftkeys(true);
			written.setAllowPrivKeyDownld(true);
			written.setDelPrivKeyOnDownld(true);
			written.setSignModeId(2L);
			written.setCsrUploadSel(3L);
			new CertProfileFactory(ctx, null).insert(written, con);
			CertProfile profile = ServiceLocator.getInstance().getCertProfileService().getCertProfile(written.getId(), orgId);
			assertEquals(3072L, profile.getRsaKeyLength());
			assertEquals(Boolean.TRUE, profile.isSoftkeyAllowed());
			assertEquals(Boolean.TRUE, profile.isPrivKeyDownloadAllowed());
			assertEquals(Boolean.TRUE, profile.isDeletePrivKeyOnDownload());
			assertEquals(2, profile.getSignMode());
			assertEquals(3L, profile.getCsrMode());

			SoftkeyService softkeys = new SoftkeyService();
			for (String label : List.of("Key A", "Key B", "Key C")) {
				ids.add(softkeys.createSoftSignUnit(profile.getId(), orgId, p12, null, "ca pw", label, null, orgId, dora, false, null, 1,
						null, null, null, null, null, null, null, null, null, null, con).getFirst().getUnitId());
			}
			IdProfile confirmed = new IdProfile();
			confirmed.setEmailAddressVerifd(true);
			IdProfile ofDora = new IdProfile();
			ofDora.setUserIdId(dora);
			new IdProfileUpdater(ctx, null).update(confirmed, ofDora, con);
			new SoftSignUnitDao(ctx, null).sendDownloadLink(ids.get(0), ctx, orgId, con);
			ctx.commit(con);

			SoftSignUnitService2 service = ServiceLocator.getInstance().getSoftSignUnitService2();
			List<Long> listed = service.listSoftSignUnits(service.buildSoftSignUnitListPattern(null, true, false, false, null,
					new HashMap<>(), dora, orgId), orgId).stream().map(u -> u.getUnitId()).toList();
			assertEquals(List.of(ids.get(2), ids.get(1), ids.get(0)), listed);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}

		HttpURLConnection own = LoginStepBaseTest.get(idPort, "/rest/v1/SoftSignUnit/SecSignId/dora", "application/json",
				LoginStepBaseTest.login("dora", "pw"));
		String answer = DirectoryJobTest.body(own);
		assertEquals(200, own.getResponseCode(), answer);
		for (Long id : ids) {
			assertTrue(answer.contains("\"" + id + "\":{"), answer);
		}
		assertTrue(answer.contains("\"unitname\":\"Key B\""), answer);

		String text = mail.get(10, TimeUnit.SECONDS);
		Matcher address = Pattern.compile("<a href=\"http://[^/\"]+(/rest/v1/SoftSignUnit\\?softkeyDownloadAuthCode=([^\"]+))\">").matcher(text);
		assertTrue(address.find() && !text.contains("ID_SERVER_"), text);
		String page = DirectoryJobTest.body(LoginStepBaseTest.get(idPort, address.group(1), "text/html", null));
		String download = "/rest/v1/SoftSignUnit/" + ids.get(0) + "/softkeyandpinletter?softkeyDownloadAuthCode=" + address.group(2);
		assertTrue(page.contains("href=\"" + download + "\"") && !page.contains("/softkey\""), page);
		HttpURLConnection first = LoginStepBaseTest.get(idPort, download, "text/html", null);
		assertEquals("attachment; filename=\"Key A.p12\"", first.getHeaderField("Content-Disposition"));
		KeyStore key = KeyStore.getInstance("PKCS12");
		key.load(first.getInputStream(), "ca pw".toCharArray());
		assertTrue(key.isKeyEntry("ca"));
		HttpURLConnection again = LoginStepBaseTest.get(idPort, download, "text/html", null);
		assertEquals(403, again.getResponseCode(), DirectoryJobTest.body(again));
	}

	/**
	 * Past the licensed permissions, granted in the test JVM: the certificate profile list
	 * links the profile to its details, whose expiry warning and DNS domain lists show its one entry
	 * each; the soft key list filtered by the profile shows its one unit, linked to the unit's details.
	 */
	@Test
	void profileAndSoftKeyListsShowTheirRows() throws Exception {
		LoginStepBaseTest.idPort = idPort;
		LoginStepBaseTest.org = org;
		LoginStepBaseTest.createUser("pete", "pw", "Profile admins");
		byte[] p12 = caPkcs12(KeyPairGenerator.getInstance("RSA").generateKeyPair());
		String v1 = "welroren.secsignid.rest.v1.";
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator.getInstance().resetRequestScope();
		ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
		try {
			Long orgId = org.getId();
			SecSignID pete = new SecSignIdLookup(ctx, null).findByName("pete", orgId, con);
			CertProfile profile = new CertProfile();
			profile.setOrgId(orgId);
			profile.setName("Listed profile");
			profile.setActive(true);
			profile.setRsaKeyBits(2048L);
			profile.setAllowForSoftkeys(true);
			new CertProfileFactory(ctx, null).insert(profile, con);
			CrtProfExpiryWrn warning = new CrtProfExpiryWrn();
			warning.setCertProfileId(profile.getId());
			warning.setWarnTime(30L * 1440L);
			warning.setWarnRegistAuth(true);
			warning.setWarnCertHolder(false);
			new CrtProfExpiryWrnDao(ctx, null).insert(warning, con);
			CertProfDomain domain = new CertProfDomain();
			domain.setCertProfileId(profile.getId());
			domain.setDnsDomain("listed.example.org");
			new CertProfDomainFactory(ctx, null).insert(domain, con);
			Long unitId = new SoftkeyService().createSoftSignUnit(profile.getId(), orgId, p12, null, "ca pw", "Listed key", null, orgId, pete.getUserIdId(),
					false, null, 1, null, null, null, null, null, null, null, null, null, null, con).getFirst().getUnitId();
			ctx.commit(con);

			CertProfileRestResource list = LoginStepBaseTest.browserRequest(CertProfileRestResource::new, "/rest/v1/CertProfile", null, pete,
					v1 + "CertProfile.getCertProfileList");
			list.doGet(ctx, con);
			String html = list.render().toString();
			assertTrue(html.contains("<tr><td><a href=\"/rest/v1/CertProfile/" + profile.getId() + "\">" + profile.getId() + "</a></td><td>Listed profile</td><td></td><td></td><td>true</td>"), html);
			CertProfileRestResource details = LoginStepBaseTest.browserRequest(CertProfileRestResource::new, "/rest/v1/CertProfile/" + profile.getId(), null,
					pete, v1 + "CertProfile.getCertProfileDetails");
			details.doGet(ctx, con);
			html = details.render().toString();
			assertTrue(html.contains("<h2>Certificate profile Listed profile</h2>") && html.contains("<td>RSA 2048 ")
					&& html.contains("<tr><td>For soft keys</td><td>true</td></tr>") && html.contains("<tr><td>30</td><td>true</td><td>false</td></tr>")
					&& html.contains("<tr><td>listed.example.org</td></tr>"), html);
			SoftSignUnitResource units = LoginStepBaseTest.browserRequest(SoftSignUnitResource::new, "/rest/v1/SoftSignUnit?cert_profile_filter=" + profile.getId(),
					null, pete, v1 + "SoftSignUnit.getSoftSignUnitList", v1 + "SoftSignUnit.getCompleteSoftSignUnitList");
			units.doGet(ctx, con);
			html = units.render().toString();
			assertEquals(1, html.split("<tr><td>", -1).length - 1, html);
			assertTrue(html.contains("<a href=\"/rest/v1/SoftSignUnit/" + unitId + "\">"), html);
			// the org's list and the holder's own list show the unit's name, holder and activation date
			String row = "<td>Listed key</td><td>PKI Test CA</td><td></td><td>" + new SoftSignUnitDao(ctx, null).findById(unitId, con).getCertValidNotAfter()
					+ "</td><td>" + new SoftSignUnitDao(ctx, null).findById(unitId, con).getActivationDate() + "</td><td>true</td></tr>";
			assertTrue(html.contains(row), html);
			SoftSignUnitResource own = LoginStepBaseTest.browserRequest(SoftSignUnitResource::new, "/rest/v1/SoftSignUnit/SecSignId/pete", null, pete);
			own.doGet(ctx, con);
			html = own.render().toString();
			assertTrue(html.contains(row) && !html.contains("<td>%"), html);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/**
	 * Past the licensed permissions: a unit's link opens its details page with its certificate;
	 * its key password is the initial one until a new one is set, which then opens its key.
	 */
	@Test
	void unitDetailsTellWhetherTheKeyPasswordIsTheInitialOne() throws Exception {
		LoginStepBaseTest.idPort = idPort;
		LoginStepBaseTest.org = org;
		LoginStepBaseTest.createUser("kai", "pw", "Key owners");
		String v1 = "welroren.secsignid.rest.v1.";
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator.getInstance().resetRequestScope();
		ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
		Long unitId;
		try {
			SecSignID kai = new SecSignIdLookup(ctx, null).findByName("kai", org.getId(), con);
			CertProfile profile = new CertProfile();
			profile.setOrgId(org.getId());
			profile.setName("Details profile");
			profile.setRsaKeyBits(2048L);
			new CertProfileFactory(ctx, null).insert(profile, con);
			unitId = new SoftkeyService().createSoftSignUnit(profile.getId(), org.getId(), caPkcs12(KeyPairGenerator.getInstance("RSA").generateKeyPair()),
					null, "ca pw", "Kai key", null, org.getId(), kai.getUserIdId(), false, null, 1, null, null, null, null, null, null, null, null, null, null, con)
					.getFirst().getUnitId();
			ctx.commit(con);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}

		String cookie = LoginStepBaseTest.login("kai", "pw");
		ctx.getSessionStore().getSession(cookie.substring(cookie.indexOf('=') + 1), org.getId())
				.setPermissions(Set.of(v1 + "SoftSignUnit.getSoftSignUnitDetails", v1 + "SoftSignUnit.updateSoftSignUnit"));
		HttpURLConnection details = LoginStepBaseTest.get(idPort, "/rest/v1/SoftSignUnit/" + unitId, "text/html", cookie);
		String page = DirectoryJobTest.body(details);
		assertEquals(200, details.getResponseCode(), page);
		assertTrue(page.contains("<h2>Soft key Kai key</h2>") && page.contains("the initial one</td><td>true</td>")
				&& page.contains("-----BEGIN CERTIFICATE-----") && page.contains("<h3>History</h3>"), page);

		HttpURLConnection pin = LoginStepBaseTest.post("/rest/v1/SoftSignUnit/" + unitId, "update=pin&pin=kai+pin", cookie);
		assertEquals(200, pin.getResponseCode(), DirectoryJobTest.body(pin));
		details = LoginStepBaseTest.get(idPort, "/rest/v1/SoftSignUnit/" + unitId, "text/html", cookie);
		page = DirectoryJobTest.body(details);
		assertTrue(page.contains("the initial one</td><td>false</td>"), page);
		con = ctx.openConnection();
		try {
			SoftSignUnit unit = new SoftSignUnitDao(ctx, null).findById(unitId, con);
			assertEquals("kai pin", SignUnitLoader.openKeyPassword(unit));
			assertNotNull(new SignUnitLoader().loadSoftKey(unit));
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** Without a session the unit list answers with its refusal. */
	@Test
	void listWithoutSessionIsRefused() throws Exception {
		HttpURLConnection list = LoginStepBaseTest.get(idPort, "/rest/v1/SoftSignUnit", "application/json", null);
		String answer = DirectoryJobTest.body(list);
		assertEquals(403, list.getResponseCode(), answer);
		assertTrue(answer.contains("not allowed to get list of soft sign units"), answer);
	}

	/** Without a session a unit's details, exports, the report, the active units, a user's own list, an update and a delete answer with their refusals. */
	@Test
	void unitRequestsWithoutSessionAreRefused() throws Exception {
		for (String request : new String[] { "GET /1", "GET /1,2", "GET /1/softkeyzip", "GET /report", "GET /ActiveSignUnits",
				"GET /SecSignId/dora", "POST /1", "DELETE /1" }) {
			String[] parts = request.split(" ");
			HttpURLConnection c = LoginStepBaseTest.get(idPort, "/rest/v1/SoftSignUnit" + parts[1], "application/json", null);
			c.setRequestMethod(parts[0]);
			if (parts[0].equals("POST")) {
				c.setDoOutput(true);
				c.getOutputStream().write("update=status".getBytes());
			}
			String answer = DirectoryJobTest.body(c);
			assertEquals(403, c.getResponseCode(), request + ": " + answer);
			assertTrue(answer.contains("is not allowed"), request + ": " + answer);
		}
	}

	/**
	 * A profile's subject settings written under the profile resource's names (value and
	 * selection 3, mandatory) are read back by the subject rules: each mandatory attribute is found
	 * and the profile's value wins over the caller's; the resolved title is read as such.
	 */
	@Test
	void subjectSettingsOfAStoredProfileDecideTheSubject() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator.getInstance().resetRequestScope();
		ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
		try {
			CertProfile written = new CertProfile();
			written.setOrgId(org.getId());
			written.setName("Fixed subject");
			written.setRsaKeyBits(2048L);
			written.setGivenNameVal("Eve");
			written.setGivenNameSel(3L);
			written.setSurNameVal("Example");
			written.setSurNameSel(3L);
			written.setTitleVal("Dr.");
			written.setTitleSel(3L);
			written.setCountryNameVal("DE");
			written.setCountryNameSel(3L);
			written.setStateOrProvinceVal("Hessen");
			written.setStateOrProvinceSel(3L);
			written.setLocalityNameVal("Frankfurt");
			written.setLocalitySel(3L);
			written.setStreetAddress("Main Street 1");
			written.setStreetAddressSel(3L);
			written.setPostalCodeVal("60311");
			written.setPostalCodeSel(3L);
			written.setOrgNameVal("PKI Org");
			written.setOrgNameSel(3L);
			written.setOrgUnitNameVal("Signing");
			written.setOrgUnitNameSel(3L);
			written.setSanRfc822NameVal("eve@example.org");
			written.setSanRfc822NameSel(3L);
			written.setUsrPrincipleNameVal("eve@pki.example.org");
			written.setUsrPrincipleNameSel(3L);
			new CertProfileFactory(ctx, null).insert(written, con);
			CertProfile profile = ServiceLocator.getInstance().getCertProfileService().getCertProfile(written.getId(), org.getId());
			CertSubjectParams subject = new CertSubjectParams(profile, "Caller", null, null, null, null, null, null, null, null, null, null, null);
			assertEquals("Eve", subject.getGivenName());
			assertEquals("Example", subject.getSurname());
			assertEquals("Dr.", subject.getTitle());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** The resource for the request (a form) of a dashboard session of the user of the PKI org, with the permissions granted. */
	static <T extends BaseRequestHandler> T resource(Supplier<T> type, String requestLine, String form, String user, String... permissions) throws Exception {
		return request(type, requestLine + " HTTP/1.1\r\nHost: localhost\r\n", form, user, permissions);
	}

	/** As {@link #resource}, with the request's head (its request line and headers) as given. */
	static <T extends BaseRequestHandler> T request(Supplier<T> type, String head, String form, String user, String... permissions) throws Exception {
		String request = head + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form;
		ByteArrayInputStream in = new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1));
		HttpRequest3 http = new HttpRequest3(in);
		http.readBody(in);
		T resource = BaseRequestHandler.create(type, new HttpExchange(null, http, new EntityKind(http.getPath(), null), null));
		resource.session = new ExternalUserSession("k3", user, null, null, org.getId());
		resource.session.markAuthenticated();
		resource.session.setPermissions(Set.of(permissions));
		return resource;
	}

	/**
	 * Past the licensed permissions: under a profile made from the profile page's form as a
	 * browser sends it (no unchecked box; its password send mode and its certificate user's type under
	 * the page's names) a soft sign unit is created with a key made here, and the certificate's user
	 * gets a SecSign ID as the profile says; a browser's form gets the key file as its answer.
	 */
	@Test
	void unitWithAKeyMadeHereUnderAProfileOfThePage() throws Exception {
		LoginStepBaseTest.idPort = idPort;
		LoginStepBaseTest.org = org;
		LoginStepBaseTest.createUser("rita", "pw", "Registration");
		String v1 = "welroren.secsignid.rest.v1.";
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator.getInstance().resetRequestScope();
		ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
		try {
			CertProfileRestResource list = resource(CertProfileRestResource::new, "GET /rest/v1/CertProfile", "", "rita", v1 + "CertProfile.getCertProfileList");
			list.doGet(ctx, con);
			String form = browserForm(list.render().toString(), Map.of("profilename", "Staff", "rsakeybits", "2048", "csruploadsel", "2", "signmodeid", "1",
					"passwordsendmodeid", "1", "crtprfcrtusrtypeid", "2"), Set.of("allowforsoftkeys"));
			CertProfileRestResource page = resource(CertProfileRestResource::new, "PUT /rest/v1/CertProfile", form, "rita", v1 + "CertProfile.createCertProfile");
			page.doPut(ctx, con);
			assertEquals(List.of(true, false, false), Arrays.asList(page.responseData.get("allowforsoftkeys"), page.responseData.get("genrandompwd"),
					page.responseData.get("sendprkeydwnldlink")), page.responseData.toString());
			Long profileId = (Long) page.responseData.get("id");
			SoftSignUnit ca = new SoftkeyService().createSoftSignUnit(profileId, org.getId(), caPkcs12(KeyPairGenerator.getInstance("RSA").generateKeyPair()), null,
					"ca pw", "CA", null, org.getId(), null, false, null, 1, null, null, null, null, null, null, null, null, null, null, con).getFirst();
			new ActiveSignUnitDao(ctx, null).setActiveUnits(null, ca.getId(), ca.getId(), ca.getId(), null, null, org.getId(), con);

			SoftSignUnitResource units = resource(SoftSignUnitResource::new, "POST /rest/v1/SoftSignUnit", "cert_profile=" + profileId
					+ "&subject_cn=Eva+Example&subject_email_addr=eva%40example.org&pin=eva+pw", "rita", v1 + "SoftSignUnit.createCertificateAndSoftSignUnit");
			units.doPost(ctx, con);
			assertNotNull(units.responseData.get("p12file"), units.responseData.toString());
			assertNotNull(new SecSignIdLookup(ctx, null).findByName("eva@example.org", org.getId(), con));
			// a browser's form gets the key file as the answer
			SoftSignUnitResource browser = request(SoftSignUnitResource::new, "POST /rest/v1/SoftSignUnit HTTP/1.1\r\nHost: localhost\r\nAccept: text/html\r\n",
					"cert_profile=" + profileId + "&subject_cn=Finn+Example&subject_email_addr=finn%40example.org&pin=finn+pw", "rita",
					v1 + "SoftSignUnit.createCertificateAndSoftSignUnit");
			browser.doPost(ctx, con);
			KeyStore key = KeyStore.getInstance("PKCS12");
			key.load(new ByteArrayInputStream(((UploadedFile) browser.responseData.get("file")).getContent()), "finn pw".toCharArray());
			assertEquals(1, key.size());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/**
	 * The input fields of the page's form as a browser sends them, in the page's order: the hidden ones,
	 * the others as filled or as the page fills them, the boxes checked (null: as the page checks them);
	 * an unchecked box and an empty field are not sent.
	 */
	static String browserForm(String page, Map<String, String> filled, Set<String> checked) {
		StringBuilder form = new StringBuilder();
		Matcher input = Pattern.compile("<input([^>]*)>").matcher(page);
		while (input.find()) {
			String type = attribute(input.group(1), "type");
			String name = attribute(input.group(1), "name");
			String value = "checkbox".equals(type) ? ((checked == null ? input.group(1).contains(" checked") : checked.contains(name)) ? attribute(input.group(1), "value") : null)
					: "hidden".equals(type) ? attribute(input.group(1), "value") : filled.getOrDefault(name, attribute(input.group(1), "value"));
			if (value != null && !value.isEmpty()) {
				form.append(form.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		}
		return form.toString();
	}

	/** The value of the attribute in the tag's text, or null. */
	static String attribute(String tag, String name) {
		Matcher attribute = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		return attribute.find() ? attribute.group(1) : null;
	}

	/** Signs a hash with the server's card unit and the PIN. */
	static byte[] signWithCard(SigningUnit unit, String pin) throws Exception {
		Sha256Digest digest = new Sha256Digest();
		byte[] data = "card test".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		byte[] digestInfo = RsaPaddingUtils.encodeDigestInfo(RsaPaddingUtils.computeDigest(data, digest));
		byte[] signature = unit.sign(data, digestInfo, digest, false, false, pin, false);
		java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
		verifier.initVerify(unit.getCertificate().getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
		return signature;
	}

	/**
	 * The running server's card reader is the stand-in card (setting simulatedCard); its list
	 * and details are behind the licence, its PIN is changed and unblocked over HTTP on the PIN pad
	 * with the details' permission.
	 */
	@Test
	void cardReaderPinChangeAndUnblockOnTheStandInCard() throws Exception {
		LoginStepBaseTest.idPort = idPort;
		LoginStepBaseTest.org = org;
		LoginStepBaseTest.createUser("carol", "pw", "Card admins");
		String cookie = LoginStepBaseTest.login("carol", "pw");
		HttpURLConnection list = LoginStepBaseTest.get(idPort, "/rest/v1/CardReader", "application/json", cookie);
		assertEquals(403, list.getResponseCode());
		assertTrue(DirectoryJobTest.body(list).contains("not allowed to get list of cardreader"));
		assertEquals(403, LoginStepBaseTest.get(idPort, "/rest/v1/CardReader/1", "application/json", cookie).getResponseCode());
		assertEquals(403, LoginStepBaseTest.get(idPort, "/rest/v1/CardReader/1/unblock", "application/json", cookie).getResponseCode());
		assertEquals(403, LoginStepBaseTest.get(idPort, "/rest/v1/CardReader/1/changepin", "application/json", cookie).getResponseCode());
		// past the licensed permission, the details page fills its fields and its controls ask for the JSON answers
		String page = DirectoryJobTest.body(send("GET", "/rest/v1/CardReader/1", null, null, "carol", cookie,
				"welroren.secsignid.rest.v1.CardReader.getCardReaderDetails"));
		assertTrue(page.contains("<h2>Card reader Simulated card reader</h2>") && page.contains("<form action=\"/rest/v1/CardReader/1/changepin\"")
				&& page.contains("<form action=\"/rest/v1/CardReader/1/unblock\"") && !page.contains("<td>%"), page);

		SigningUnit[] units = RequestContext.getCurrent().getSignUnitRepo().findAll();
		assertEquals(1, units.length);
		assertEquals("Simulated card reader", units[0].getName());
		assertTrue(units[0].getCardReader() instanceof DTrustCardV4, String.valueOf(units[0].getCardReader()));
		assertEquals("Simulated Card", units[0].getCertificate().getSubjectName().getCommonName());
		signWithCard(units[0], "12345");

		HttpURLConnection change = LoginStepBaseTest.get(idPort, "/rest/v1/CardReader/1/changepin", "application/json", cookie);
		String answer = DirectoryJobTest.body(change);
		assertEquals(200, change.getResponseCode(), answer);
		assertTrue(answer.contains("\"pinchanged\":\"success\""), answer);
		ServiceException wrong = assertThrows(ServiceException.class, () -> signWithCard(units[0], "12345"));
		assertEquals("Wrong PIN. 2 attempts remain.", wrong.getMessage());
		signWithCard(units[0], "54321");

		assertThrows(ServiceException.class, () -> signWithCard(units[0], "11111"));
		assertThrows(ServiceException.class, () -> signWithCard(units[0], "11111"));
		ServiceException blocked = assertThrows(ServiceException.class, () -> signWithCard(units[0], "11111"));
		assertEquals("The PIN is blocked.", blocked.getMessage());
		assertTrue(units[0].getCardReader().isSignaturePinBlocked());
		answer = DirectoryJobTest.body(LoginStepBaseTest.get(idPort, "/rest/v1/CardReader/1/unblock", "application/json", cookie));
		assertTrue(answer.contains("\"unblocked\":\"success\""), answer);
		assertFalse(units[0].getCardReader().isSignaturePinBlocked());
		signWithCard(units[0], "54321");

		// nothing more is typed on the PIN pad: the entry times out
		answer = DirectoryJobTest.body(LoginStepBaseTest.get(idPort, "/rest/v1/CardReader/1/changepin", "application/json", cookie));
		assertTrue(answer.contains("\"error\""), answer);
	}

	/**
	 * Past the licensed permissions: a profile made with the list page's dialog is changed
	 * with the dialog on its details page, which shows its stored values, so a change of one field
	 * keeps the others; it is switched inactive and deleted with the page's control.
	 */
	@Test
	void profileIsChangedSwitchedAndDeletedOnItsPage() throws Exception {
		LoginStepBaseTest.idPort = idPort;
		LoginStepBaseTest.org = org;
		LoginStepBaseTest.createUser("cleo", "pw", "Profile editors");
		String cookie = LoginStepBaseTest.login("cleo", "pw");
		String p = "welroren.secsignid.rest.v1.CertProfile.";
		String[] keys = {p + "getCertProfileList", p + "getCertProfileDetails", p + "createCertProfile", p + "updateCertProfile", p + "deleteCertProfile"};
		String form = "application/x-www-form-urlencoded";
		HttpURLConnection made = send("PUT", "/rest/v1/CertProfile", form,
				form("profilename=Staff&rsakeybits=2048&validdays=365&customer=Acme&allowforsoftkeys=true&ku_digsig=true&eku_emailprot=true"), "cleo", cookie, keys);
		String answer = DirectoryJobTest.body(made);
		assertEquals(200, made.getResponseCode(), answer);
		String id = answer.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
		String path = "/rest/v1/CertProfile/" + id;
		String page = DirectoryJobTest.body(send("GET", path, null, null, "cleo", cookie, keys));
		assertTrue(page.contains("<form action=\"" + path + "\" onsubmit=\"fetch(this.action, {method: 'DELETE'})"), page);

		String dialog = page.substring(page.indexOf("dialog-certprofile"));
		String shown = browserForm(dialog.substring(0, dialog.indexOf("</form>")), Map.of("profilename", "Staff keys"), null);
		HttpURLConnection changed = send("PUT", path, form, form(shown), "cleo", cookie, keys);
		answer = DirectoryJobTest.body(changed);
		assertEquals(200, changed.getResponseCode(), answer);
		assertTrue(answer.contains("\"name\":\"Staff keys\"") && answer.contains("\"rsakeybits\":2048") && answer.contains("\"validdays\":365")
				&& answer.contains("\"customer\":\"Acme\"") && answer.contains("\"allowforsoftkeys\":true") && answer.contains("\"keyusage\":128")
				&& answer.contains("\"extkeyusages\":[\"1.3.6.1.5.5.7.3.4\"]"), answer);
		answer = DirectoryJobTest.body(send("PUT", path, form, form("update=status&status=0"), "cleo", cookie, keys));
		assertTrue(answer.contains("\"active\":false"), answer);

		assertEquals(200, send("DELETE", path, "application/json", null, "cleo", cookie, keys).getResponseCode());
		page = DirectoryJobTest.body(send("GET", "/rest/v1/CertProfile", null, null, "cleo", cookie, keys));
		assertFalse(page.contains("href=\"" + path + "\""), page);
	}

	/**
	 * Past the licensed permissions: the list page's form makes a manager signing with a sign
	 * unit of the org; its details page shows it with the time it was made, and its forms change
	 * its name, switch it inactive and delete it.
	 */
	@Test
	void certificateServiceManagerIsMadeChangedAndDeletedOnItsPages() throws Exception {
		LoginStepBaseTest.idPort = idPort;
		LoginStepBaseTest.org = org;
		LoginStepBaseTest.createUser("cara", "pw", "CSM admins");
		String cookie = LoginStepBaseTest.login("cara", "pw");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator.getInstance().resetRequestScope();
		ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
		Long unitId;
		try {
			unitId = storeSoftSignUnit(org.getId(), "CSM key", con).getId();
			ctx.commit(con);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
		String m = "welroren.secsignid.rest.v1.CertificateServiceManager.";
		String[] keys = {m + "getCertificateServiceManagerList", m + "getCertificateServiceManagerDetails", m + "createCertificateServiceManager",
				m + "updateCertificateServiceManager", m + "deleteCertificateServiceManager"};
		String list = DirectoryJobTest.body(send("GET", "/rest/v1/CertificateServiceManager", null, null, "cara", cookie, keys));
		String form = "application/x-www-form-urlencoded";
		assertEquals(200, send("POST", "/rest/v1/CertificateServiceManager", form,
				form("name=CSM&certservicemgrtypeid=2&url=https%3A%2F%2Fcsm.example.org%2Fcmp&certproductname=P&select-signunit=true&signunit=" + unitId), "cara",
				cookie, keys).getResponseCode());
		list = DirectoryJobTest.body(send("GET", "/rest/v1/CertificateServiceManager", null, null, "cara", cookie, keys));
		String path = list.replaceAll("(?s).*<a href=\"(/rest/v1/CertificateServiceManager/\\d+)\">CSM</a>.*", "$1");
		String page = DirectoryJobTest.body(send("GET", path, null, null, "cara", cookie, keys));
		assertTrue(page.contains("<tr><td>Active</td><td>true</td></tr>") && !page.contains("<tr><td>Created</td><td></td></tr>"), page);

		assertEquals(200, send("POST", path, form, form("name=CSM+renamed&url=https%3A%2F%2Fcsm.example.org%2Fcmp&certproductname=P&signunit=" + unitId), "cara",
				cookie, keys).getResponseCode());
		assertEquals(200, send("POST", path, form, form("update=status&active=false"), "cara", cookie, keys).getResponseCode());
		page = DirectoryJobTest.body(send("GET", path, null, null, "cara", cookie, keys));
		assertTrue(page.contains("<h2>Certificate service manager CSM renamed</h2>") && page.contains("<tr><td>Active</td><td>false</td></tr>"), page);

		assertEquals(200, send("DELETE", path, "application/json", null, "cara", cookie, keys).getResponseCode());
		list = DirectoryJobTest.body(send("GET", "/rest/v1/CertificateServiceManager", null, null, "cara", cookie, keys));
		assertFalse(list.contains(path), list);
	}

	/**
	 * Past the licensed permissions: a registration authority made with its list page's form
	 * (administered by a group of the org) gets a certificate profile and a user group assigned on
	 * its details page, which lists them, and is deleted there; a PIN letter uploaded with its list
	 * page's form is renamed on its details page, which links its document as a file, keeping its
	 * document, and deleted there.
	 */
	@Test
	void registrationAuthorityAndPinLetterAreKeptOnTheirPages() throws Exception {
		LoginStepBaseTest.idPort = idPort;
		LoginStepBaseTest.org = org;
		LoginStepBaseTest.createUser("rhea", "pw", "RA admins");
		String cookie = LoginStepBaseTest.login("rhea", "pw");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		Long groupId;
		Long profileId;
		try {
			UserGroup filter = new UserGroup();
			filter.setOrgId(org.getId());
			filter.setName("RA admins");
			Long userGroupId = new UserGroupDao(ctx, null).findByExample(filter, con).get(0).getId();
			GenericUserGroupDao generic = new GenericUserGroupDao(ctx, null);
			generic.linkGenericUserGroup(GenericUserGroupDao.TYPE_LOCAL, userGroupId, "RA admins", org.getId(), con);
			groupId = generic.getByUserGroup(GenericUserGroupDao.TYPE_LOCAL, userGroupId, org.getId(), con).getId();
			CertProfile profile = new CertProfile();
			profile.setOrgId(org.getId());
			profile.setName("RA profile");
			profile.setRsaKeyBits(2048L);
			new CertProfileFactory(ctx, null).insert(profile, con);
			profileId = profile.getId();
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String r = "welroren.secsignid.rest.v1.RegistrationAuthority.";
		String l = "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.";
		String[] keys = {r + "getRegistrationAuthorityList", r + "getRegistrationAuthorityDetails", r + "createRegistrationAuthority",
				r + "updateRegistrationAuthority", r + "deleteRegistrationAuthority", l + "getRegistrationAuthorityPinLetterList",
				l + "getRegistrationAuthorityPinLetterDetails", l + "createRegistrationAuthorityPinLetter", l + "updateRegistrationAuthorityPinLetter",
				l + "deleteRegistrationAuthorityPinLetter"};
		String form = "application/x-www-form-urlencoded";
		String answer = DirectoryJobTest.body(send("POST", "/rest/v1/RegistrationAuthority", form, form("name=RA+South&adminusergroupid=" + groupId), "rhea",
				cookie, keys));
		String path = "/rest/v1/RegistrationAuthority/" + answer.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
		String json = "application/json";
		assertEquals(200, send("POST", path, json, form("{\"update\":\"certprofiles\",\"certprofileids\":[" + profileId + "]}"), "rhea", cookie, keys)
				.getResponseCode());
		assertEquals(200, send("POST", path, json, form("{\"update\":\"genericgroups\",\"genericgroupids\":[" + groupId + "]}"), "rhea", cookie, keys)
				.getResponseCode());
		String page = DirectoryJobTest.body(send("GET", path, null, null, "rhea", cookie, keys));
		assertTrue(page.contains("RA profile") && page.contains("RA admins"), page);
		assertEquals(200, send("DELETE", path, "application/json", null, "rhea", cookie, keys).getResponseCode());
		assertFalse(DirectoryJobTest.body(send("GET", "/rest/v1/RegistrationAuthority", null, null, "rhea", cookie, keys)).contains(path));

		String list = DirectoryJobTest.body(send("GET", "/rest/v1/RegistrationAuthorityPinLetter", null, null, "rhea", cookie, keys));
		assertTrue(list.contains("<input name=\"pinlettername\" required>") && list.contains("<input type=\"file\" name=\"document\""), list);
		String boundary = "letterboundary";
		byte[] letter = ByteArrays.concat(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pinlettername\"\r\n\r\nLetter A\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"document\"; filename=\"letter.pdf\"\r\nContent-Type: application/pdf\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1), PdfDocumentTest.smallPdf("0 g"), ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(200, send("POST", "/rest/v1/RegistrationAuthorityPinLetter", "multipart/form-data; boundary=" + boundary, letter, "rhea", cookie, keys)
				.getResponseCode());
		list = DirectoryJobTest.body(send("GET", "/rest/v1/RegistrationAuthorityPinLetter", null, null, "rhea", cookie, keys));
		String letterPath = list.replaceAll("(?s).*<a href=\"(/rest/v1/RegistrationAuthorityPinLetter/\\d+)\">.*", "$1");
		page = DirectoryJobTest.body(send("GET", letterPath, null, null, "rhea", cookie, keys));
		assertTrue(page.contains("name=\"pinlettername\"") && page.contains("href=\"" + letterPath + "/document\"") && !page.contains("\"document\":"), page);
		HttpURLConnection document = send("GET", letterPath + "/document", null, null, "rhea", cookie, keys);
		assertEquals("attachment; filename=\"letter.pdf\"", document.getHeaderField("Content-Disposition"));
		assertTrue(new String(document.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertEquals(200, send("POST", letterPath, form, form("pinlettername=Letter+B"), "rhea", cookie, keys).getResponseCode());
		list = DirectoryJobTest.body(send("GET", "/rest/v1/RegistrationAuthorityPinLetter", null, null, "rhea", cookie, keys));
		assertTrue(list.contains("<td>Letter B</td><td>letter</td>"), list);
		assertEquals(200, send("DELETE", letterPath, "application/json", null, "rhea", cookie, keys).getResponseCode());
		assertFalse(DirectoryJobTest.body(send("GET", "/rest/v1/RegistrationAuthorityPinLetter", null, null, "rhea", cookie, keys)).contains(letterPath));
	}

	/**
	 * The list, tile, details and dialog views that the certificate service manager,
	 * registration authority and PIN letter pages load are shipped.
	 */
	@Test
	void certificateServiceManagerAndRegistrationAuthorityViewsAreShipped() throws Exception {
		for (String view : new String[] {"certificate_service_manager_list", "certificate_service_manager_tile", "certificate_service_manager_details",
				"registauth_list", "registauth_listhead", "registauth_listitem", "registauth_details", "registauth_dialog_create_update",
				"details_regauth_smartcardprofile_list", "details_certprofiles_list", "details_extldapdirs_list", "details_genericgroups_list",
				"registauth_pinletter_list", "registauth_pinletter_listhead", "registauth_pinletter_listitem", "registauth_pinletter_details"}) {
			try (var in = BaseRequestHandler.class.getResourceAsStream("/www/secsignid/pattern/pattern_" + view + ".html")) {
				assertTrue(in != null && in.readAllBytes().length > 0, view);
			}
		}
	}
}

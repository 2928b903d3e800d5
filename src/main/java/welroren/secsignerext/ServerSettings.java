package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.http.TCPHostPort;

/**
 * The server's settings, read from one properties file. Each key is named after its getter
 * ({@code getPort()} reads {@code port}); the settings of a database connection are prefixed with
 * the connection ID ({@code getJdbcUrl("main")} reads {@code main.jdbcUrl}).
 */
public class ServerSettings {

	@NotNull
	private final Properties properties;

	private volatile boolean started;

	public ServerSettings(@NotNull Properties properties) {
		this.properties = properties;
	}

	/**
	 * Reads the settings from a properties file (ISO-8859-1, as {@link Properties#load} reads).
	 */
	@NotNull
	public static ServerSettings load(@NotNull Path file) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			p.load(in);
		}
		return new ServerSettings(p);
	}

	@Nullable
	public String get(@NotNull String key, @Nullable String defaultValue) {
		String value = properties.getProperty(key);
		return value == null || value.isBlank() ? defaultValue : value.trim();
	}

	public int getInt(@NotNull String key, int defaultValue) {
		String value = get(key, null);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public boolean getBoolean(@NotNull String key, boolean defaultValue) {
		String value = get(key, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/** Folder of the server's data (the embedded database among others); default {@code data}. */
	@NotNull
	public String getDataFolder() {
		return get("dataFolder", "data");
	}

	/** Folder in which document bytes are stored as files; unset keeps them in the database. */
	@Nullable
	public String getDocumentFolder() {
		return get("documentFolder", null);
	}

	/** The signed licence file; without it every licensed feature is refused. */
	@Nullable
	public String getLicenceFile() {
		return get("licenceFile", null);
	}

	/** The timestamp server of oversignatures; unset, no oversignature timestamp can be made. */
	@Nullable
	public String getOversigTimeStampServerUrl() {
		return get("oversigTimeStampServerUrl", null);
	}

	/** The base address of the Stripe API, to which StripeApi appends the paths of its calls. */
	@NotNull
	public String getStripeApiUrl() {
		return get("stripeApiUrl", "https://api.stripe.com");
	}

	/** Milliseconds between two syncs of the licence counters with the database. */
	public long getLicenceCounterUpdateInterval() {
		return getInt("licenceCounterUpdateInterval", 60000);
	}

	/** Milliseconds between two checks of a schedule thread whether its schedule is due. */
	public long getScheduleInterval() {
		return getInt("scheduleInterval", 60000);
	}

	/** Whether SOAP errors are answered as SOAP faults wrapping the response; default true. */
	public boolean isSoapWrapped() {
		return getBoolean("soapWrapped", true);
	}

	/** ID of this server among the servers sharing one database; default 1. */
	public long getServerId() {
		return getInt("serverId", 1);
	}

	/** Language tag of the server's default locale; default {@code en}. */
	@NotNull
	public String getLocale() {
		return get("locale", "en");
	}

	/** Name of the service shown on the pages when the org has none; default {@code SecSign ID}. */
	@NotNull
	public String getServiceName() {
		return get("serviceName", "SecSign ID");
	}

	public int getPort() {
		return getInt("port", 8080);
	}

	/** Address the web server binds to, or null for all interfaces. */
	@Nullable
	public String getBindAddress() {
		return get("bindAddress", null);
	}

	/**
	 * The URL this server is reached at ({@code serverUrl}); default {@code http://} with the bind
	 * address (localhost without one) and the port.
	 */
	@NotNull
	public String getServerUrl() {
		return get("serverUrl", "http://" + (getBindAddress() == null ? "localhost" : getBindAddress()) + ":" + getPort());
	}

	/** Maximal number of open web server connections; 0 or less switches the limit off. */
	/** @return how long cached permissions stay valid, in seconds */
	public int getCacheTimeout() {
		return getInt("cacheTimeout", 300);
	}

	public int getMaxConnections() {
		return getInt("maxConnections", 200);
	}

	/** Number of open connections above which the open connections are logged. */
	public int getConnectionLogThreshold() {
		return getInt("connectionLogThreshold", 150);
	}

	/** Milliseconds a connection may wait for the next bytes of a request; 0 waits forever. */
	public int getTimeout() {
		return getInt("timeout", 60000);
	}

	public int getSecSignIdServerPort() {
		return getInt("secSignIdServerPort", 8081);
	}

	@Nullable
	public String getSecSignIdServerBindAddress() {
		return get("secSignIdServerBindAddress", null);
	}

	public int getSecSignIdServerTimeout() {
		return getInt("secSignIdServerTimeout", 60000);
	}

	/** The n-th subnet (e.g. {@code 10.0.0.0/8}) REST clients may come from, or null. */
	@Nullable
	public String getAllowedRestClient(int n) {
		return get("allowedRestClient." + n, null);
	}

	/** The n-th host trusted by the SMTP check ({@code smtpCheckClient.<n>}), or null. */
	@Nullable
	public String getSmtpCheckClient(int n) {
		return get("smtpCheckClient." + n, null);
	}

	/** The recipient name of the default sign condition of the SMTP signing gateway ({@code defaultSignConName}), or null for none. */
	@Nullable
	public String getDefaultSignConName() {
		return get("defaultSignConName", null);
	}

	/** Whether the default sign condition signs PDF attachments ({@code pdfEsigPermitted}). */
	public boolean isPdfEsigPermitted() {
		return getBoolean("pdfEsigPermitted", false);
	}

	/** Whether users may be put into user groups of another organisation; default false. */
	public boolean isCrossOrgGroupAssignmentAllowed() {
		return getBoolean("crossOrgGroupAssignmentAllowed", false);
	}

	/** Whether the first administrator of an organisation gets the account created mail; default false. */
	public boolean isOrgSendCreatedMail() {
		return getBoolean("orgSendCreatedMail", false);
	}

	/** URL of the developer portal (PMP) linked on the user details, or null. */
	@Nullable
	public String getPmpUrl() {
		return get("pmpUrl", null);
	}

	/** Name of the external CAS system shown to developers on the user details, or null. */
	@Nullable
	public String getExtCasSystem() {
		return get("extCasSystem", null);
	}

	/** The n-th client host allowed to hand mails to the SMTP signing gateway ({@code smtpSignClient.<n>}), or null. */
	@Nullable
	public String getSmtpSignClient(int n) {
		return get("smtpSignClient." + n, null);
	}

	/** The n-th recipient address whose mails the signing gateway diverts ({@code divertToOriginalAddress.<n>}), or null. */
	@Nullable
	public String getDivertToOriginalAddress(int n) {
		return get("divertToOriginalAddress." + n, null);
	}

	/** The addresses the n-th diverted recipient's mails go to instead ({@code divertToAddresses.<n>}), or null. */
	@Nullable
	public String getDivertToAddresses(int n) {
		return get("divertToAddresses." + n, null);
	}

	/** The prefix of the n-th subject replacement for signed mails ({@code subjectPrefix.<n>}), or null. */
	@Nullable
	public String getSubjectPrefix(int n) {
		return get("subjectPrefix." + n, null);
	}

	/** The suffix of the n-th subject replacement for signed mails ({@code subjectSuffix.<n>}), or null. */
	@Nullable
	public String getSubjectSuffix(int n) {
		return get("subjectSuffix." + n, null);
	}

	/** Whether outgoing HTTP requests speak HTTP/1.1 only, as the JDK's URL connection does. */
	public boolean isUseJdkUrlConnection() {
		return getBoolean("useJdkUrlConnection", false);
	}

	/** Whether the server is in maintenance mode and refuses requests with 403. */
	public boolean isMaintenanceMode() {
		return getBoolean("maintenanceMode", false);
	}

	/** Whether validation sessions save signature hashes under the organisation of the certificate. */
	public boolean useOrgFromCertificate() {
		return getBoolean("useOrgFromCertificate", false);
	}

	/** Comma-separated addresses still served in maintenance mode. */
	@NotNull
	public String getMaintenanceClients() {
		return get("maintenanceClients", "");
	}

	/** Comma-separated client addresses whose connections are refused. */
	@NotNull
	public String getBlockedAddresses() {
		return get("blockedAddresses", "");
	}

	/** Comma-separated path prefixes the request filter refuses. */
	@NotNull
	public String getDeniedPaths() {
		return get("deniedPaths", "");
	}

	public boolean isPriorityRootEnabled() {
		return getBoolean("priorityRootEnabled", false);
	}

	/** Whether the forms of a portfolio's documents are filled in when signing them; default {@code true}. */
	public boolean isFormsEnabled() {
		return getBoolean("formsEnabled", true);
	}

	@Nullable
	public String getPriorityRootPath() {
		return get("priorityRootPath", null);
	}

	/** SMS gateway settings, imported into the main organisation's SMS provider configuration. */
	@Nullable
	public String getWebSmsAccessToken() {
		return get("webSmsAccessToken", null);
	}

	@Nullable
	public String getNexmoApiKey() {
		return get("nexmoApiKey", null);
	}

	@Nullable
	public String getNexmoReqSigSecret() {
		return get("nexmoReqSigSecret", null);
	}

	@Nullable
	public String getSmsSenderNameOrNmbr() {
		return get("smsSenderNameOrNmbr", null);
	}

	/** The CAS customer system: its base URL and the Mobile Ext OAuth client it is read with. */
	@Nullable
	public String getCasImportUrl() {
		return get("casImportUrl", null);
	}

	/** The HSM the soft keys can be kept in: its configuration name or PKCS#11 library; null without HSM. */
	@Nullable
	public String getHsmConfigName() {
		return get("hsmConfigName", null);
	}

	@Nullable
	public String getHsmLibraryPath() {
		return get("hsmLibraryPath", null);
	}

	@Nullable
	public String getClientId() {
		return get("clientId", null);
	}

	@Nullable
	public String getClientSecret() {
		return get("clientSecret", null);
	}

	@Nullable
	public String getScope() {
		return get("scope", null);
	}

	@Nullable
	public String getTokenUrl() {
		return get("tokenUrl", null);
	}

	/** Whether the setting {@code reactAsset} names the react asset served from the dev server. */
	public boolean isReactAssetConfigured() {
		return getReactAsset() != null;
	}

	@Nullable
	public String getReactAsset() {
		return get("reactAsset", null);
	}

	public boolean isStartupMode() {
		return getBoolean("startupMode", false);
	}

	/** Whether document bytes are read only when needed rather than with the document rows. */
	public boolean isLazyDocumentLoading() {
		return getBoolean("lazyDocumentLoading", false);
	}

	public boolean isTracingEnabled() {
		return getBoolean("tracingEnabled", false);
	}

	public boolean isDriverManagerLoggingEnabled() {
		return getBoolean("driverManagerLoggingEnabled", false);
	}

	public boolean isConnectionHistoryEnabled() {
		return getBoolean("connectionHistoryEnabled", false);
	}

	/** Whether user certificates taken from external signatures are stored with their DER encoding (default true). */
	public boolean isStoreCertificates() {
		return getBoolean("storeCertificates", true);
	}

	/** Whether signed workflow portfolios are handed to the archive service. */
	public boolean isArchivingEnabled() {
		return getBoolean("archivingEnabled", false);
	}

	/** Whether the form fields of workflow documents are filled in before signing. */
	public boolean isFormFillEnabled() {
		return getBoolean("formFillEnabled", true);
	}

	// Settings of a database connection, keyed "<connectionId>.<name>".

	@NotNull
	public String getDatabaseType(String id) {
		return get(id + ".databaseType", "derby");
	}

	/** JDBC URL; the embedded Derby database in the data folder by default. */
	@NotNull
	public String getJdbcUrl(String id) {
		return get(id + ".jdbcUrl", "jdbc:derby:" + Path.of(getDataFolder(), id).toAbsolutePath());
	}

	@NotNull
	public String getJdbcUser(String id) {
		return get(id + ".jdbcUser", "secsignid");
	}

	/**
	 * @throws IOException if no password is configured
	 */
	@NotNull
	public String getJdbcPassword(String id) throws IOException {
		String password = get(id + ".jdbcPassword", null);
		if (password == null) {
			throw new IOException("No setting " + id + ".jdbcPassword");
		}
		return password;
	}

	@NotNull
	public String getJdbcSchema(String id) {
		return get(id + ".jdbcSchema", getJdbcUser(id));
	}

	@NotNull
	public String getDataSourceUrl(String id) {
		return get(id + ".dataSourceUrl", getJdbcUrl(id));
	}

	@NotNull
	public String getDataSourceUser(String id) {
		return get(id + ".dataSourceUser", getJdbcUser(id));
	}

	@Nullable
	public String getDatabaseName(String id) {
		return get(id + ".databaseName", null);
	}

	/** "1.0" loads the JDBC driver by class name and connects through DriverManager. */
	@NotNull
	public String getConfigVersion(String id) {
		return get(id + ".configVersion", "1.0");
	}

	/** "1.0" creates pool connections through DriverManager, others through a data source. */
	@NotNull
	public String getJdbcVersion(String id) {
		return get(id + ".jdbcVersion", "1.0");
	}

	public int getDb2DriverType(String id) {
		return getInt(id + ".db2DriverType", 4);
	}

	public int getLoginTimeout(String id) {
		return getInt(id + ".loginTimeout", 30);
	}

	public int getMaxConnections(String id) {
		return getInt(id + ".maxConnections", 20);
	}

	public int getCloseInterval(String id) {
		return getInt(id + ".closeInterval", 300);
	}

	public int getCheckInterval(String id) {
		return getInt(id + ".checkInterval", 60);
	}

	public int getMaxConnLifetime(String id) {
		return getInt(id + ".maxConnLifetime", 3600);
	}

	public int getMaxChecksPerConnection(String id) {
		return getInt(id + ".maxChecksPerConnection", 100);
	}

	public boolean isStatementCachingEnabled(String id) {
		return getBoolean(id + ".statementCachingEnabled", false);
	}

	public int getQueryTimeoutSeconds(String id) {
		return getInt(id + ".queryTimeoutSeconds", 0);
	}

	// Oracle Net options of a connection; unset leaves the driver default.

	/** Oracle Net encryption level, e.g. REQUIRED. */
	@Nullable
	public String getEncryptionClient(String id) {
		return get(id + ".encryptionClient", null);
	}

	/** Oracle Net encryption algorithms, comma separated, e.g. AES256. */
	@Nullable
	public String getEncryptionTypesClient(String id) {
		return get(id + ".encryptionTypesClient", null);
	}

	/** Oracle Net checksum level, e.g. REQUIRED. */
	@Nullable
	public String getCryptoChecksumClient(String id) {
		return get(id + ".cryptoChecksumClient", null);
	}

	/** Oracle Net checksum algorithms, comma separated, e.g. SHA256. */
	@Nullable
	public String getCryptoChecksumTypesClient(String id) {
		return get(id + ".cryptoChecksumTypesClient", null);
	}

	/** Oracle Net authentication services, comma separated, e.g. TCPS. */
	@Nullable
	public String getAuthenticationServices(String id) {
		return get(id + ".authenticationServices", null);
	}

	/** Rows an Oracle connection fetches at once; -1 keeps the driver's setting. */
	public int getPrefetchRows(String id) {
		return getInt(id + ".prefetchRows", -1);
	}

	@NotNull
	public String getTraceUser(String id) {
		return get(id + ".traceUser", "");
	}

	@NotNull
	public String getTracePassword(String id) {
		return get(id + ".tracePassword", "");
	}

	/** The PKCS#12 file of TLS server key number index ({@code serverKeyFileName.<index>}), or null. */
	@Nullable
	public String getServerKeyFileName(int index) {
		return get("serverKeyFileName." + index, null);
	}

	/** The password of TLS server key file number index ({@code serverKeyParameter.<index>}). */
	@Nullable
	public String getServerKeyParameter(int index) {
		return get("serverKeyParameter." + index, null);
	}

	/** The alias of certificate certIndex of TLS server key chain number chainIndex in its key file. */
	@NotNull
	public static String getCertificateAlias(int chainIndex, int certIndex) {
		return certIndex == 0 ? "server" + chainIndex : "server" + chainIndex + "-" + certIndex;
	}

	/** The password of that key entry ({@code certificatePassword.<chain>.<cert>}), or null for the file's password. */
	@Nullable
	public String getCertificatePassword(int chainIndex, int certIndex) {
		return get("certificatePassword." + chainIndex + "." + certIndex, null);
	}

	/** The name of the organization running this server ({@code organization}), or null. */
	@Nullable
	public String getOrganization() {
		return get("organization", null);
	}

	/** True if OCSP responses are signed on request rather than pre-produced ({@code ocspSigningRequired}). */
	public boolean isOcspSigningRequired() {
		return getBoolean("ocspSigningRequired", true);
	}

	/** The mail settings (SMTP server, sender, alert recipient). */
	@NotNull
	public MailSettings getMail() {
		return new MailSettings(this);
	}

	/** True once the servers have been started. */
	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	/** True when logins are possible: the servers run and the startup mode is off. */
	public boolean isReady() {
		return started && !isStartupMode();
	}

	/** @return whether the localisation bundles are read again (at most every 5 seconds) instead of kept once loaded */
	public boolean useStaticLocalBundleInSecSignIdServer() {
		return getBoolean("useStaticLocalBundleInSecSignIdServer", false);
	}

	public boolean isSignaturePortalActive() {
		return getBoolean("signaturePortalActive", false);
	}

	public int getLoginSessionTimeoutMinutes() {
		return getInt("loginSessionTimeoutMinutes", 15);
	}

	/** URL scheme of the mobile app ({@code appScheme}). */
	@NotNull
	public String getAppScheme() {
		return get("appScheme", "secsignid");
	}

	/**
	 * Host and port under which mobile apps reach the ID server: {@code mobileHostPort.<orgId>}, else
	 * {@code mobileHostPort}, else localhost on the ID server's port.
	 */
	@NotNull
	public TCPHostPort getMobileHostPort(@Nullable Long orgId) throws MalformedURLException {
		String value = get("mobileHostPort." + orgId, get("mobileHostPort", "localhost:" + getSecSignIdServerPort()));
		int colon = value.lastIndexOf(':');
		try {
			return new TCPHostPort(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
		} catch (RuntimeException e) {
			throw new MalformedURLException("No host:port in mobileHostPort: " + value);
		}
	}

	/** An optional whole number, null if unset. */
	@Nullable
	public Integer getInteger(@NotNull String key) {
		String value = get(key, null);
		return value == null ? null : Integer.valueOf(value);
	}

	/** An optional flag, null if unset. */
	@Nullable
	public Boolean getOptionalBoolean(@NotNull String key) {
		String value = get(key, null);
		return value == null ? null : Boolean.valueOf(value);
	}

	// Defaults of the SMTP signing gateway (smtpSign*) and the SMTP signature check (smtpCheck*) for an
	// organization without stored configuration.

	@Nullable
	public Integer getSmtpSignPort() {
		return getInteger("smtpSignPort");
	}

	@Nullable
	public Integer getSmtpSignListenBacklog() {
		return getInteger("smtpSignListenBacklog");
	}

	@Nullable
	public Integer getSmtpSignSendtoPort() {
		return getInteger("smtpSignSendtoPort");
	}

	@Nullable
	public Integer getSmtpSignRateLimitPerMinute() {
		return getInteger("smtpSignRateLimitPerMinute");
	}

	@Nullable
	public Integer getSmtpSignRateLimitPerHour() {
		return getInteger("smtpSignRateLimitPerHour");
	}

	@Nullable
	public Integer getSmtpSignRateLimitPerDay() {
		return getInteger("smtpSignRateLimitPerDay");
	}

	@Nullable
	public Integer getSmtpSignRateLimitPerWeek() {
		return getInteger("smtpSignRateLimitPerWeek");
	}

	@Nullable
	public Integer getSmtpCheckPort() {
		return getInteger("smtpCheckPort");
	}

	@Nullable
	public Integer getSmtpCheckListenBacklog() {
		return getInteger("smtpCheckListenBacklog");
	}

	@Nullable
	public Integer getSmtpCheckSendtoPort() {
		return getInteger("smtpCheckSendtoPort");
	}

	@Nullable
	public String getSmtpSignSmtpDomain() {
		return get("smtpSignSmtpDomain", null);
	}

	@Nullable
	public String getSmtpSignBindAddress() {
		return get("smtpSignBindAddress", null);
	}

	@Nullable
	public String getSmtpSignSendtoHost() {
		return get("smtpSignSendtoHost", null);
	}

	@Nullable
	public String getSmtpSignSendtoAuthUsername() {
		return get("smtpSignSendtoAuthUsername", null);
	}

	@Nullable
	public String getSmtpSignSendtoAuthPassword() {
		return get("smtpSignSendtoAuthPassword", null);
	}

	@Nullable
	public String getSmtpSignFromAddress() {
		return get("smtpSignFromAddress", null);
	}

	@Nullable
	public String getSmtpCheckOrgName() {
		return get("smtpCheckOrgName", null);
	}

	@Nullable
	public String getSmtpCheckServerName() {
		return get("smtpCheckServerName", null);
	}

	@Nullable
	public String getSmtpCheckSmtpDomain() {
		return get("smtpCheckSmtpDomain", null);
	}

	@Nullable
	public String getSmtpCheckBindAddress() {
		return get("smtpCheckBindAddress", null);
	}

	@Nullable
	public String getSmtpCheckSendtoHost() {
		return get("smtpCheckSendtoHost", null);
	}

	@Nullable
	public String getSmtpCheckSendtoAuthUsername() {
		return get("smtpCheckSendtoAuthUsername", null);
	}

	@Nullable
	public String getSmtpCheckSendtoAuthPassword() {
		return get("smtpCheckSendtoAuthPassword", null);
	}

	@Nullable
	public String getSmtpCheckSendtoFromAddress() {
		return get("smtpCheckSendtoFromAddress", null);
	}

	@Nullable
	public String getSmtpCheckReplyFromAddress() {
		return get("smtpCheckReplyFromAddress", null);
	}

	@Nullable
	public String getSmtpCheckReplySubject() {
		return get("smtpCheckReplySubject", null);
	}

	@Nullable
	public String getSmtpCheckReplyText() {
		return get("smtpCheckReplyText", null);
	}

	@Nullable
	public String getSmtpCheckErrorSubject() {
		return get("smtpCheckErrorSubject", null);
	}

	@Nullable
	public String getSmtpCheckErrorText() {
		return get("smtpCheckErrorText", null);
	}

	@Nullable
	public Boolean getSmtpSignSendtoUseSsl() {
		return getOptionalBoolean("smtpSignSendtoUseSsl");
	}

	@Nullable
	public Boolean getSmtpSignSendtoCheckServerIdentity() {
		return getOptionalBoolean("smtpSignSendtoCheckServerIdentity");
	}

	@Nullable
	public Boolean getSmtpCheckSendtoUseSsl() {
		return getOptionalBoolean("smtpCheckSendtoUseSsl");
	}

	@Nullable
	public Boolean getSmtpCheckSendtoCheckServerIdentity() {
		return getOptionalBoolean("smtpCheckSendtoCheckServerIdentity");
	}

	/** Whether the SecSigner desktop client is offered as workflow action; off unless set. */
	public boolean isSecSignerEnabled() {
		return getBoolean("secSignerEnabled", false);
	}

	public boolean isSmtpSignSendtoStartTls() {
		return getBoolean("smtpSignSendtoStartTls", false);
	}

	public boolean isSmtpSignSendtoRequireTls() {
		return getBoolean("smtpSignSendtoRequireTls", false);
	}

	public boolean isSmtpSignReplaceFrom() {
		return getBoolean("smtpSignReplaceFrom", false);
	}

	public boolean isSmtpSignReplyToOriginalSender() {
		return getBoolean("smtpSignReplyToOriginalSender", false);
	}

	public boolean isSmtpSignDivertEnabled() {
		return getBoolean("smtpSignDivertEnabled", false);
	}

	public boolean isSmtpSignSubjectReplaceEnabled() {
		return getBoolean("smtpSignSubjectReplaceEnabled", false);
	}

	public boolean isSmtpSignRateLimitEnabled() {
		return getBoolean("smtpSignRateLimitEnabled", false);
	}

	public boolean isSmtpSignAttachAllOriginal() {
		return getBoolean("smtpSignAttachAllOriginal", false);
	}

	public boolean isSmtpCheckSendtoStartTls() {
		return getBoolean("smtpCheckSendtoStartTls", false);
	}

	/**
	 * The server's master password ({@code masterPassword}), under which soft key passwords are
	 * stored encrypted; null if none is configured.
	 */
	@Nullable
	public String getMasterPassword() {
		return get("masterPassword", null);
	}

	/**
	 * The stand-in card that is the server's one card reader instead of the PC/SC readers
	 * ({@code simulatedCard}, the class welroren.smartcard.SimulatedCard of stubs): its PIN, its
	 * PUK and then the entries typed on its PIN pad in turn, comma-separated, e.g.
	 * "12345,87654321,12345,54321"; null for the PC/SC readers.
	 */
	@Nullable
	public String getSimulatedCard() {
		return get("simulatedCard", null);
	}

	/** Lowest TLS 1.x minor version for outgoing HTTPS ({@code tlsMinVersionMinor}); default 2. */
	public int getTlsMinVersionMinor() {
		return getInt("tlsMinVersionMinor", 2);
	}

	/** Highest TLS 1.x minor version for outgoing HTTPS ({@code tlsMaxVersionMinor}); default 3. */
	public int getTlsMaxVersionMinor() {
		return getInt("tlsMaxVersionMinor", 3);
	}

	public boolean isSmtpCheckReplyToSender() {
		return getBoolean("smtpCheckReplyToSender", false);
	}

	public boolean isSmtpCheckAttachOriginal() {
		return getBoolean("smtpCheckAttachOriginal", false);
	}

	/** The n-th client host allowed to deliver to the SMTP inbox ({@code smtpInboxClient.<n>}), or null. */
	@Nullable
	public String getSmtpInboxClient(int n) {
		return get("smtpInboxClient." + n, null);
	}

	// Defaults of the SMTP inbox listener (smtpInbox*) for an organization without stored configuration.

	@Nullable
	public Integer getSmtpInboxPort() {
		return getInteger("smtpInboxPort");
	}

	@Nullable
	public String getSmtpInboxDomain() {
		return get("smtpInboxDomain", null);
	}

	@Nullable
	public Integer getSmtpInboxListenBacklog() {
		return getInteger("smtpInboxListenBacklog");
	}

	@Nullable
	public String getSmtpInboxBindAddress() {
		return get("smtpInboxBindAddress", null);
	}

	/** Whether the SMTP signing gateway writes a copy of a mail it cannot process to the debug folder. */
	public boolean isSmtpSignDebugOnError() {
		return getBoolean("smtpSignDebugOnError", false);
	}

	/** Whether the SMTP signing gateway writes a copy of each mail it forwards unsigned to the debug folder. */
	public boolean isSmtpSignDebugUnsigned() {
		return getBoolean("smtpSignDebugUnsigned", false);
	}

	/** Milliseconds the SMTP signing gateway waits for the server it forwards to, null for no limit. */
	@Nullable
	public Integer getSmtpSignSendtoTimeout() {
		return getInteger("smtpSignSendtoTimeout");
	}

	/** How often the SMTP signing gateway retries forwarding a mail, null for never. */
	@Nullable
	public Integer getSmtpSignSendtoRetries() {
		return getInteger("smtpSignSendtoRetries");
	}

	/** Whether SAML responses are written to the debug folder ({@code samlDebug}). */
	public boolean isSamlDebugEnabled() {
		return getBoolean("samlDebug", false);
	}

	/** The folder for debug copies of mails ({@code debugDirectory}), or null for none. */
	@Nullable
	public java.io.File getDebugDirectory() {
		String dir = get("debugDirectory", null);
		return dir == null ? null : new java.io.File(dir);
	}
}

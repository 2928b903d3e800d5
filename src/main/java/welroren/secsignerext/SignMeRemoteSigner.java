package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Communicates with the sign-me API. API sessions are cached per tenant,
 * organisation and endpoint.
 */
public class SignMeRemoteSigner implements SignMeMarker {
	/**
	 * Configuration fields are not final. verificationType can also change inside
	 * createVerificationProcess.
	 */
	protected final Long orgId;
	protected String cloudEndpoint;
	protected String apiUser;
	protected String apiPassword;
	protected SignMePerson person;
	protected String tenant;
	protected String realm;
	protected String authUrl;
	protected String verificationType;
	
	private String sessionKey;

	/**
	 * Shared by every instance in the JVM and keyed by getSessionKey. Signers with the same
	 * tenant, organisation and endpoint therefore share one session.
	 */
	private final static Map<String, SignMeApiSession> sessionCache = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Returns if a string contains a SHA-256 code hash as hexadecimal string
	 * 
	 * @param str The string to check
	 * @return {@code true}, if it is a SHA-256 code hash, otherwise {@code false}.
	 */
	public static boolean isSha256Hex(@Nullable final String str)
	{
		if(str == null)
		{
			return false;
		}
		
		if (str.length() != 64)
		{ // A SHA-256 hash in hexadecimal representation has 64 characters (32 Byte * 2 hex digits (4 Bit each) per char)
			return false;
		}
		
		return StringUtils.isHex(str);
	}
	
	/**
	 * Non-strings are checked through String.valueOf. A null becomes "null" and fails the length
	 * test.
	 */
	public static boolean isSha256Hex(final Object obj)
	{
		return isSha256Hex(String.valueOf(obj));
	}
	
	/**
	 * Copies the provider's settings. The constructor's licence and orgId checks still apply.
	 */
	public static SignMeRemoteSigner fromRemoteSigProv(final RemoteSigProv remoteSigProv) throws ServiceException
	{
		return new SignMeRemoteSigner(remoteSigProv.getCloudEndpoint(), remoteSigProv.getOrgId(), remoteSigProv.getTenant(),
				remoteSigProv.getRealm(), remoteSigProv.getAuthUrl(), remoteSigProv.getApiUser(),
				remoteSigProv.getApiPassword(), remoteSigProv.getVerificationType());
	}

	public SignMeRemoteSigner(String cloudEndpoint, Long orgId, String tenant, String realm, String authUrl, String apiUser, String apiPassword, String verificationType) throws ServiceException {
		// Fails before any field is set when the current request's licence option is disabled.
		if(!RequestContext.getCurrent().getLicence().hasSignAtRemoteTrustcenter())
		{
			throw new ServiceException(
					"Cannot create instance of SignMeRemoteSigner/SignMeIdentityVerifier. Licence option is missing.");
		}
		
		this.orgId = orgId;
		// orgId is checked after assignment, but a null still aborts construction with
		// NullPointerException. The other arguments are not checked here.
		Objects.requireNonNull(orgId, "OrgID is null in sign-me identifier/signer class.");
		
		this.cloudEndpoint = cloudEndpoint;
		this.tenant = tenant;
		this.realm = realm;
		this.authUrl = authUrl;
		this.apiUser = apiUser;
		this.apiPassword = apiPassword;
		this.verificationType = verificationType;
	}
	
	public void setPerson(SignMePerson person) {
		this.person = person;
	}
	
	public SignMePerson getPerson(){
		return this.person;
	}

	public String getCloudEndpoint()
	{
		return this.cloudEndpoint;
	}

	/**
	 * @return API URL of the signature service
	 */
	public String getSignatureUrl()
	{
		// Only the endpoint text decides. Any endpoint containing cloud-ref selects the cloud-ref
		// signature URL; every other endpoint gets the other URL. A null endpoint throws
		// NullPointerException.
		if (this.cloudEndpoint.contains("cloud-ref"))
		{
			return "https://cloud-ref.sign-me.de/signature/start";
		}
		else
		{
			return "https://cloud.sign-me.de/signature/start";
		}
	}

	/**
	 * Opens a new or reuses an existing API session.
	 */
	public void connect() throws SignMeApiException, WorkflowException
	{
		getOrCreateSession(true);
	}


	/**
	 * Cache key of the API session: tenant, organisation and endpoint.
	 */
	private final String getSessionKey()
	{
		// Built once and then kept, so later changes to the non-final tenant or cloudEndpoint do
		// not change the key. Example: tenant "t1", orgId 7 and endpoint "e" give "t1@org-7@e".
		if (this.sessionKey ==  null ){
			this.sessionKey = this.tenant+"@org-"+this.orgId+"@"+this.cloudEndpoint;
		}

		return this.sessionKey;
	}


	/**
	 * Get existing or create new session
	 * 
	 * @return A valid SignMeApiSession-Object
	 */
	protected synchronized SignMeApiSession getOrCreateSession(boolean closeOnInactive) throws SignMeApiException, WorkflowException {
		synchronized (SignMeRemoteSigner.sessionCache) {

		SignMeApiSession existingSession = SignMeRemoteSigner.sessionCache.get(this.getSessionKey());
		try {
			  // A cached session is reused only when refreshSession returns true. A refresh
			  // exception is logged and handled like a missing session, not rethrown.
			  if (existingSession != null && existingSession.refreshSession(closeOnInactive)) {
				Logger.debug("A sign-me API session exists for org '" + existingSession.getAccountId() + "' and will be reused.");
				return existingSession;
			  }
		} catch (SignMeApiException | WorkflowException se ) {
			Logger.error("Cannot refresh existing sign-me API session: " + se.getMessage());
		}

		// No or invalid session for this orgId - create a new session
		Logger.debug("Create new Signme Api session for org '" + orgId + "'.");

		// Creation errors reach the caller. A new session replaces any stale entry under the same
		// key.
		SignMeApiSession session = SignMeApiSession.createClient(this.cloudEndpoint, this.apiUser, this.apiPassword, this.tenant, this.realm, this.authUrl, orgId);
		
		SignMeRemoteSigner.sessionCache.put(this.getSessionKey(), session);
		return session;
		}
	}

	/**
	 * Registers a person, or resumes the identity verification of an already
	 * existing identity.
	 */
	@NotNull
	public IdentityVerificationProcess registerPerson(String userName, String externalUserId, SignatureCallbacks callbacks, Connection connection) throws WorkflowException, SignMeApiException
	{
		
		SignMeApiSession clientSession = this.getOrCreateSession(true);

		// The lookup uses the user name only. An existing identity skips the person data check and
		// goes straight to startOrResume.
		Identity identity = clientSession.getIdentity(userName, null);
		
		if(null != identity) {
			Logger.info("Found existing person/identity " + identity + ". Check identity state.");
			return this.startOrResume(clientSession, userName, callbacks, connection);
		}

		// Only a new registration needs person data. An empty person throws WorkflowException
		// before anything is created at the service.
		if (null == this.getPerson() || this.getPerson().isEmpty()) {
			throw new WorkflowException("The person cannot be registered due to missing values.");
		}

		//No person found. Create a verification process.
		Logger.info("Will register person with '" + userName + "' and with values: " + SignMeApiSession.maskSecrets(this.getPerson().toMap()));
		IdentityVerificationProcess process = clientSession.createIdentityVerificationProcess(this.verificationType, userName, externalUserId, this.getPerson(),  callbacks, connection);
		Logger.info("Created identity verification process '" + process.getIdentityVerificationProcessId() + "'.");
		Logger.info("Sign-me user name '" + userName + "'.");
		// A process may come back without a listener, so the log checks for one first.
		if (process.getListener() != null)
		{
			Logger.info("Signer identity id '" + process.getListener().getIdentityId() + "'.");
		}
		else
		{
			Logger.info("No signer identity id in identity verification process.");
		}

		return process;
	}

	/**
	 * Starts a new identity verification process for the given user name.
	 * 
	 * @param callbacks The return urls
	 * @return the identity verification process
	 */
	public IdentityVerificationProcess registerShadowPerson(String userName, SignatureCallbacks callbacks, Connection connection) throws WorkflowException, SignMeApiException
	{
		// Unlike registerPerson, there is no identity lookup and no person data check. This always
		// starts a reidentification process.
		SignMeApiSession clientSession = this.getOrCreateSession(true);
		return createVerificationProcess(clientSession, userName, callbacks, connection);
	}
	
	
	/**
	 * Creates a sign-me shadow account for the person and starts its identity
	 * verification process.
	 * 
	 * @throws WorkflowException if the person is missing or empty
	 */
	public IdentityVerificationProcess registerShadowAccount(SignatureCallbacks callbacks, Connection connection) throws WorkflowException, SignMeApiException {

		// The session is obtained before the person check, so even an empty person opens or
		// refreshes a session first.
		SignMeApiSession clientSession = this.getOrCreateSession(true);

		if (null == this.getPerson() || this.getPerson().isEmpty()) {
			throw new WorkflowException("The person cannot be registered due to missing values.");
		}
		
		Logger.info("Will register person and start identity verification process for shadow account and with values: " + SignMeApiSession.maskSecrets(this.getPerson().toMap()));
		IdentityVerificationProcess process = clientSession.createShadowIdentityVerification(this.verificationType, this.getPerson(), callbacks, connection);
		Logger.info("Created identity verification process '" + process.getIdentityVerificationProcessId() + "'.");
		Logger.info("Sign-me identity id '" + process.getIdentityId() + "'.");
		if (process.getListener() != null)
		{
			Logger.info("Signer identity id '" + process.getListener().getIdentityId() + "'.");
		}
		else
		{
			Logger.info("No signer identity id in identity verification process.");
		}

		return process;
	}
	
	/**
	 * Manages the identity of the given user at sign-me.
	 * 
	 * @param userName The user name
	 * @param person The person values
	 * @param identity The identity
	 */
	public void addVerification(String userName, @NotNull SignMePerson person, @NotNull Identity identity, Connection connection) throws WorkflowException, SignMeApiException {
       SignMeApiSession clientSession = this.getOrCreateSession(true);
       
       clientSession.manageIdentity(userName, person, identity, connection);
       
	}


	
	/**
	 * Get the person by its user name
	 * 
	 * @param publicIdentifier  The public identifier
	 * @return The person structure, or {@code null} on errors
	 */
	public Identity getPerson(String publicIdentifier) {
		return findPerson(publicIdentifier, null);
	}

	/**
	 * Get the person by its signer identity id
	 * 
	 * @param signerIdentityId  The signer identity id
	 * @return The person structure, or {@code null} on errors
	 */
	public Identity getPersonByIdentityId(String signerIdentityId) {
		return findPerson(null, signerIdentityId);
	}

	
	/**
	 * A null result covers both an identity that was not found and any exception, which is only
	 * logged.
	 */
	private final Identity findPerson(String userName, String signerIdentityId) {
		try {
			SignMeApiSession clientSession = this.getOrCreateSession(true);
			return clientSession.getIdentity(userName, signerIdentityId);
		} catch (Exception e) {
			Logger.error(e, "Could not get person");
			return null;
		}
	}

	public SignerStatus getSignerStatus(String publicIdentifier) {
		try {
		    // Any failure is logged, and null is returned in its place.
		    SignMeApiSession clientSession = this.getOrCreateSession(true);
		    return signerStatusByName(clientSession, publicIdentifier);
		} catch (Exception e) {
			Logger.error(e, "Could not get signer status");
			return null;
		}
	}

	private static SignerStatus signerStatusByName(SignMeApiSession clientSession, String username) throws WorkflowException, SignMeApiException {
		return clientSession.getSignerStatus(username, null, null );
	}

	public SignerStatus getSignerStatusByIdentityId(String identityId) {
		try {
		    SignMeApiSession clientSession = this.getOrCreateSession(true);
		    return signerStatusByIdentityId(clientSession, identityId);
		} catch (SignMeApiException se) {
			if ("E001.000.04/040004".equals(se.getErrorCode())){
				// no special handling for this error code
			}
			Logger.error(se, "Could not get signer status with signer identity id");
		} catch (Exception e) {
			Logger.error(e, "Could not get signer status with signer identity id");
		}
		return null;
	}
	private static SignerStatus signerStatusByIdentityId(SignMeApiSession clientSession, String identityId) throws WorkflowException, SignMeApiException {
		return clientSession.getSignerStatus(null, identityId, null );
	}

	/**
	 * Returns a process holding the signer status if the signer exists and needs
	 * no identification and token creation, otherwise starts a new identity
	 * verification process.
	 * 
	 * @param externalUserId  external user name
	 * @return the resumed or started verification process
	 */
	@NotNull
	private final IdentityVerificationProcess startOrResume(SignMeApiSession clientSession, String externalUserId, SignatureCallbacks callbacks, Connection connection)
		throws WorkflowException, SignMeApiException
	{
		// The status is looked up by user name. A null status, a missing signer, or one that still
		// needs identification and token creation leads to a new reidentification process.
		SignerStatus signerstatus = signerStatusByName(clientSession, externalUserId);
		
        if(signerstatus == null){
        	Logger.info("Got no signerstatus for user name '" + externalUserId + "'. Start new identity verification process.");
        }
        else
        {
        	Logger.info("Got signerstatus for user name '" + externalUserId + "': " + signerstatus.toMap());         
        }

		if(null != signerstatus && signerstatus.isSignerExisting() && !signerstatus.isSignerNeedsIdentificationAndTokenCreation())
		{
			// The listener is the only value set on this process here. No service process is
			// created.
			IdentityVerificationProcess r = new IdentityVerificationProcess();
			r.setListener(signerstatus);
			
			return r;
		}
		else if (null != signerstatus)
        {
        	Logger.info("Got signerstatus for user name '" + externalUserId + "' but isSignerExisting is " + signerstatus.isSignerExisting() + " and isSignerNeedsIdentificationAndTokenCreation is " + signerstatus.isSignerNeedsIdentificationAndTokenCreation() + ". Start new identity verification process.");    	
    	}
		
		return this.createVerificationProcess(clientSession,  externalUserId, callbacks, connection);
	}

	/**
	 * Get identity verification progress for existing external user.
	 * 
	 * @param publicIdentifier The public identifier / external user id (= id of the user on the local system).
	 * @param identityVerificationProcessId
	 * 
	 * @return The process object fetched from the sign-me service.
	 * 
	 * @throws WorkflowException
	 * @throws SignMeApiException
	 */
	@NotNull
	public IdentityVerificationProcess getVerificationProcess(String publicIdentifier, String identityVerificationProcessId) 
		throws WorkflowException, SignMeApiException
	{
		SignMeApiSession clientSession = this.getOrCreateSession(true);
		return this.checkVerificationProcess(clientSession, publicIdentifier, identityVerificationProcessId);
	}

	
	/**
	 * Get identity verification progress for a verification process id.
	 * 
	 * @param publicIdentifier The public identifier = external user id (= id of the user on the local system).
	 * @param identityVerificationProcessId
	 * 
	 * @return The process object fetched from the sign-me service.
	 * 
	 * @throws WorkflowException
	 * @throws SignMeApiException
	 */
	@NotNull
	private final IdentityVerificationProcess checkVerificationProcess(SignMeApiSession clientSession, String publicIdentifier, String identityVerificationProcessId) 
		throws WorkflowException, SignMeApiException
	{
		// publicIdentifier appears only in the log. The service lookup uses the process id and
		// verification type.
		Logger.info("Check identity verification process for '" + publicIdentifier + "' and identity verification process id '" + identityVerificationProcessId + ".");
		
		// Get the identityVerificationProcess from sign-me service.
		IdentityVerificationProcess r = clientSession.getIdentityVerificationProcess(identityVerificationProcessId, this.verificationType);
		IdentityVerificationState state = r.getState();
		
		Logger.info("VerificationProcess " + r.getIdentityVerificationProcessId() + " reached state: " + state);
		
		return r;
	}

	
	/**
	 * Cancels the running identityverification process.
	 * 
	 * @param publicIdentifier the user whose process is cancelled
	 * @return always {@code null}
	 * @throws WorkflowException
	 * @throws SignMeApiException
	 */
	public IdentityVerificationProcess cancelPerson(String publicIdentifier) throws WorkflowException, SignMeApiException
	{		
		 SignMeApiSession clientSession = this.getOrCreateSession(true);
		 
		 clientSession.cancelIdentityVerificationProcess(publicIdentifier);
		 
		 return null;
	}

	public LoginProcess startLogin(@NotNull String publicIdentifier, SignatureCallbacks callbacks) throws SignMeApiException, WorkflowException
	{
		SignMeApiSession clientSession = this.getOrCreateSession(true);
		// The first argument is passed as null, so only the public identifier selects the user.
		return clientSession.createLoginProcess(null, publicIdentifier, callbacks);
	}
	
	@NotNull
	private final IdentityVerificationProcess createVerificationProcess(SignMeApiSession clientSession, String publicIdentifier, SignatureCallbacks callbacks, Connection connection)
		throws WorkflowException, SignMeApiException
	{
		// A blank type is replaced by FT_E_ID on this instance, so later calls on the same signer
		// keep that default.
		if(StringUtils.isBlank(this.verificationType))
		{
			Logger.info("Did not find identity verification type in properties. Use default FT_E_ID");
			this.verificationType = "FT_E_ID";
		}
		
		Logger.info("Create identity verification process for user '" + publicIdentifier + "' with identity verification type '" + this.verificationType);
		IdentityVerificationProcess process = clientSession.createReidentificationProcess(this.verificationType, publicIdentifier, callbacks, connection);
		
		Logger.info("Identity verification process '"  + process.getIdentityVerificationProcessId() + "' valid until " + process.getUsableEndTimestamp());
		Logger.info("Identity verification process: " + process.toMap());
		
		if(process.getExternalProcessKey() == null && process.getExternalProcessLink() == null) {
			// Without external process key and link, fetch the current state of the process.
			return this.checkVerificationProcess(clientSession, publicIdentifier, process.getIdentityVerificationProcessId());
		}
		
		return process;
	}
	
	/**
	 * Returns if the given state, or its string value, is LAWFULLY_VERIFIED_HIGH.
	 */
	public static boolean isLawfullyVerifiedHigh(Object state)
	{
		// Other objects are compared case-sensitively by their String.valueOf text against the
		// enum's value. A null is compared as the text "null".
		if (state instanceof IdentityVerificationState)
		{
			return isLawfullyVerifiedHigh((IdentityVerificationState) state);
		}
		return String.valueOf(state).equals(IdentityVerificationState.LAWFULLY_VERIFIED_HIGH.getName());
	}
	
	public static boolean isLawfullyVerifiedHigh(IdentityVerificationState state)
	{
		return state == IdentityVerificationState.LAWFULLY_VERIFIED_HIGH;
	}
	
}

/*
 * Runs the server side of WebAuthn/FIDO2 registration and authentication ceremonies for a SecSign
 * ID, and keeps ceremony state in FidoCredential records through the supplied DAO and connection.
 * Each ceremony takes two calls. A begin method builds the options for the client, creates a
 * random challenge and stores the challenge and the serialized options on credential records. The
 * matching finish method parses the client response, finds those records by challenge or
 * credential ID, verifies the response, and clears the stored challenge. Policy comes from
 * FidoSettings loaded for the request's first organization, and every entry point runs the
 * conformance-test separation check.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.FidoSettings;
import welroren.mobile.bo.SecSignID;

public class FidoCeremonyService
{
	/**
	 * Timeout sent in both creation and request options: 60000 ms, or 60 seconds, shared by every
	 * call because the field is static.
	 */
	private static Long ceremonyTimeoutMillis = 60000L;
	
	/**
	 * Both conditions must hold: the creation type equals 10 and the creation note is exactly
	 * "FIDO conformance test", compared with case. A null note gives false. A null ID throws
	 * NullPointerException despite the annotation.
	 */
	public static boolean isFidoConformanceTestId(@NotNull SecSignID secSignId)
	{
		Objects.requireNonNull(secSignId, "secSignId");
		return Objects.equals(secSignId.getCreationType(), 10L)
	        && "FIDO conformance test".equals(secSignId.getCreationNote());
	}
	
	/**
	 * Keeps conformance-test IDs and credentials apart from normal use. A null
	 * credentialConformanceTest means there is no credential flag to check, and the begin methods
	 * pass null. Traced: in conformance mode a test ID with a null or TRUE flag passes and FALSE
	 * is rejected. In normal mode a normal ID with a null or FALSE flag passes and TRUE is
	 * rejected. Every rejection is logged and thrown as ServiceException.
	 */
	private static void checkConformanceTestAllowed(@NotNull SecSignID secSignId,
	        boolean conformanceTest, Boolean credentialConformanceTest) throws ServiceException
	{
		Objects.requireNonNull(secSignId, "secSignId");
		boolean conformanceSecSignId = isFidoConformanceTestId(secSignId);
		
		if (conformanceTest)
		{
			if (!conformanceSecSignId)
			{
				final String msg = "FIDO conformance test ceremony is not allowed because the SecSign ID "
				    + secSignId.getName()
				    + " was not created for the FIDO conformance test.";
				Logger.error(msg);
				throw new ServiceException(msg);
			}
			// In conformance mode a missing flag is tolerated, so only an explicit non-TRUE value
			// rejects the ceremony.
			if (credentialConformanceTest != null
			    && !Boolean.TRUE.equals(credentialConformanceTest))
			{
				final String msg = "FIDO conformance test ceremony is not allowed because the FIDO credential of SecSign ID "
				    + secSignId.getName()
				    + " is not a conformance test credential.";
				Logger.error(msg);
				throw new ServiceException(msg);
			}
		}
		else
		{
			if (conformanceSecSignId)
			{
				final String msg = "FIDO ceremony is not allowed because the SecSign ID "
				    + secSignId.getName()
				    + " was created for the FIDO conformance test and must not be used outside of it.";
				Logger.error(msg);
				throw new ServiceException(msg);
			}
			if (Boolean.TRUE.equals(credentialConformanceTest))
			{
				final String msg = "FIDO ceremony is not allowed because the FIDO credential of SecSign ID "
				    + secSignId.getName()
				    + " is a conformance test credential and must not be used outside of the FIDO conformance test.";
				Logger.error(msg);
				throw new ServiceException(msg);
			}
		}
	}

	/**
	 * The nine ES, PS and RS entries are always present, and RS1 and EdDSA are optional, so the
	 * list holds 9 to 11 entries. Only Boolean.TRUE enables a setting, and a null setting counts
	 * as off. Example: allowRs1 null, allowEdDsa TRUE, conformanceTest false and the verifier
	 * available give 10 entries, ending with EdDSA.
	 */
	private static List<CredentialParameter> buildPubKeyCredParams(
	        @NotNull FidoSettings fidoSettings, boolean conformanceTest)
	{
		Objects.requireNonNull(fidoSettings, "settings");

		// The order matters.
		List<CredentialParameter> pubKeyCredParams = new LinkedList<>();
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.ES256));
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.ES512));
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.ES384));
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.PS256));
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.PS512));
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.PS384));
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.RS256));
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.RS512));
		pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.RS384));
		if (Boolean.TRUE.equals(fidoSettings.getAllowRs1()) || conformanceTest)
		{
			pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.RS1));
		}
		if (Boolean.TRUE.equals(fidoSettings.getAllowEdDsa()) || conformanceTest)
		{
			// Even when EdDSA is enabled or a conformance test runs, it is added only if
			// Ed25519Verifier reports availability. Otherwise the list ends at RS1 or RS384.
			if (Ed25519Verifier.isAvailable())
			{
				pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.EdDSA));
			}
		}
		return pubKeyCredParams;
	}

	/**
	 * Turns the client's attachment string and the organization settings into an authenticator
	 * selection and an attestation preference, then delegates with conformanceTest false. The
	 * settings are loaded here and again in the delegate.
	 */
	public static CredentialCreationOptions beginRegistration(String rpDomainName, String rpFriendlyName, SecSignID secSignId,
	        String username, String displayName, String nickname, String authenticatorAttachment,
	        String origin, FidoCredentialDao credentialDao, Connection connection)
	        throws ServiceException, SQLException, MailException, ValidationException
	{
		FidoSettings settings = new FidoSettingsDao(RequestContext.getCurrent(), null)
		        .loadFidoSettings(RequestContext.getCurrent().getFirstOrgId(connection), connection);

		UserVerification userVerification = UserVerification.fromValue(settings.getUserVerification());

		AuthenticatorSelection authenticatorSelection = null;
		// Matching ignores case, so "hardwaretoken" selects CROSS_PLATFORM and
		// "platformauthenticator" selects PLATFORM. Any other non-null value leaves
		// authenticatorSelection null, and the user-verification branch below is not reached.
		if (authenticatorAttachment != null)
		{
			if ("HardwareToken".equalsIgnoreCase(authenticatorAttachment))
			{
				authenticatorSelection =
				        new AuthenticatorSelection(AuthenticatorAttachment.CROSS_PLATFORM, Boolean.FALSE, null, userVerification);
			}
			else if ("PlatformAuthenticator".equalsIgnoreCase(authenticatorAttachment))
			{
				authenticatorSelection =
				        new AuthenticatorSelection(AuthenticatorAttachment.PLATFORM, Boolean.FALSE, null, userVerification);
			}
		}
		else if (userVerification != null)
		{
			authenticatorSelection = new AuthenticatorSelection(null, Boolean.FALSE, null, userVerification);
		}

		AttestationConveyance attestion = AttestationConveyance.fromValue(settings.getAttestation());

		return beginRegistrationWithOptions(rpDomainName, rpFriendlyName, secSignId, username,
		        displayName, nickname, authenticatorSelection, attestion, origin, credentialDao,
		        false, connection);
	}

	/**
	 * Order of work: argument checks, lock state, conformance check, then a random challenge and
	 * user handle, the options, and finally persistence. The options are returned only after the
	 * pending FidoCredential has been inserted, so finishRegistration can find it by its
	 * challenge.
	 */
	public static CredentialCreationOptions beginRegistrationWithOptions(String rpDomainName, String rpFriendlyName,
	        SecSignID secSignId, String username, String displayName, String nickname,
	        AuthenticatorSelection authenticatorSelection, AttestationConveyance attestation, String originUrl,
	        FidoCredentialDao credentialDao, boolean conformanceTest, Connection connection)
	        throws MailException, ServiceException, SQLException, ValidationException
	{
		if (rpDomainName == null)
		{
			throw new IllegalArgumentException("rpId is null");
		}
		if (rpFriendlyName == null)
		{
			throw new IllegalArgumentException("rpName is null");
		}
		if (secSignId == null)
		{
			throw new IllegalArgumentException("secSignId is null");
		}
		if (username == null)
		{
			throw new IllegalArgumentException("username is null");
		}
		if (displayName == null)
		{
			throw new IllegalArgumentException("displayName is null");
		}
		// The comparison ignores case: username "Alice" is accepted for the ID name "alice".
		if (!secSignId.getName().equalsIgnoreCase(username))
		{
			throw new IllegalArgumentException(
			        "The username is not equal to the SecSignID username");
		}
		
		// Lock states 2 and 3 reject the request with different messages. Any other state value
		// lets it proceed.
		int secSignIdLockState = new SecSignIdLookup(RequestContext.getCurrent(), null)
                .getLockState(secSignId, connection);
        if (secSignIdLockState == 2)
        {
            throw new IllegalArgumentException("SecSign ID is locked!");
        }
        else if (secSignIdLockState == 3)
        {
            throw new IllegalArgumentException("SecSign ID is irrecoverably locked!");
        }
		
        checkConformanceTestAllowed(secSignId, conformanceTest, null);

		// Each call makes a fresh challenge and user handle and inserts a new pending record.
		// Repeated begin calls therefore leave several unfinished registrations, and each is later
		// matched by its own challenge.
		String challenge = FidoRandom.newChallenge();
		String userHandle = FidoRandom.newUserHandle();

		FidoSettings settings = new FidoSettingsDao(RequestContext.getCurrent(), null)
		        .loadFidoSettings(RequestContext.getCurrent().getFirstOrgId(connection), connection);
		// The settings are loaded again here because this method can be called directly, without
		// beginRegistration.
		List<CredentialParameter> pubKeyCredParams = buildPubKeyCredParams(settings, conformanceTest);

		// Get existing FidoCredentials for this SecSign ID and rpDomainName
		List<FidoCredential> existingCredentials = credentialDao.getCredentials(
		        secSignId.getId(), rpDomainName, connection);

		// Do not allow multiple FidoCredentials on the same physical device.
		List<CredentialDescriptor> excludeCredentials = new LinkedList<>();
		// Each existing credential is sent as an excludeCredentials descriptor without transports.
		// Its stored Base64 ID is decoded back to raw bytes for the descriptor.
		if (!existingCredentials.isEmpty())
		{
			Logger.info("User " + secSignId.getName() + " already has "
			        + existingCredentials.size() + " credentials for the rpId "
			        + rpDomainName
			        + ". Will send them as excludeCredentials to prevent multiple accounts on the same FIDO authenticator.");
			for (FidoCredential existingCredential : existingCredentials)
			{
				excludeCredentials.add(new CredentialDescriptor(
				        new SortableBytes(Base64Codec.decode(existingCredential.getCredentialId())),
				        null));
			}
		}

		CredentialCreationOptions options = new CredentialCreationOptions(new RelyingPartyEntity(rpDomainName, rpFriendlyName),
		        challenge,
		        new UserEntity(userHandle, username, displayName),
		        pubKeyCredParams,
		        ceremonyTimeoutMillis,
		        attestation,
		        authenticatorSelection,
		        excludeCredentials);

		// verifyPublicKeyAlgorithm later parses these stored bytes and reads
		// publicKey.pubKeyCredParams[].alg. The JSON written by toJsonObject must keep that
		// structure, or every registration fails at that check.
		String optionsJson = JsonUtil.toJson(options.toJsonObject(), false);
		byte[] optionsBytes = optionsJson.getBytes(StandardCharsets.UTF_8);

		// Store the unfinished registration with its challenge and options.
		FidoCredential newCredential = new FidoCredential();
		newCredential.setSecSignIdId(secSignId.getId());
		newCredential.setCreated(new Date());
		newCredential.setUserHandle(userHandle);
		newCredential.setRpId(rpDomainName);
		newCredential.setRpName(rpFriendlyName);
		newCredential.setNickname(nickname);
		newCredential.setLastSentChallenge(challenge);
		newCredential.setLastSentOptions(optionsBytes);
		// This stored flag decides, in finishRegistration, which side of the conformance check
		// applies.
		newCredential.setConformanceTest(Boolean.valueOf(conformanceTest));
		if (authenticatorSelection != null && authenticatorSelection.getAttachment() != null)
		{
			newCredential.setAuthenticatorAttachment(authenticatorSelection.getAttachment().getValue());
		}
		newCredential.setOrigin(originUrl);

		credentialDao.insert(newCredential, connection);
		
		if (conformanceTest)
		{
			Logger.info("FIDO credential is created during a conformance test.");
		}

		Logger.info("Sending " + options);
		return options;
	}

	/**
	 * Parses the attestation response and rejects a credential ID that is already registered or
	 * that differs from the one in the authenticator data. It then finds the pending record by
	 * challenge and verifies client data, key algorithm, attestation, attestation type policy and,
	 * for Basic attestation, the AAGUID allow list. Only after all of these pass does it complete
	 * the record and save it once.
	 */
	public static void finishRegistration(
	        SecSignID requestedSecSignId, String rawId, String credentialResponseJson,
	        String attestationObject, FidoCredentialDao credentialDao, Connection connection)
	        throws URISyntaxException, SQLException, ServiceException, ValidationException,
	        JsonParseException, ParseException, IOException,
	        FidoProtocolException
	{
		ClientData pkc =
		        new ClientData(rawId, credentialResponseJson, attestationObject);
		Logger.info("Received " + pkc);

		String rpDomainName = new URI(pkc.getOrigin()).getHost();
		// The challenge echoed in the client data is encoded with Base64Codec so it can be
		// compared with the stored challenge string.
		String challenge = Base64Codec.encode(pkc.getChallenge().getBytes());

		String attestationCredentialId = Base64Codec.encode(pkc.getRawId().getBytes());
		// A credential ID that already exists is rejected before the pending record is looked up.
		if (credentialDao.getByCredentialId(attestationCredentialId, connection) != null)
		{
			throw new IllegalStateException(
			        "There is already a fido registrations for credentialId "
			                + attestationCredentialId);
		}

		String authCredentialId = Base64Codec.encode(
		        pkc.getAttestationObject().getAuthenticatorData().getCredentialId().getBytes());
		// The rawId of the response must equal the credential ID inside the authenticator data.
		// Both are compared in the same Base64Codec encoding.
		if (!authCredentialId.equals(attestationCredentialId))
		{
			throw new IllegalStateException(
			        "credentialId " + attestationCredentialId
			                + " doesn't match AttestationObject.AuthData.CredentialId "
			                + authCredentialId);
		}

		// Get unfinished Registration with these ids for this SecSign ID and rpDomainName
		FidoCredential existingCredential = credentialDao.getUnfinishedRegistration(
		        requestedSecSignId.getId(), rpDomainName, challenge, connection);
		// When no pending record matches the origin host, each candidate from
		// DomainUtil.getPossibleTopDomains is tried in the order returned. The first hit wins and
		// replaces rpDomainName, so a registration begun with a parent domain of the origin host
		// is still found. If nothing matches, the error reports the original host.
		if (existingCredential == null)
		{
			List<String> rpIdPossibleTopDomains = DomainUtil
			        .getPossibleTopDomains(rpDomainName);
			if (rpIdPossibleTopDomains.isEmpty())
			{
				throw new IllegalStateException(
				        "There are no unfinished fido registrations for SecSignId "
				                + requestedSecSignId.getName() + " and rpId "
				                + rpDomainName + " and challenge " + challenge);
			}
			for (String rpIdPossibleTopDomain : rpIdPossibleTopDomains)
			{
				existingCredential = credentialDao.getUnfinishedRegistration(
				        requestedSecSignId.getId(), rpIdPossibleTopDomain, challenge,
				        connection);
				if (existingCredential != null)
				{
					Logger.info("There are no unfinished fido registrations for SecSignId "
					        + requestedSecSignId.getName()
					        + " and challenge " + challenge
					        + " and rpId " + rpDomainName
					        + " but for the topdomain "
					        + rpIdPossibleTopDomain);
					rpDomainName = rpIdPossibleTopDomain;
					break;
				}
			}
			if (existingCredential == null)
			{
				throw new IllegalStateException(
				        "There are no unfinished fido registrations for SecSignId "
				                + requestedSecSignId.getName() + " and rpId "
				                + rpDomainName + " and challenge " + challenge);
			}
		}

		// Both arguments come from the stored flag. A pending conformance credential therefore
		// needs a conformance-test ID, and a normal or null-flagged one needs a normal ID.
		checkConformanceTestAllowed(requestedSecSignId,
		        Boolean.TRUE.equals(existingCredential.isConformanceTest()),
		        existingCredential.isConformanceTest());

		// Registration passes false as the last argument, while authentication derives that
		// argument from strictClientDataCheck.
		ClientDataVerifier.verifyClientData(pkc, existingCredential, false);
		
		// This must run before lastSentOptions is cleared below, because it reads those stored
		// options.
		verifyPublicKeyAlgorithm(pkc, existingCredential);

		AttestationResult attestationResult =
		        FidoAttestationVerifier.verifyAttestation(
		                pkc.getAttestationObject().getFormat(), pkc.getAttestationObject().getStatement(),
		                pkc.getAttestationObject().getAuthenticatorData(),
		                credentialResponseJson, existingCredential, connection);
		// Can throw ServiceException.
		checkAttestationTypeAllowed(attestationResult, connection);

		if (attestationResult.getAttestationType() == AttestationType.BASIC)
		{
			// Only look at the AAGUID if the attestation type is Basic.
			byte[] aaguid = pkc.getAttestationObject().getAuthenticatorData().getAaguid().getBytes();
			String aaguidHex = FidoMetadataService.formatAaguid(aaguid);
			checkAaguidAllowed(aaguidHex, connection);
		}

		existingCredential.setPublicKey(pkc.getAttestationObject().getAuthenticatorData().getCredentialPublicKey().getBytes());
		existingCredential.setCredentialId(Base64Codec.encode(pkc.getAttestationObject().getAuthenticatorData().getCredentialId()
		        .getBytes()));
		// Decoding and re-encoding stores the client's attestation object in Base64Codec's own
		// encoding, whatever form the client sent.
		existingCredential.setAttestationObject(
		        Base64Codec.encode(Base64Codec.decode(attestationObject)));
		existingCredential.setAttestationCertificate(attestationResult.getAttestationCertificate());
		existingCredential.setIntermediateCertificates(attestationResult.getIntermediateCertificates());
		existingCredential.setTrustAnchor(attestationResult.getTrustAnchor());
		// The attestation details are truncated with a limit of 100 before storage.
		existingCredential.setAttestationDetails(StringUtils.truncate(attestationResult.getDetails(), 100));
		existingCredential.setAttestationFormat(pkc.getAttestationObject().getFormat());
		existingCredential.setAttestationType(attestationResult.getAttestationType().toString());
		existingCredential.setAttestationTrusted(Boolean.valueOf(attestationResult.isTrusted()));
		// The challenge and options are cleared only here, after every check that reads them has
		// passed.
		existingCredential.setLastSentChallenge(null);
		existingCredential.setLastSentOptions((byte[]) null);
		existingCredential.setNullColumns("lastSentChlg", "lastSentOptions");

		existingCredential.setSignCount(Long.valueOf(pkc.getAttestationObject().getAuthenticatorData().getSignCount()));
		boolean be = pkc.getAttestationObject().getAuthenticatorData().isBackupEligible();
		boolean bs = pkc.getAttestationObject().getAuthenticatorData().isBackupState();
		// The other three flag combinations are accepted and stored as reported.
		if (!be && bs)
		{
			// When BS is set, BE must also be set.
			throw new IllegalStateException(
			        "AuthenticatorData has illegal flag combination BE=0 and BS=1 for credentialId "
			                + attestationCredentialId);
		}
		existingCredential.setBackupEligible(Boolean.valueOf(be));
		existingCredential.setBackupState(Boolean.valueOf(bs));

		// This is the only write in this method. If any earlier check throws, the pending record
		// stays unchanged.
		credentialDao.save(existingCredential, connection);

		Logger.info("Created FidoCredential with ID " + existingCredential.getId()
		        + " (Nickname: \"" + existingCredential.getNickname() + "\" ProductName: \""
		        + existingCredential.getProductName() + "\").");
	}

	/**
	 * Checks that the credential key's COSE alg was among the algorithms offered at registration.
	 * It parses the stored options JSON and scans publicKey.pubKeyCredParams for an entry whose
	 * alg equals the key's. Example: a key with alg -8 passes only if an entry with alg -8 was
	 * sent. Otherwise a ServiceException is logged and thrown.
	 */
	private static void verifyPublicKeyAlgorithm(
			@NotNull ClientData pkc, @NotNull FidoCredential bo)
		throws JsonParseException, ServiceException
	{
		Objects.requireNonNull(pkc, "pkc");
		Objects.requireNonNull(bo, "bo");
		Object algValue = pkc.getAttestationObject().getAuthenticatorData().getPublicKeyParameters().get(CoseKeys.algorithm);
		// A missing alg, or one not decoded as Long, is rejected as IllegalStateException before
		// the stored options are read.
		if (!(algValue instanceof Long))
		{
			throw new IllegalStateException("FIDO credential public key does not contain a valid COSE alg value.");
		}
		
		if (bo.getLastSentOptions() == null)
		{
			throw new IllegalStateException(
					"Cannot verify FIDO public key algorithm because no registration options are stored for credential ID "
							+ bo.getId() + ".");
		}
		
		int publicKeyAlg = ((Long) algValue).intValue();
		JsonObject optionsOfCredential = JsonParser.parse(new String(bo.getLastSentOptions(), StandardCharsets.UTF_8));
		JsonObject publicKeyOptions = optionsOfCredential.getObject("publicKey");
		if (publicKeyOptions == null)
		{
			throw new IllegalStateException(
					"Cannot verify FIDO public key algorithm because the stored registration options do not contain publicKey.");
		}
		CasJsonArray pubKeyCredParams = publicKeyOptions.getArray("pubKeyCredParams");
		if (pubKeyCredParams == null)
		{
			throw new IllegalStateException(
					"Cannot verify FIDO public key algorithm because the stored registration options do not contain pubKeyCredParams.");
		}
		// Entries whose alg is not a Long are skipped, and the method returns at the first match.
		for (int i = 0; i < pubKeyCredParams.size(); i++)
		{
			Object entryAlg = pubKeyCredParams.getObject(i).toMap().get("alg");
			if (entryAlg instanceof Long && ((Long) entryAlg).intValue() == publicKeyAlg)
			{
				return;
			}
		}
		
		final String msg = "FIDO device registration is not allowed because the credential public key uses COSE alg "
				+ publicKeyAlg
				+ " which was not requested in pubKeyCredParams.";
		Logger.error(msg);
		throw new ServiceException(msg);
	}

	/**
	 * An empty allow list permits every AAGUID and logs nothing. Otherwise the hex from
	 * FidoMetadataService.formatAaguid must equal a stored entry exactly, since List.contains is
	 * used, so both must share the same format.
	 */
	private static void checkAaguidAllowed(String aaguidHex, Connection connection)
	        throws ServiceException
	{
		FidoAllowAaguidDao whiteListDao = new FidoAllowAaguidDao(RequestContext.getCurrent(), null);
		
		List<String> whiteList = whiteListDao
				.loadAaguids(RequestContext.getCurrent().getFirstOrgId(connection), connection);

		if (!whiteList.isEmpty())
		{
			if (!whiteList.contains(aaguidHex))
	        {
	            final String msg = "FIDO device registration is not allowed because the AAGUID "
	                    + aaguidHex
	                    + " is not on the white list of allowed device models.";
	            Logger.error(msg);
	            throw new ServiceException(msg);
	        }
			else
			{
				final String msg = "FIDO device registration is allowed because the AAGUID "
	                    + aaguidHex
	                    + " is on the white list of allowed device models.";
	            Logger.info(msg);
			}
		}
	}

	/**
	 * Settings are loaded on each call. The five named attestation types are each gated by their
	 * own flag, and any other type passes unchecked.
	 */
	private static void checkAttestationTypeAllowed(AttestationResult attestationResult,
	        Connection connection) throws SQLException, ServiceException
	{
		FidoSettings settings = new FidoSettingsDao(RequestContext.getCurrent(), null)
		        .loadFidoSettings(RequestContext.getCurrent().getFirstOrgId(connection), connection);

		switch (attestationResult.getAttestationType())
        {
        	case AnonymizationCA:
        		 if (!settings.isAnonymizationCaAllowed())
                 {
                     final String msg =
                             "FIDO device registration is not allowed for Attestation Type Anonymization CA";
                     Logger.error(msg);
                     throw new ServiceException(msg);
                 }
        		 break;
        	case ATTCA:
        		if (!settings.isAttestationCaAllowed())
                {
                    final String msg =
                            "FIDO device registration is not allowed for Attestation Type Attestation CA (AttCA)";
                    Logger.error(msg);
                    throw new ServiceException(msg);
                }
        		break;
        	case BASIC:
        		if (!settings.isAttestationBasicAllowed())
                {
                    final String msg =
                            "FIDO device registration is not allowed for Attestation Type Basic";
                    Logger.error(msg);
                    throw new ServiceException(msg);
                }
                	break;
        	case NONE:
        		if (!settings.isAttestationNoneAllowed())
                {
                    final String msg =
                            "FIDO device registration is not allowed for Attestation Type None";
                    Logger.error(msg);
                    throw new ServiceException(msg);
                }
        		break;
        	case SELF:
        		if (!settings.isAttestationSelfAllowed())
                {
                    final String msg =
                            "FIDO device registration is not allowed for Attestation Type Self";
                    Logger.error(msg);
                    throw new ServiceException(msg);
                }
        	default:
        		break;
        }
	}

	/**
	 * The attachment string becomes a transport hint: "HardwareToken" gives usb, nfc and ble, and
	 * "PlatformAuthenticator" gives internal, both matched without case. Null or any other value
	 * leaves transports null, and the descriptors then carry no transport list.
	 */
	public static CredentialRequestOptions beginAuthentication(String rpDomainName, SecSignID secSignId,
	        String authenticatorAttachment, FidoCredentialDao credentialDao, Connection connection)
	        throws ServiceException, SQLException, MailException, ValidationException
	{
		List<String> transports = null;
		if (authenticatorAttachment != null)
		{
			if ("HardwareToken".equalsIgnoreCase(authenticatorAttachment))
			{
				transports = new LinkedList<>();
				transports.add("usb");
				transports.add("nfc");
				transports.add("ble");
			}
			else if ("PlatformAuthenticator".equalsIgnoreCase(authenticatorAttachment))
			{
				transports = new LinkedList<>();
				transports.add("internal");
			}
		}

		FidoSettingsDao settingsDao = new FidoSettingsDao(RequestContext.getCurrent(), null);
		FidoSettings settings = settingsDao.loadFidoSettings(RequestContext.getCurrent().getFirstOrgId(connection), connection);

		UserVerification userVerification = UserVerification.fromValue(settings.getUserVerification());

		return beginAuthenticationWithTransports(rpDomainName, secSignId, transports, userVerification,
		        credentialDao, connection);
	}

	/**
	 * Public entry that always runs outside conformance-test mode.
	 */
	public static CredentialRequestOptions beginAuthenticationWithTransports(String rpDomainName, SecSignID secSignId,
	        List<String> transports, UserVerification userVerification, FidoCredentialDao credentialDao,
	        Connection connection)
	        throws MailException, ServiceException, SQLException, ValidationException
	{
		return beginAuthenticationInternal(rpDomainName, secSignId, transports, userVerification, credentialDao,
		        false, connection);
	}

	/**
	 * Runs the conformance check before the lock state, then issues one shared challenge for every
	 * credential the ID holds for this rpId.
	 */
	public static CredentialRequestOptions beginAuthenticationInternal(String rpDomainName, SecSignID secSignId,
	        List<String> transports, UserVerification userVerification, FidoCredentialDao credentialDao, boolean conformanceTest,
	        Connection connection)
	        throws MailException, ServiceException, SQLException, ValidationException
	{
		checkConformanceTestAllowed(secSignId, conformanceTest, null);
		
		int secSignIdLockState = new SecSignIdLookup(RequestContext.getCurrent(), null).getLockState(secSignId, connection);
        if (secSignIdLockState == 2)
        {
            throw new IllegalArgumentException("SecSign ID is locked!");
        }
        else if (secSignIdLockState == 3)
        {
            throw new IllegalArgumentException("SecSign ID is irrecoverably locked!");
        }
        
		// Get existing FidoCredentials for this SecSign ID and rpDomainName
		List<FidoCredential> credentials = credentialDao.getCredentials(
		        secSignId.getId(), rpDomainName, connection);
		// No credentials means an exception, and no challenge is stored.
		if (credentials.isEmpty())
		{
			throw new IllegalStateException(
			        "There are no fido credentials for SecSignId "
			                + secSignId.getName() + " and rpId "
			                + rpDomainName);
		}

		List<CredentialDescriptor> allowedCredentials = new LinkedList<>();
		// One challenge is generated and stored on every credential of the user.
		String challenge = FidoRandom.newChallenge();

		// Each credential is saved twice. The options JSON can be built only after all descriptors
		// are collected, so a second loop then stores the same option bytes. Whichever credential
		// the client uses, finishAuthentication finds the challenge and options on it.
		for (FidoCredential existingCredential : credentials)
		{
			allowedCredentials.add(new CredentialDescriptor(
			        new SortableBytes(Base64Codec.decode(existingCredential.getCredentialId())),
			        transports));
			existingCredential.setLastSentChallenge(challenge);
			credentialDao.save(existingCredential, connection);
		}

		CredentialRequestOptions options = new CredentialRequestOptions(challenge, ceremonyTimeoutMillis, rpDomainName,
		        allowedCredentials, userVerification);

		String optionsJson = JsonUtil.toJson(options.toJsonObject(), false);
		byte[] optionsBytes = optionsJson.getBytes(StandardCharsets.UTF_8);
		
		for (FidoCredential existingCredential : credentials)
		{
			existingCredential.setLastSentOptions(optionsBytes);
			credentialDao.save(existingCredential, connection);
		}

		Logger.info("Sending " + options);
		return options;
	}

	/**
	 * Public entry that always runs outside conformance-test mode.
	 */
	public static Date finishAuthentication(
	        SecSignID requestedSecSignId, String rawId,
	        String credentialResponseJson, String clientDataJson, String signatureBase64,
	        String userHandleBase64, FidoCredentialDao credentialDao,
	        Connection connection)
	        throws IOException, MailException, ServiceException, SQLException, ValidationException,
	        JsonParseException, URISyntaxException, ParseException
	{
		return finishAuthenticationInternal(requestedSecSignId, rawId, credentialResponseJson, clientDataJson,
	            signatureBase64, userHandleBase64, credentialDao, false, connection);
	}

	/**
	 * Looks the credential up by credential ID and checks that it belongs to the requested ID,
	 * passes the conformance rules, has a pending challenge and, if sent, a matching user handle.
	 * It then verifies client data and the assertion signature against the stored public key and
	 * counts the login. Last, it updates the credential and clears the challenges and options of
	 * all credentials of that ID for the credential's rpId. It returns the login time.
	 */
	public static Date finishAuthenticationInternal(
	        SecSignID requestedSecSignId, String rawId,
	        String credentialResponseJson, String clientDataJson, String signatureBase64,
	        String userHandleBase64, FidoCredentialDao credentialDao, boolean conformanceTest,
	        Connection connection)
	        throws IOException, MailException, ServiceException, SQLException, ValidationException,
	        JsonParseException, URISyntaxException, ParseException
	{
		ClientData pkc =
			new ClientData(rawId, credentialResponseJson, clientDataJson, signatureBase64, userHandleBase64);

		Logger.info("Received " + pkc);

		String credentialId = Base64Codec.encode(pkc.getRawId().getBytes());
		FidoCredential existingCredential = credentialDao.getByCredentialId(credentialId, connection);
		if (existingCredential == null)
		{
			throw new IllegalStateException(
			        "There are no fido credentials for credentialId "
			                + credentialId);
		}
		// The credential must belong to the requested SecSign ID, and the IDs are compared with
		// equals.
		if (!existingCredential.getSecSignIdId().equals(requestedSecSignId.getId()))
		{
			throw new IllegalStateException(
			        "The fido credentialId " + credentialId
			                + " is assigned to SecSignIdId "
			                + existingCredential.getSecSignIdId()
			                + " but should be assigned to SecSignIdId "
			                + requestedSecSignId.getId() + " of "
			                + requestedSecSignId.getName());
		}
		
		// Here the stored credential flag is checked against the caller's mode, so a conformance
		// credential is refused in normal authentication and the reverse.
		checkConformanceTestAllowed(requestedSecSignId, conformanceTest, existingCredential.isConformanceTest());

		// A null challenge means no authentication was begun for this credential, or a finished
		// ceremony already cleared it.
		if (existingCredential.getLastSentChallenge() == null)
		{
			throw new IllegalStateException(
			        "The challange for the fido credentials with credentialId "
			                + credentialId + " is null.");
		}

		// The user handle is optional in the response and is compared only when the client sends
		// one.
		if (pkc.getUserHandle() != null)
		{
			if (!existingCredential.getUserHandle().equals(
			        pkc.getUserHandle()))
			{
				throw new IllegalStateException(
				        "The fido credentialId "
				                + credentialId + " has userHandle "
				                + existingCredential.getUserHandle()
				                + " assigned but the client has sent userHandle "
				                + pkc.getUserHandle());
			}
		}

		FidoSettings settings = DaoFactory.getDao(FidoSettingsDao.class)
		        .loadFidoSettings(RequestContext.getCurrent().getFirstOrgId(connection), connection);
		
		// Strict checking stays on unless the setting is explicitly FALSE; a null setting counts
		// as strict.
		ClientDataVerifier.verifyClientData(pkc, existingCredential,
		        !Boolean.FALSE.equals(settings.getStrictClientDataCheck()));

		// The signature covers the authenticator data followed by the hash of the client data.
		byte[] signedAuthenticatorData = pkc.getAuthenticatorData().getRawData().getBytes();
		Sha256Digest sha256 = new Sha256Digest();
		sha256.update(pkc.getClientDataJson().getBytes());
		byte[] sha256_2 = sha256.digest();
		// Example: 37 bytes of authenticator data, the WebAuthn minimum, plus the 32-byte SHA-256
		// hash give a 69-byte buffer, with the authenticator data first.
		byte[] dataToVerify = new byte[signedAuthenticatorData.length + sha256_2.length];
		System.arraycopy(signedAuthenticatorData, 0, dataToVerify, 0, signedAuthenticatorData.length);
		System.arraycopy(sha256_2, 0, dataToVerify, signedAuthenticatorData.length, sha256_2.length);
		byte[] signature = pkc.getSignature().getBytes();

		// The public key is parsed from the COSE bytes stored at registration.
		boolean verify = CoseKeys.verifyWithPublicKey(CoseKeys.parse(existingCredential.getPublicKey()),
		        dataToVerify, signature);

		// A failed signature throws before any state changes, so the challenge stays stored.
		if (!verify)
		{
			throw new IllegalArgumentException(
			        "Auth failed because the signature is not valid. publicKey="
			                + HexUtil.toHex(existingCredential.getPublicKey())
			                + " dataToVerify=" + HexUtil.toHex(dataToVerify)
			                + " sig=" + HexUtil.toHex(signature));
		}

		// Verification successful!
		// Increase counters
		try
		{
			// The login is counted only after successful verification and before any credential
			// update. An exhausted licence aborts with a MailException and leaves the challenge in
			// place.
			LicenceCounters.getInstance().countFidoLogin();
		}
		catch (LicenceExhaustedException ex)
		{
			throw new MailException(
			        "Could not approve the FIDO log-in due to a license problem: "
			                + ex.getMessage(),
			        37, ex);
		}

		// The same Date is stored as lastLogin and returned to the caller.
		Date lastFidoLoginDate = new Date();

		existingCredential.setLastLogin(lastFidoLoginDate);
		existingCredential.setLastSentChallenge(null);
		existingCredential.setNullColumns(new String[]{"lastSentChlg"});
		// The sign count and the BE and BS flags are overwritten with the values from this
		// assertion.
		existingCredential.setSignCount(Long.valueOf(pkc.getAuthenticatorData().getSignCount()));
		existingCredential.setBackupEligible(Boolean.valueOf(pkc.getAuthenticatorData().isBackupEligible()));
		existingCredential.setBackupState(Boolean.valueOf(pkc.getAuthenticatorData().isBackupState()));

		credentialDao.save(existingCredential, connection);
		Logger.info("Used FidoCredential with ID " + existingCredential.getId()
		        + " for authentication (Nickname: \"" + existingCredential.getNickname()
		        + "\" ProductName: \"" + existingCredential.getProductName() + "\").");

		// Clear all unused challenges
		List<FidoCredential> allFidoCredentialsOfUser = credentialDao.getCredentials(
		        requestedSecSignId.getId(), existingCredential.getRpId(),
		        connection);
		// The scope is the same SecSign ID and the rpId of the used credential, so credentials for
		// other rpIds keep their challenges. The used credential is saved again here, now with its
		// options cleared too.
		for (FidoCredential loopFidoCredential : allFidoCredentialsOfUser)
		{
			loopFidoCredential.setLastSentChallenge(null);
			loopFidoCredential.setLastSentOptions((byte[]) null);
			loopFidoCredential.setNullColumns("lastSentChlg", "lastSentOptions");
			credentialDao.save(loopFidoCredential, connection);
		}

		// The returned time is the one just stored as lastLogin on the used credential.
		return lastFidoLoginDate;
	}
}

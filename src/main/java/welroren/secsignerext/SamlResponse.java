package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a SAML response as returned by an IdP, e.g. as POST data after the user has logged in.
 */
public class SamlResponse {

	/**
	 * Parsed root Response element, assigned once in the constructor before any check runs.
	 */
	private XmlElement response;
	/**
	 * The decrypted and the plain assertions; stays null when the response has no Assertion or
	 * EncryptedAssertion child.
	 */
	private List<SamlAssertion> assertions;
	/**
	 * Null unless the response contains EncryptedAssertion children.
	 */
	private List<SamlAssertion> decryptedAssertions;

	/// All XML nodes that are covered by a verified signature
	private final List<XmlBranchNode> verifiedSignedElements = new LinkedList<>();

	/**
	 * Set only after all signatures verified; the getters then skip assertions not covered by a
	 * verified signature.
	 */
	private boolean signed;

	/**
	 * Creates an object representing a SAML Login Response.
	 * The response is expected as BASE64 and a signature is required.
	 * 
	 * @param response SAML Response XML data as BASE64
	 * @param spEntityId URL used to check the "Destination" in the Response
	 * @param signerCerts List of known signer certificates from IdP metadata (positive list).
	 * @throws IdentityBrokerException 
	 */
	public SamlResponse(String response, String spEntityId, List<Certificate2> signerCerts) throws IdentityBrokerException {
		// Shorthand: Base64 input, signature required, no decryption key.
		this(response, true, spEntityId, signerCerts, true, null);
	}

		/**
		 * Creates an object representing a SAML Login Response.
		 *
		 * @param response SAML Response XML data as BASE64 or XML string
		 * @param base64 true, if the response is BASE64. false, if already raw XML.
		 * @param spEntityId URL used to check the "Destination" in the Response
		 * @param signerCerts List of known signer certificates from IdP metadata (positive list).
		 * @param signatureRequired false for SAML signature verification turned off.
		 * @param encryptionPrivateKey (optional) private key to decrypt encrypted assertions
		 * @throws IdentityBrokerException
		 */
	public SamlResponse(String response, boolean base64, String spEntityId, List<Certificate2> signerCerts, boolean signatureRequired, PrivateKeyHolder encryptionPrivateKey) throws IdentityBrokerException {

		try {

			// Decode Base64 and parse Response
			String responseStr = response;
			if (base64) {
				responseStr = new String(Base64Codec.decode(response), StandardCharsets.UTF_8);
			}
			Logger.debug("Parsing SAML Response: " + responseStr);
			this.response = XmlParser.parseText(responseStr, null, null, false);

		} catch (Exception ex) {
			String errorText = "The SAML Identity Broker can't parse the SAML response to xml.";
			Logger.error(ex, errorText);
			throw new IdentityBrokerException(errorText, 7);
		}

		try {

			Logger.debug("Verifying SAML Response XML");
			// The count covers the Response signature plus every signed plain or decrypted
			// assertion; verifySignatures demands the same number.
			int signatures = checkStructure(spEntityId, signatureRequired, encryptionPrivateKey);

			if (signatures > 0) {
				Logger.debug("Verifying SAML Response Signature");
				verifySignatures(signerCerts, signatures, signatureRequired);
				// Set only once verifySignatures returned without throwing.
				signed = true;
				// Must run after verifySignatures, which fills verifiedSignedElements; before that
				// every assertion would count as uncovered.
				checkAssertionsCovered();
			} else if (signatureRequired) {
				throw new IdentityBrokerException("The SAML Response contains no signatures but a signature is required. The signer can't be verified.", 6);
			}

			// Runs whether or not signatures were present; unsigned, every assertion takes part in
			// the count.
			checkSingleAuthnAssertion();

		} catch (Exception ex) {
			String errorText = "The SAML Identity Broker can't verify the SAML response.";
			Logger.error(ex, errorText);
			// IdentityBrokerException keeps its own code (6, 8 or 9); every other failure becomes
			// code 7.
			if (ex instanceof IdentityBrokerException) {
				throw (IdentityBrokerException) ex;
			} else {
				throw new IdentityBrokerException(errorText, 7);
			}
		}

	}


	/**
	 * Checks the Response attributes and children, builds the assertion lists and returns how many
	 * signatures must be found.
	 */
	private final int checkStructure(String spEntityId, boolean signatureRequired, PrivateKeyHolder encryptionPrivateKey) throws ParseException, IdentityBrokerException {

		// ID is required
		if (response.getAttributeNode("ID") == null || response.getAttributeNode("ID").asText(false).isEmpty()) {
			throw new ParseException("SAML Response does not contain required attribute \"ID\"", 0);
		}

		// SAML Protocol Version is required and must be "2.0"
		if (response.getAttributeNode("Version") == null || ! response.getAttributeNode("Version").asText(false).equals("2.0")) {
			throw new ParseException("SAML Response does not contain required attribute \"Version\" with value \"2.0\"", 0);
		}

		if (response.getAttributeNode("IssueInstant") == null || response.getAttributeNode("IssueInstant").asText(false).isEmpty()) {
			throw new ParseException("SAML Response does not contain required attribute \"IssueInstant\"", 0);
		}

		// Check date range (180 seconds tolerance)
		Instant responseDate = Instant.parse(response.getAttributeNode("IssueInstant").asText(false));
		Instant nowDate = Instant.now();
		// Only future values are rejected, with 180 seconds of clock skew allowed; an old
		// IssueInstant passes.
		if (responseDate.isAfter(nowDate.plusSeconds(180L))) {
			throw new ParseException("SAML Response attribute \"IssueInstant\" has the value " + responseDate + " which is after the current date " + nowDate + ".", 0);
		}

		if (! response.hasChild("Status") || ! response.getChild("Status").hasChild("StatusCode")) {
			throw new ParseException("SAML Response does not contain required element \"Status\" with sub element \"StatusCode\"", 0);
		}
		String statusCode = response.getChild("Status").getChild("StatusCode").getAttributeNode("Value").asText(false);
		// Any status other than Success stops with code 9; a nested StatusCode is preferred over
		// StatusMessage as the reason.
		if (! statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
			String statusCode2Text = null;
			if (response.getChild("Status").getChild("StatusCode").hasChild("StatusCode")) {
				statusCode2Text = response.getChild("Status").getChild("StatusCode").getChild("StatusCode").getAttributeNode("Value").asText(false);
			} else if (response.getChild("Status").hasChild("StatusMessage")) {
				statusCode2Text = response.getChild("Status").getChild("StatusMessage").toXmlFragment();
			}
			throw new IdentityBrokerException("SAML Response has status \"" + statusCode + "\"" + (statusCode2Text != null ? ". Reason: \"" + statusCode2Text + "\"" : ""), 9);
		}

		// Destination is optional, but when present it must equal spEntityId exactly.
		if (response.getAttributeNode("Destination") != null && ! spEntityId.equals(response.getAttributeNode("Destination").asText(false))) {
			throw new ParseException("SAML Response does not contain attribute \"Destination\" with value \"" + spEntityId + "\"", 0);
		}

		// Optional - Consent
		if (response.hasChild("Consent")) {
		}

		// Optional - Issuer
		if (response.hasChild("Issuer")) {
		}

		boolean responseSigned = false;
		int signatures = 0;
		// A direct Signature child of the Response counts as one expected signature.
		if (response.hasChild("Signature")) {
			responseSigned = true;
			signatures++;
		}

		if (response.hasChild("Extensions")) {
		}

		// At least one assertion of either kind must be present.
		if (! response.hasChild("Assertion") && ! response.hasChild("EncryptedAssertion")) {
			throw new ParseException("SAML Response does not contain element \"Assertion\" or \"EncryptedAssertion\"", 0);
		}

		boolean hasAuthnStatement = false;
		boolean allAssertionsSigned = true;
		boolean oneAssertionSigned = false;

		// Encrypted Assertions
		if (response.hasChild("EncryptedAssertion")) {

			Logger.debug("Found " + response.getChildrenByName("EncryptedAssertion").length + " EncryptedAssertion nodes. Trying to decrypt.");

			// Decrypt Assertions with the given Private Key
			if (encryptionPrivateKey == null) {
				// Encrypted assertions without a key are rejected rather than skipped.
				throw new IdentityBrokerException("SAML response contains an encrypted assertion but no private key was given to decrypt it", 7);
			}

			decryptedAssertions = new LinkedList<>();
			assertions = new LinkedList<>();
			for (XmlElement encryptedAssertionNode : response.getChildrenByName("EncryptedAssertion")) {

				XmlElement samlAssertion;
				try {
					XmlElement encryptedData = encryptedAssertionNode.getChild("EncryptedData");
					XmlEncryptedData dec = new XmlEncryptedData(encryptedData, encryptionPrivateKey);
					samlAssertion = XmlParser.parseUtf8(dec.getPlainContent().getBytes(StandardCharsets.UTF_8));
					// Under its EncryptedAssertion, so a signature covering that covers it
					samlAssertion.setParent(encryptedAssertionNode);
				} catch (Exception ex) {
					Logger.error("Can't decrypt SAML response encrypted data: " + ex);
					// Any decryption or parse failure becomes code 7; the cause is only logged.
					throw new IdentityBrokerException("Can't decrypt SAML response encrypted data", 7);
				}

				// Decrypted assertions go into their own list and, like the plain ones, into
				// assertions.
				SamlAssertion a = new SamlAssertion(samlAssertion, spEntityId);
				decryptedAssertions.add(a);
				assertions.add(a);
				if (a.getAuthnStatements() != null && ! a.getAuthnStatements().isEmpty()) {
					hasAuthnStatement = true;
				}
				allAssertionsSigned = allAssertionsSigned && a.isSigned();
				oneAssertionSigned = oneAssertionSigned || a.isSigned();
				if (a.isSigned()) {
					signatures++;
				}

			}

		}

		// Assertions (may occur beside EncryptedAssertion)
		if (response.hasChild("Assertion")) {
			if (assertions == null) {
				assertions = new LinkedList<>();
			}
			for (XmlElement assertionNode : response.getChildrenByName("Assertion")) {

				SamlAssertion a = new SamlAssertion(assertionNode, spEntityId);
				assertions.add(a);
				if (a.getAuthnStatements() != null && ! a.getAuthnStatements().isEmpty()) {
					hasAuthnStatement = true;
				}
				allAssertionsSigned = allAssertionsSigned && a.isSigned();
				oneAssertionSigned = oneAssertionSigned || a.isSigned();
				if (a.isSigned()) {
					signatures++;
				}

			}
		}

		// At least one assertion, plain or decrypted, must carry an AuthnStatement.
		if (! hasAuthnStatement) {
			throw new ParseException("SAML Response does not contain element \"AuthnStatement\"", 0);
		}

		// When a signature is required, either the Response is signed or every assertion is; a mix
		// of signed and unsigned assertions under an unsigned Response fails here.
		if (signatureRequired && ! responseSigned && ! allAssertionsSigned) {
			throw new IdentityBrokerException("Both SAML Response and contained Assertions are not signed", 7);
		}

		return signatures;

	}


	/**
	 * Verifies each signature in the Response tree, requires a listed signer, and records the
	 * nodes each signature covers.
	 */
	public void verifySignatures(List<Certificate2> signerCerts, int expectedSignatures, boolean signatureRequired) throws ParseException, FidoProtocolException, IdentityBrokerException {

		XmlSignatureValidator validator = new XmlSignatureValidator(response);

		int signatureCount = validator.countSignatures();
		// Guards against Signature elements that hold no XML signature. E.g. 2 expected (Response
		// plus one assertion) but 1 found is rejected.
		if (signatureCount != expectedSignatures) {
			throw new ParseException("SAML Response has " + expectedSignatures + " Signature elements but only " + signatureCount + " elements actually contain a XmlSignature.", 0);
		}

		CertificateChainValidator chainValidator = null;

		for (int i = 0; i < signatureCount; i++) {

			// The signer is accepted only through the signerCerts comparison below.
			boolean validationResult = validator.verify(i, null, chainValidator, false, false, null);

			if (! validationResult) {
				throw new ParseException("SAML Response Signature (" + i + ") is not valid.", 0);
			}

			Certificate2 fidoCertificate = validator.getSignerCertificate(i);

			// Check the signer against the known certs from the metadata
			if (signerCerts != null) {
				byte[] fidoCertificateDer = fidoCertificate.getEncoded();			
				// A match needs both equals() and an identical DER encoding.
				boolean fidoCertificateTrusted = signerCerts.stream().anyMatch(b -> fidoCertificate.equals(b) && Arrays.equals(fidoCertificateDer, b.getEncoded()));
				if (! fidoCertificateTrusted) {
					Logger.debug("SignerCerts: " + signerCerts);
					throw new IdentityBrokerException("SAML Response Signature (" + i + ") Signer is unknown: " + fidoCertificate, 8);
				}
			} else if (signatureRequired) {
				throw new IdentityBrokerException("No SAML Signers given but a signature is required. The signer can't be verified.", 6);
			}

			// Remember all signed elements for XSW (XML Signature Wrapping) prevention
			verifiedSignedElements.addAll(validator.getSignedElements(i));

		}

		Logger.debug("Successfully verified " + signatureCount + " signatures in the SAML response. "
			+ (signerCerts != null ? "The signer is one of the " + signerCerts.size() + " known certificates from the metadata." : "The signer was not checked because no signer certs were available in the metadata."));

	}


	/**
	 * After signature verification, check that every parsed SAML Assertion is covered by
	 * a verified signature.
	 * If any Assertion is not covered, throws to prevent XML Signature Wrapping (XSW).
	 */
	private final void checkAssertionsCovered() throws IdentityBrokerException {

		// Plain and decrypted assertions are checked here.
		if (assertions == null) {
			return;
		}

		boolean allCovered = true;
		for (SamlAssertion assertion : assertions) {
			// The flag is what the getters read to skip untrusted assertions.
			boolean covered = isCoveredBySignature(assertion.getElement());
			assertion.setCovered(covered);
			if (! covered) {
				allCovered = false;
				Logger.warn("A SAML Assertion (NameID \"" + assertion.getNameId() + "\") is present in the response but is not covered by any verified signature. The response will be rejected to prevent XML Signature Wrapping (XSW).");
			}
		}

		// All assertions are checked and logged before throwing, so every uncovered one appears in
		// the log.
		if (! allCovered) {
			throw new IdentityBrokerException("The SAML Response contains Assertions that are not covered by a verified signature.", 7);
		}

	}


	/**
	 * Ensures that only one Assertion with an AuthnStatement is present in the response (covered by a verified signature).
	 * Multiple "logged-in" assertions in one response are ambiguous since every assertion may contain different attributes
	 * and the application could pick either of them.
	 */
	private final void checkSingleAuthnAssertion() throws IdentityBrokerException {

		// No assertions means nothing to count.
		if (assertions == null) {
			return;
		}

		int authnCount = 0;
		for (SamlAssertion a : assertions) {
			// Skip assertions that are not covered by a verified signature (if signed), these are not trustworthy
			if (signed && ! a.isCovered()) {
				continue;
			}
			if (! a.getAuthnStatements().isEmpty()) {
				authnCount++;
			}
		}

		// Zero passes here; checkStructure already demanded at least one AuthnStatement.
		if (authnCount > 1) {
			throw new IdentityBrokerException("The SAML Response contains " + authnCount + " Assertions with an AuthnStatement. The authenticated identity is ambiguous (possible XML Signature Wrapping attack).", 7);
		}

	}


	/**
	 * Checks whether the given element is covered by any verified signature.
	 * Traverses up the parent chain from the element and checks if any node matches
	 * a node signed by a verified signature (identity-based comparison).
	 */
	private final boolean isCoveredBySignature(XmlElement element) {

		// Covered if the element itself or any ancestor is a signed node, so a signature over the
		// whole Response covers every Assertion in it. References are compared, not content.
		XmlNode current = element;
		while (current != null) {
			for (XmlBranchNode signed : verifiedSignedElements) {
				if (current == signed) {
					return true;
				}
			}
			current = current.getParent();
		}
		return false;
	}


	/**
	 * Null unless the response had EncryptedAssertion children.
	 */
	public List<SamlAssertion> getDecryptedAssertions() {
		return decryptedAssertions;
	}



	/**
	 * Returns the authenticated username as a String.
	 * If the name of the SAML attribute/claim that contains the username is given, its value is used.
	 * Otherwise the NameID is used.
	 */
	public String getAuthenticatedUsername(String usernameClaimName) {

		// Check whether at least one Assertion with an AuthnStatement is present in the verified signed structure
		SamlAssertion relevantAssertion = null;
		// Reads plain and decrypted assertions and takes the first trusted one with an
		// AuthnStatement; checkSingleAuthnAssertion allows at most one.
		for (SamlAssertion a : assertions) {
			// Skip assertions that are not covered by a verified signature (if signed), these are not trustworthy
			if (signed && ! a.isCovered()) {
				continue;
			}
			if (! a.getAuthnStatements().isEmpty()) {
				relevantAssertion = a;
				break;
			}
		}
		if (relevantAssertion == null) {
			Logger.warn("Can't get authenticated username from SAML Response because no included Assertion has an AuthnStatement (covered by a verified signature)");
			return null;
		}

		// Determine the name of the claim that contains the username
		if (StringUtils.isNotBlank(usernameClaimName)) {

			// Get username from configured username claim
			if (! relevantAssertion.getAttributes().isEmpty()) {
				for (SamlAttribute a : relevantAssertion.getAttributes()) {
					// The first attribute returning a non-null value for the claim wins.
					String claimValue = a.getValue(usernameClaimName);
					if (claimValue != null) {
						Logger.debug("Getting the authenticated username from the SAML Response. Using the configured claim \"" + usernameClaimName + "\".");
						return claimValue;
					}
				}

			}

			// There is no fallback to the NameID when the configured claim is missing.
			Logger.warn("Can't get authenticated username from SAML Response because the Assertion doesn't contain the configured Attribute " + usernameClaimName);
			return null;

		} else {

			// Get username from NameID
			Logger.debug("Getting the authenticated username from the SAML Response. Using the NameID");

			return relevantAssertion.getNameId();

		}

	}


	/**
	 * Returns the NameID and the attributes of the first Assertion with an AuthnStatement as JSON.
	 */
	public String getAttributes() {

		// Stays empty, giving an empty JSON object, when no suitable assertion exists.
		Map<String, Object> userInfoClaims = new HashMap<>();

		// Only use assertions covered by a verified signature
		SamlAssertion relevantAssertion = null;
		for (SamlAssertion a : assertions) {
			// Skip assertions that are not covered by a verified signature (if signed), these are not trustworthy
			if (signed && ! a.isCovered()) {
				continue;
			}
			if (! a.getAuthnStatements().isEmpty()) {
				relevantAssertion = a;
				break;
			}
		}
		if (relevantAssertion != null) {

			userInfoClaims.put("NameID", relevantAssertion.getNameId());

			if (! relevantAssertion.getAttributes().isEmpty()) {
				for (SamlAttribute a : relevantAssertion.getAttributes()) {
					a.addToMap(userInfoClaims);
				}
			}

		} else {
			Logger.warn("Can't get attributes from SAML Response because no included Assertion has an AuthnStatement");
		}

		return JsonUtil.toJson(userInfoClaims);

	}


	/**
	 * Reads the SAML Attributes and returns the first claim with the given name.
	 */
	public String getClaim(String claimName) {

		// Only use assertions covered by a verified signature
		for (SamlAssertion a : assertions) {
			// Skip assertions that are not covered by a verified signature (if signed), these are not trustworthy
			if (signed && ! a.isCovered()) {
				continue;
			}
			// Unlike the other getters, any trusted assertion is searched, with or without an
			// AuthnStatement, first match in document order.
			if (a.getAttributes().isEmpty()) {
				continue;
			}
			for (SamlAttribute attr : a.getAttributes()) {
				String value = attr.getValue(claimName);
				if (value != null) {
					return value;
				}
			}
		}

		Logger.debug("Did not find claim with name \"" + claimName + "\" in SAML Response.");
		return null;

	}


	/**
	 * Returns the InResponseTo attribute of the SAML Response, or null if it is missing.
	 */
	public String getInResponseTo() {
		if (response.getAttributeNode("InResponseTo") == null) {
			return null;
		}
		return response.getAttributeNode("InResponseTo").asText(false);
	}

}

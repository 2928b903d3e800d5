package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Client of the Swisscom All-in Signing Service (AIS, JSON DSS protocol) for one provider: starts
 * signature requests for the hashes of documents and polls pending ones. Signatures are made with
 * an on-demand certificate of the signer (the claimed identity with ":OnDemand-Qualified" or
 * ":OnDemand-Advanced"), asynchronously, after the signer's consent (a consent URL or the phone);
 * seals with the provider's claimed identity as it is, synchronously. The URLs and the claimed
 * identity come from the provider's settings. The requests go through HttpRequest, which presents
 * no TLS client certificate.
 */
public class SwisscomRequestBuilder {

	/** The authentication of a signer by the step-up on the phone of a mobile number. */
	public static final String defaultAuthMethod = "msisdn";

	private static final String PROFILE = "http://ais.swisscom.ch/1.1";
	private static final String RESULT_PENDING = "urn:oasis:names:tc:dss:1.0:profiles:asynchronousprocessing:resultmajor:Pending";
	private static final String RESULT_SUCCESS = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";

	private final RemoteSigProv provider;

	private SwisscomRequestBuilder(@NotNull RemoteSigProv provider) {
		this.provider = provider;
	}

	/** @param signUnit the provider's authentication unit; the caller closes it */
	@NotNull
	public static SwisscomRequestBuilder create(SigningUnit signUnit, @NotNull RemoteSigProv provider) {
		return new SwisscomRequestBuilder(provider);
	}

	/**
	 * Starts a signature with an on-demand certificate; the request stays pending until the signer
	 * has consented.
	 *
	 * @param endpoint the sign URL, null for the provider's
	 * @param msisdn the signer's mobile number, or null
	 * @param authMethod how the signer authenticates; only {@link #defaultAuthMethod} is known, it
	 *        sends the step-up to the phone of the mobile number
	 * @param qualified whether a qualified signature is made, else an advanced one
	 * @param requestId the ID of the request, the local signing ID
	 */
	@NotNull
	public SwisscomRequest startSigning(@Nullable String endpoint, @Nullable String msisdn, String authMethod, @NotNull SignatureDataSet[] documents,
			@NotNull Digest hashAlgorithm, boolean qualified, @NotNull String requestId) throws IOException {
		Map<String, Object> optionalInputs = optionalInputs(provider.getClaimedIdentity() + (qualified ? ":OnDemand-Qualified" : ":OnDemand-Advanced"), documents.length, true);
		boolean phoneStepUp = msisdn != null && defaultAuthMethod.equals(authMethod);
		optionalInputs.put("sc.CertificateRequest", phoneStepUp ? single("sc.StepUpAuthorisation", stepUp(msisdn, null, null)) : new LinkedHashMap<>());
		SwisscomRequest request = new SwisscomRequest(requestId, documents);
		send(request, endpoint, signRequest(requestId, optionalInputs, documents, hashAlgorithm));
		return request;
	}

	/**
	 * Seals the documents with the provider's identity; with a mobile number the seal waits for the
	 * confirmation on that phone.
	 *
	 * @param endpoint the sign URL, null for the provider's
	 * @param mobileOnly whether only the Mobile ID app may confirm; the AIS phone step-up has no such option, it is not sent
	 * @param forceDialog whether the phone always shows the dialog; not sent either, for the same reason
	 */
	@NotNull
	public SwisscomRequest startSealing(@Nullable String endpoint, boolean mobileOnly, @Nullable String msisdn, @NotNull SignatureDataSet[] documents,
			boolean forceDialog, @NotNull Digest hashAlgorithm, @Nullable String userMessage, @Nullable String language) throws IOException {
		String requestId = Base64Codec.encodeBase64Url(RequestContext.getSecureRandom().randomBytes(12));
		Map<String, Object> optionalInputs = optionalInputs(provider.getClaimedIdentity(), documents.length, msisdn != null);
		if (msisdn != null) {
			optionalInputs.put("sc.CertificateRequest", single("sc.StepUpAuthorisation", stepUp(msisdn, userMessage, language)));
		}
		SwisscomRequest request = new SwisscomRequest(requestId, documents);
		send(request, endpoint, signRequest(requestId, optionalInputs, documents, hashAlgorithm));
		return request;
	}

	/** @return the login hint naming the signer of the request: method and value, e.g. "msisdn:+41791234567" */
	@NotNull
	public String buildLoginHint(@NotNull SwisscomRequest request, @NotNull String loginHintValue) throws IOException {
		return request.getLoginHintMethod() + ":" + loginHintValue;
	}

	/** Asks the service for the state of a pending request and takes over the answer. */
	public void pollRequest(@NotNull SwisscomRequest request) throws IOException {
		Map<String, Object> optionalInputs = new LinkedHashMap<>();
		optionalInputs.put("ClaimedIdentity", single("Name", provider.getClaimedIdentity()));
		optionalInputs.put("async.ResponseID", request.getAsyncRequestId());
		Map<String, Object> pending = new LinkedHashMap<>();
		pending.put("@Profile", PROFILE);
		pending.put("OptionalInputs", optionalInputs);
		send(request, provider.getPendingUrl(), single("async.PendingRequest", pending));
	}

	private static Map<String, Object> optionalInputs(String claimedIdentity, int documentCount, boolean async) {
		List<String> profiles = new ArrayList<>();
		if (documentCount > 1) {
			profiles.add("http://ais.swisscom.ch/1.0/profiles/batchprocessing");
		}
		if (async) {
			profiles.add("urn:oasis:names:tc:dss:1.0:profiles:asynchronousprocessing");
			profiles.add("http://ais.swisscom.ch/1.1/profiles/ondemandcertificate");
			profiles.add("http://ais.swisscom.ch/1.1/profiles/redirect");
		}
		Map<String, Object> optionalInputs = new LinkedHashMap<>();
		optionalInputs.put("ClaimedIdentity", single("Name", claimedIdentity));
		optionalInputs.put("SignatureType", "urn:ietf:rfc:3369");
		optionalInputs.put("AdditionalProfile", profiles.toArray(new String[0]));
		optionalInputs.put("AddTimestamp", single("@Type", "urn:ietf:rfc:3161"));
		optionalInputs.put("sc.AddRevocationInformation", single("@Type", "BOTH"));
		return optionalInputs;
	}

	private static Map<String, Object> stepUp(String msisdn, String message, String language) {
		Map<String, Object> phone = new LinkedHashMap<>();
		phone.put("sc.MSISDN", msisdn);
		phone.put("sc.Message", message);
		phone.put("sc.Language", language);
		return single("sc.Phone", phone);
	}

	private static Map<String, Object> signRequest(String requestId, Map<String, Object> optionalInputs, SignatureDataSet[] documents, Digest hashAlgorithm) {
		List<Map<String, Object>> hashes = new ArrayList<>();
		for (int i = 0; i < documents.length; i++) {
			Map<String, Object> hash = new LinkedHashMap<>();
			hash.put("@ID", String.valueOf(i));
			hash.put("dsig.DigestMethod", single("@Algorithm", digestUri(hashAlgorithm)));
			hash.put("dsig.DigestValue", Base64Codec.encode(documents[i].getHash()));
			hashes.add(hash);
		}
		Map<String, Object> signRequest = new LinkedHashMap<>();
		signRequest.put("@RequestID", requestId);
		signRequest.put("@Profile", PROFILE);
		signRequest.put("OptionalInputs", optionalInputs);
		signRequest.put("InputDocuments", single("DocumentHash", hashes));
		return single("SignRequest", signRequest);
	}

	private static String digestUri(Digest digest) {
		switch (digest.getAlgorithmName()) {
			case "SHA-384":
				return "http://www.w3.org/2001/04/xmldsig-more#sha384";
			case "SHA-512":
				return "http://www.w3.org/2001/04/xmlenc#sha512";
			default:
				return "http://www.w3.org/2001/04/xmlenc#sha256";
		}
	}

	private static Map<String, Object> single(String name, Object value) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(name, value);
		return map;
	}

	/**
	 * Posts the request and takes the answer into the request: pending with the response ID and
	 * the consent URL, finished with the signatures, or canceled, timed out or failed.
	 */
	private void send(SwisscomRequest request, @Nullable String url, Map<String, Object> body) throws IOException {
		String target = url != null ? url : provider.getSignUrl();
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		String text;
		JsonObject response;
		try {
			UploadedFile answer = HttpRequest.send(target, "POST", headers, JsonUtil.toJson(body, false, true).getBytes(StandardCharsets.UTF_8),
					"application/json;charset=UTF-8", false, true, RequestContext.getCurrent().getProxyHost(), RequestContext.getCurrent().getProxyPort(),
					RequestContext.getCurrent().getProxyCredentials(), null, false);
			text = new String(answer.getContent(), answer.getCharset() == null ? "UTF-8" : answer.getCharset());
			response = JsonParser.parse(text).getObject("SignResponse");
		} catch (ServiceException | JsonParseException ex) {
			throw new IOException("The Swisscom signature request to '" + target + "' failed: " + ex.getMessage(), ex);
		}
		if (response == null) {
			throw new IOException("The Swisscom answer from '" + target + "' holds no SignResponse: " + text);
		}
		try {
			JsonObject result = response.getObject("Result");
			String major = result.getString("ResultMajor");
			String minor = result.has("ResultMinor") ? result.getString("ResultMinor") : null;
			JsonObject outputs = response.has("OptionalOutputs") ? response.getObject("OptionalOutputs") : new JsonObject();
			if (RESULT_PENDING.equals(major)) {
				request.setAsyncRequestId(outputs.getString("async.ResponseID"));
				if (outputs.has("sc.StepUpAuthorisationInfo")) {
					request.setRedirectUrl(outputs.getObject("sc.StepUpAuthorisationInfo").getObject("sc.Result").getString("sc.ConsentURL"));
				}
			} else if (RESULT_SUCCESS.equals(major)) {
				takeSignatures(request, response.getObject("SignatureObject"));
				request.setAsyncRequestId(null);
				request.setFinished(true);
			} else {
				request.setAsyncRequestId(null);
				if (minor != null && minor.endsWith("/cancel")) {
					request.setCanceled(true);
				} else if (minor != null && minor.endsWith("/timeout")) {
					request.setTimedOut(true);
				} else {
					JsonObject message = result.has("ResultMessage") ? result.getObject("ResultMessage") : null;
					request.setErrorMessage(message != null ? message.getString("$") : minor != null ? minor : major);
				}
			}
		} catch (JsonParseException ex) {
			throw new IOException("Unreadable Swisscom answer from '" + target + "': " + text, ex);
		}
	}

	/** Sets the CMS signature of each document: one Base64Signature, or one ExtendedSignatureObject a document (batch). */
	private static void takeSignatures(SwisscomRequest request, JsonObject signatureObject) throws JsonParseException {
		SignatureDataSet[] documents = request.getSignedDocs();
		if (signatureObject.has("Base64Signature")) {
			documents[0].setSignature(Base64Codec.decode(signatureObject.getObject("Base64Signature").getString("$")));
			return;
		}
		CasJsonArray signatures = signatureObject.getObject("Other").getObject("sc.SignatureObjects").getArray("sc.ExtendedSignatureObject");
		for (int i = 0; i < signatures.size(); i++) {
			JsonObject signature = signatures.getObject(i);
			int index = Integer.parseInt(signature.getString("@WhichDocument"));
			documents[index].setSignature(Base64Codec.decode(signature.getObject("Base64Signature").getString("$")));
		}
	}
}

/*
 * Drives a remote signing flow against a cloud signature consortium (CSC) service using OAuth2
 * authorization code with PKCE. The constructor checks the licence, reads the service's info
 * document and resolves the authorization and token endpoints that later calls rely on.
 * startSigning builds the URL the user's browser must visit and returns a SignerSelection carrying
 * the state, code verifier and data sets. completeSigning takes that same selection plus the
 * returned authorization code and exchanges the code for a SAD token. It then signs the first
 * hash, extends the transaction for the rest, and writes signatures and OCSP responses back into
 * the selection.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Helps with the processing of the cloud signature consortium API.
 */
public class CloudSigConsortiumApi {

    /**
     * Base URL to which /csc/v2/info, /csc/v2/signatures/signDoc and
     * /csc/v2/credentials/extendTransaction are appended; it is set before the info request so the
     * later calls share it.
     */
    private String cscBaseUrl;
    /**
     * Optional subject; when non-null, startSigning adds an HS256 account token naming it as sub,
     * otherwise no account token is sent.
     */
    private String signingSubject;
    /**
     * Prefix of the redirect URI; startSigning and completeSigning both append
     * /rest/signatureportal/v1/ui/SignatureProcess/ and an id, so both must build the same string
     * for the code exchange to match the authorization request.
     */
    private String redirectBaseUrl;
    /**
     * Filled by the constructor either from the issuer's JSON document or from the oauth2 base
     * URL; startSigning appends the query to it.
     */
    private String authorizationEndpoint;
    /**
     * Endpoint handed to OAuthClient in completeSigning to redeem the authorization code.
     */
    private String tokenEndpoint;
    /**
     * Sent as client_id in the authorization URL and as azp in the account token, and passed with
     * the secret to OAuthClient.
     */
    private String clientId;
    /**
     * Besides authenticating the token exchange, its UTF-8 bytes are hashed with SHA-256 to form
     * the HMAC key of the account token.
     */
    private String clientSecret;
    /**
     * Logo, name and description are all read from the info response, and the constructor throws
     * if any of the three is absent.
     */
    private String logoUrl;
    private String consortiumName;
    private String consortiumDescription;

    /**
     * Static lock shared by all instances so the two process-wide counters below change together
     * and their logged values stay consistent.
     */
    private static final Object counterLock = new Object();
    /**
     * Counts startSigning calls that passed the 1..50 size check since class load; it is only ever
     * incremented.
     */
    private static long signCallCount;
    /**
     * Running total of data sets over those calls; for example, a call with 3 data sets adds 3.
     */
    private static long signedDocumentCount;

    /**
     * Creates a CloudSigConsortiumApi instance for the provider prov.
     * @param prov The remote signature provider info
     * @return The instance
     * @throws ServiceException When an error occurs
     */
    public static CloudSigConsortiumApi fromProvider(RemoteSigProv prov) throws ServiceException {
        // Maps the provider record onto the constructor, and the CSC account id becomes the
        // signing subject, so a null account id just means no account token. The constructor
        // performs network requests, so this can block and throw ServiceException.
        return new CloudSigConsortiumApi(prov.getCloudSigCBaseUrl(), prov.getMabRedirectUri(), prov.getMabClientId(), prov.getMabClientSecret(), prov.getCloudSigCAccountId());
    }

    /**
     * Creates CloudSigConsortiumApi instance.
     * @param cscBaseUrl The cloud signature consortium base URL
     * @param redirectBaseUrl The redirect base URL
     * @param clientId The client ID
     * @param clientSecret The client secret
     * @param signingSubject The signing subject or null
     * @throws ServiceException When an error occurs
     */
    public CloudSigConsortiumApi(@NotNull String cscBaseUrl, @NotNull String redirectBaseUrl, @NotNull String clientId, @NotNull String clientSecret, String signingSubject) throws ServiceException {
        // The four null checks throw NullPointerException before the licence check or any request;
        // signingSubject alone may be null.
        Objects.requireNonNull(cscBaseUrl, "Cannot create instance of CloudSigConsortiumApi since the CSC base URL is null.");
        Objects.requireNonNull(redirectBaseUrl, "Cannot create instance of CloudSigConsortiumApi since the CSC redirect URL is null.");
        Objects.requireNonNull(clientId, "Cannot create instance of CloudSigConsortiumApi since the CSC client ID is null.");
        Objects.requireNonNull(clientSecret, "Cannot create instance of CloudSigConsortiumApi since the CSC secret is null.");
        // The licence is checked before any network traffic, so an unlicensed server never
        // contacts the provider.
        if (!RequestContext.getCurrent().getLicence().hasSignAtRemoteTrustcenter())
            throw new ServiceException("Cannot create instance of CloudSigConsortiumApi. Licence option is missing.");
        this.cscBaseUrl = cscBaseUrl;
        final String cscInfoUrl = cscBaseUrl + "/csc/v2/info";
        final UploadedFile response;
        try {
            Map requestHeaders = new HashMap();
            requestHeaders.put("Accept", "application/json");
            // POSTs an empty body with a JSON content type; any failure is rewrapped as
            // ServiceException naming the URL.
            response = HttpRequest.send(cscInfoUrl, "POST", requestHeaders, new byte[0], "application/json", false, true, null, 0, null, null, false);
        } catch (Exception e) {
            throw new ServiceException("Could not retrieve the cloud signature consortium info URL from '" + cscInfoUrl + "': " + e.getMessage(), e);
        }
        // The JSON check uses the value from getContentType, compared case-insensitively by prefix,
        // so a value followed by parameters still passes. The body is then decoded with the value
        // from getCharset, or with UTF-8 when that is null.
        final String contentType = response.getContentType();
        if (!(null != contentType && contentType.toLowerCase().startsWith("application/json")))
            throw new ServiceException("The cloud signature consortium info URL response is no JSON but " + contentType);
        String contentText = null;
        JsonObject rootObj;
        try {
            final String encoding = response.getCharset();
            contentText = new String(response.getContent(), null == encoding ? "UTF-8" : encoding);
            rootObj = JsonParser.parse(contentText);
        } catch (Exception e) {
            throw new ServiceException("Unparseable cloud signature consortium info URL response: " + contentText + ": " + e.getMessage(), e);
        }
        logoUrl = rootObj.getString("logo");
        if (null == logoUrl)
            throw new ServiceException("logo URL missing in the cloud signature consortium info URL response: " + contentText);
        consortiumName = rootObj.getString("name");
        if (null == consortiumName)
            throw new ServiceException("'name' missing in the cloud signature consortium info URL response: " + contentText);
        consortiumDescription = rootObj.getString("description");
        if (null == consortiumDescription)
            throw new ServiceException("'description' missing in the cloud signature consortium info URL response: " + contentText);
        // Either oauth2 or oauth2Issuer must be present; when both are, the issuer branch is taken
        // and oauth2 is ignored.
        String oauth2Url = rootObj.getString("oauth2");
        final String oauth2IssuerUrl = rootObj.getString("oauth2Issuer");
        if (null == oauth2Url && null == oauth2IssuerUrl)
            throw new ServiceException("oauth2 and oauth2IssuerUrl URL missing in the cloud signature consortium info URL response: " + contentText);
        if (null != oauth2IssuerUrl) {
            final UploadedFile oAuthConfigResponse;
            try {
                Map requestHeaders = new HashMap();
                requestHeaders.put("Accept", "application/json");
                // The issuer URL is fetched as given, with no path appended, and
                // authorization_endpoint and token_endpoint are read from the returned JSON.
                oAuthConfigResponse = HttpRequest.send(oauth2IssuerUrl, "GET", requestHeaders, null, null, false, true, null, 0, null, null, false);
            } catch (Exception e) {
                throw new ServiceException("Could not retrieve the cloud signature consortium info URL from '" + oauth2IssuerUrl + "': " + e.getMessage(), e);
            }
            final String contentType2 = oAuthConfigResponse.getContentType();
            if (!(null != contentType2 && contentType2.toLowerCase().startsWith("application/json")))
                throw new ServiceException("The cloud signature consortium oauth2IssuerContentType URL response is no JSON but " + contentType2);
            String oauthContentText = null;
            JsonObject oAuthConfigObj;
            try {
                final String encoding = oAuthConfigResponse.getCharset();
                oauthContentText = new String(oAuthConfigResponse.getContent(), null == encoding ? "UTF-8" : encoding);
                oAuthConfigObj = JsonParser.parse(oauthContentText);
            } catch (Exception e) {
                throw new ServiceException("Unparseable cloud signature consortium oauth2Issuer URL response: " + oauthContentText + ": " + e.getMessage(), e);
            }
            this.authorizationEndpoint = oAuthConfigObj.getString("authorization_endpoint");
            if (null == authorizationEndpoint)
                throw new ServiceException("authorization_endpoint URL missing in the cloud signature consortium oauth2Issuer response: " + oauthContentText);
            tokenEndpoint = oAuthConfigObj.getString("token_endpoint");
            if (null == tokenEndpoint)
                throw new ServiceException("token_endpoint URL missing in the cloud signature consortium oauth2Issuer response: " + oauthContentText);
        } else {
            // Normalizes the trailing slash, so a base B and B/ both give B/oauth2/authorize and
            // B/oauth2/token.
            if (!oauth2Url.endsWith("/"))
                oauth2Url = oauth2Url + "/";
            this.authorizationEndpoint = oauth2Url + "oauth2/authorize";
            this.tokenEndpoint = oauth2Url + "oauth2/token";
        }
        // Every path above either sets both endpoints to non-null values or throws, so any
        // constructed instance has both endpoints set.
        this.redirectBaseUrl = redirectBaseUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.signingSubject = signingSubject;
    }

    /**
     * Starts the signing process.
     * @param signatureDataSets The documents which shall be signed
     * @param hashAlgorithm The hash algorithm; SHA-256 is used regardless
     * @param isQes Whether a qualified electronic signature shall be created
     * @param isQeSeal Whether a qualified electronic seal shall be created - this takes precedence over QES if both are 'true'
     * @param auxId The id appended to the redirect URL, also used as state when given
     * @return The signer selection object holding the parameters for the sign call
     * @throws ParseException When an error occurs
     * @throws UnsupportedEncodingException When an error occurs
     */
    public SignerSelection startSigning(SignatureDataSet[] signatureDataSets, Digest hashAlgorithm, boolean isQes, boolean isQeSeal, String auxId) throws ParseException, UnsupportedEncodingException {

        // Both bounds are checked before the counters change, so rejected calls are not counted; a
        // batch of 50 passes, while 51 or 0 fails.
        if (signatureDataSets.length > 50)
            throw new ParseException("sign8 does not allow more than 50 hashes per signature request.", 0);

        if (signatureDataSets.length < 1)
            throw new ParseException("A signature request for the cloud signature consortium API must contain at least one hash.", 0);

        synchronized (counterLock) {
            signCallCount++;
            signedDocumentCount += signatureDataSets.length;
            Logger.info("This will be the " + signCallCount + "th CSC API signature call since this server has started. Signed documents counter will be " + signedDocumentCount + ".");
        }

        // State is auxId when given; otherwise it is 9 random bytes base64url encoded, which is 12
        // characters, since 9 bytes divide evenly into three 3-byte groups.
        final String state = Optional.ofNullable(auxId).orElseGet(() -> {
            final byte[] rndBytes = RequestContext.getSecureRandom().randomBytes(9);
            return Base64Codec.encodeBase64Url(rndBytes);
        });

        // PKCE verifier: 36 random bytes encoded to 48 base64url characters. The encoded ASCII
        // bytes, not the raw random bytes, are what gets hashed here and later sent to the token
        // endpoint.
        final byte[] codeVerifier = Base64Codec.encodeUrlToBytes(RequestContext.getSecureRandom().randomBytes(36));
        final String codeVerifierText = new String(codeVerifier, StandardCharsets.UTF_8);

        final Sha256Digest codeChallengeHashProducer = new Sha256Digest();
        codeChallengeHashProducer.update(codeVerifier);
        final byte[] codeChallengeDigest = codeChallengeHashProducer.digest();

        // S256 challenge: base64url of the SHA-256 of the verifier's bytes. Only this goes into
        // the URL, while the verifier stays in the SignerSelection.
        final String codeChallenge = Base64Codec.encodeBase64Url(codeChallengeDigest);

        // Only the first data set's hash is placed in the authorization URL, while numSignatures
        // announces the full count; completeSigning adds the remaining hashes later through
        // extendTransaction.
        final String hashes = Base64Codec.encodeBase64Url(signatureDataSets[0].getHash());
        String hashAlgorithmOID = new Sha256Digest().getAlgorithmOid().getOidString();

        // With isQeSeal and isQes both false the qualifier is eu_eidas_aes. Only the redirect URI
        // is URL-encoded; the other parts are appended as they are.
        String query = authorizationEndpoint + "?response_type=code&client_id=" + clientId
                + "&redirect_uri=" + URLEncoder.encode(redirectBaseUrl + "/rest/signatureportal/v1/ui/SignatureProcess/" + auxId, "UTF-8")
                + "&scope=credential&code_challenge=" + codeChallenge + "&code_challenge_method=S256&signatureQualifier=" + (isQeSeal ? "eu_eidas_qeseal" : (isQes ? "eu_eidas_qes" : "eu_eidas_aes")) + "&numSignatures=" + signatureDataSets.length
                + "&hashes=" + hashes + "&hashAlgorithmOID=" + hashAlgorithmOID + "&state=" + state;
        // The account token is an HS256 JWT with sub, iat in seconds since the epoch, a jti from 6
        // random bytes (8 base64 characters), an iss built from the format version, and azp set to
        // the client id.
        if (null != signingSubject) {
            final Map headerParams = new HashMap();
            headerParams.put("alg", "HS256");
            headerParams.put("typ", "JWT");
            final byte[] jwtId = new byte[6];
            RequestContext.getSecureRandom().nextBytes(jwtId);

            final Map claimParams = new HashMap();
            claimParams.put("sub", signingSubject);
            claimParams.put("iat", System.currentTimeMillis() / 1000l);
            claimParams.put("jti", Base64Codec.encode(jwtId));
            claimParams.put("iss", "SecPKI " + VersionInfo.getFormatVersion());
            claimParams.put("azp", clientId);

            // These named locals only label the fixed createJwt arguments.
            final PublicKey noKeyBinding = null;
            final boolean noChallengeParams = false;
            final boolean sortParams = false;

            // the HMAC key of the account token is the SHA-256 hash of the client secret
            final Sha256Digest digester = new Sha256Digest();
            digester.update(clientSecret.getBytes(StandardCharsets.UTF_8));
            final String jwt = JwkFactory.createJwt(headerParams, claimParams, noChallengeParams, noKeyBinding, digester.digest(), sortParams);
            // A compact JWT consists of base64url parts joined by dots, characters that are safe
            // in a query string.
            query = query + "&account_token=" + jwt;
        }
        // The logged URL contains the code challenge and, when present, the account token.
        Logger.debug("The browser of the user must be redirected to '" + query + "' to approve the remote signature.");

        // The selection carries everything completeSigning needs: the data sets to fill, the
        // verifier for the token exchange and, through setState, the id used in the redirect URI.
        final SignerSelection signerSelection = new SignerSelection(query, signatureDataSets, codeVerifierText);
        signerSelection.setState(state);
        return signerSelection;
    }

    /**
     * Completes the signing process.
     * @param signerSelection The signer selection object holding the parameters for the sign call
     * @param authCode The authorization code as received from the sign-service provider via the redirect URL
     * @throws IOException When an error occurs
     * @throws ParseException When an error occurs
     */
    public void completeSigning(@NotNull SignerSelection signerSelection, @NotNull String authCode) throws IOException, ParseException {
        // Both arguments are checked before the token request, so a null never reaches the
        // provider.
        Objects.requireNonNull(signerSelection, "The cloud signature consortium API sign request to retrieve the signatures from the remote " +
                "signature service is null.");
        Objects.requireNonNull(authCode, "The authorization code to retrieve the signatures from the remote signature " +
                "provider via CSC API is null.");

        // OAuthClient takes its connection settings from the current request context;
        // signDocuments also reads that context, for proxy settings.
        final OAuthClient oAuthClient = new OAuthClient(tokenEndpoint, null, RequestContext.getCurrent().getConnectionSettings(),
                null, clientId, clientSecret, null, null, true);

        // Redeeming the code needs the same verifier whose challenge went into the authorization
        // URL, and the same redirect URI, which ends in the auxId kept as state.
        final DelegatedTokenInfo delegatedTokenInfo = oAuthClient.exchangeAuthorizationCode(authCode, redirectBaseUrl + "/rest/signatureportal/v1/ui/SignatureProcess/" + signerSelection.getState(), signerSelection.getCodeVerifier());

        // The access token serves as the SAD for the first signDoc call; it is replaced by the one
        // from extendTransaction before the remaining documents are signed.
        String sad = delegatedTokenInfo.getAccessToken();
        final String credentialID = delegatedTokenInfo.getCredentialId();

        final SignatureDataSet[] signatureDataSets = signerSelection.getSignatureDataSets();
        // The first document is always signed alone with the original SAD; for a single data set
        // this is the whole signing.
        signDocuments(signerSelection, sad, credentialID, signatureDataSets, 0, 1);

        // Example with 3 data sets: index 0 is signed above, extendTransaction receives the hashes
        // of indices 1 and 2, and the second signDoc call covers offset 1 with length 2.
        if (signatureDataSets.length > 1) {
            final HashMap<String, Object> params = new HashMap<>();
            params.put("SAD", sad);
            params.put("credentialID", credentialID);
            final String hashAlgorithmOID = new Sha256Digest().getAlgorithmOid().getOidString();
            params.put("hashAlgorithmOID", hashAlgorithmOID);
            final List<String> hashes = new ArrayList<>();
            for (int i = 1; i < signatureDataSets.length; i++) {
                // Standard base64 here, unlike the base64url hash placed in the authorization URL.
                final String base64hash = Base64Codec.encode(signatureDataSets[i].getHash());
                hashes.add(base64hash);
            }
            params.put("hashes", hashes.toArray(new String[0]));
            final String postData = JsonUtil.toJson(params, true, true);

            final Map headers = new HashMap();
            headers.put("Accept", "application/json");
            headers.put("Authorization", "Bearer " + sad);

            // This call passes no proxy, unlike signDoc, which uses the request context's proxy
            // host, port and credentials.
            final String url = cscBaseUrl + "/csc/v2/credentials/extendTransaction";
            final UploadedFile response;
            try {
                // Only ServiceException is converted to IOException; other exceptions from send
                // are not caught here.
                response = HttpRequest.send(url, "POST", headers, postData.getBytes(StandardCharsets.UTF_8), "application/json", false, true, null, 0, null, null, false);
            } catch (ServiceException e) {
                throw new IOException("Could not send a request to the cloud signature consortium API provider with access token: " + e.getMessage(), e);
            }

            String str = null;
            try {
                final String encoding = response.getCharset();
                str = new String(response.getContent(), null == encoding ? "UTF-8" : encoding);
            } catch (Exception e) {
                Logger.error(e);
                throw new ParseException("Unreadable CSC extend transaction response: " + str + ": " + e.getMessage(), 0);
            }

            final String fieldName = response.getContentType();
            if (!(null != fieldName && fieldName.toLowerCase().startsWith("application/json")))
                throw new ParseException("The extend transaction response from the cloud signature consortium API provider " +
                        "with access token is no JSON but " + fieldName, 0);

            final JsonObject responseJson;
            try {
                responseJson = JsonParser.parse(str);
            } catch (Exception e) {
                Logger.error("Unparseable CSC extend transaction response: " + str);
                throw new ParseException("Unparseable CSC extend transaction response: " + str + ": " + e.getMessage(), 0);
            }
            // The SAD from this response authorizes the remaining hashes; if it is missing, the
            // method throws before any further signing.
            sad = responseJson.getString("SAD");
            if (null == sad)
                throw new ParseException("SAD missing in CSC extend transaction response: " + str, 0);

            signDocuments(signerSelection, sad, credentialID, signatureDataSets, 1, signatureDataSets.length - 1);
        }
    }

    /**
     * Posts one signDoc request covering signatureDataSets[offset] through
     * signatureDataSets[offset + len - 1], each as its own documentDigests entry with a single
     * hash. It hands the parsed reply to applySignResponse with the same offset, so the signatures
     * land at matching indices.
     */
    private final void signDocuments(SignerSelection signerSelection, @NotNull String sad, @NotNull String credentialID, @NotNull SignatureDataSet[] signatureDataSets, int offset, int len) throws IOException, ParseException {
        Objects.requireNonNull(sad, "The access token to call the cloud signature consortium API signDoc function at the remote signature service is null.");
        Objects.requireNonNull(credentialID, "The credentialID to call the cloud signature consortium API signDoc function at the remote signature service is null.");
        Objects.requireNonNull(signatureDataSets, "The document signature array to call the cloud signature consortium API signDoc function at the remote signature service is null.");

        final Map<String, Object> params = new HashMap<>();
        params.put("credentialID", credentialID);
        params.put("operationMode", "S");
        // Validation info is requested so that applySignResponse can collect OCSP responses from
        // the reply.
        params.put("returnValidationInfo", true);
        final List<Map> documentDigests = new ArrayList<>();

        for (int i = offset; i < offset + len; i++) {
            final SignatureDataSet signatureDataSet = signatureDataSets[i];
            final Map<String, Object> signatureDataSetParams = new HashMap<>();
            documentDigests.add(signatureDataSetParams);
            final String base64hash = Base64Codec.encode(signatureDataSet.getHash());
            signatureDataSetParams.put("hashes", new String[]{base64hash});
            final String hashAlgorithmOID = new Sha256Digest().getAlgorithmOid().getOidString();
            signatureDataSetParams.put("hashAlgorithmOID", hashAlgorithmOID);
            // The algorithm and format values are fixed for every entry; only the hash differs
            // between entries.
            final String signAlgo = ObjectIdentifier.of(ObjectIdentifier.SHA256_WITH_RSA).getOidString();
            signatureDataSetParams.put("signAlgo", signAlgo);
            signatureDataSetParams.put("signature_format", "P");
            signatureDataSetParams.put("conformance_level", "Ades-B-LT");
            signatureDataSetParams.put("signed_envelope_property", "Detached");
        }
        params.put("documentDigests", documentDigests.toArray(new HashMap[0]));
        final String postData = JsonUtil.toJson(params, true, true);

        final String url = cscBaseUrl + "/csc/v2/signatures/signDoc";
        final Map headers = new HashMap();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + sad);
        final UploadedFile signDocResponse;
        try {
            // Unlike the info and extendTransaction calls, this request goes through the proxy
            // configured in the current request context.
            signDocResponse = HttpRequest.send(url, "POST", headers, postData.getBytes(StandardCharsets.UTF_8), "application/json", false, true, RequestContext.getCurrent().getProxyHost(), RequestContext.getCurrent().getProxyPort(), RequestContext.getCurrent().getProxyCredentials(), null, false);
        } catch (ServiceException e) {
            throw new IOException("Could not send a sign-request to a cloud signature consortium API provider with access token: " + e.getMessage(), e);
        }

        String str = null;
        try {
            final String encoding = signDocResponse.getCharset();
            str = new String(signDocResponse.getContent(), null == encoding ? "UTF-8" : encoding);
        } catch (Exception e) {
            Logger.error(e);
            throw new ParseException("Unreadable CSC sign doc response: " + str + ": " + e.getMessage(), 0);
        }

        final String fieldName = signDocResponse.getContentType();
        // When the reply is not JSON, the decoded body is logged before failing, since the
        // exception message carries only the content type.
        if (!(null != fieldName && fieldName.toLowerCase().startsWith("application/json"))) {
            Logger.error("The sign doc response from the CSC API provider is: " + str);
            throw new ParseException("The sign doc response from the cloud signature consortium API provider " +
                    "with access token is no JSON but '" + fieldName + "'.", 0);
        }

        // Any exception from parsing or from applySignResponse, including its own ParseException,
        // is logged and rewrapped as an unparseable response quoting the raw body.
        try {
            final JsonObject responseJson = JsonParser.parse(str);
            applySignResponse(signerSelection, responseJson, str, offset);
        } catch (Exception e) {
            Logger.error(e);
            throw new ParseException("Unparseable CSC sign doc response: " + str + ": " + e.getMessage(), 0);
        }
    }

    /**
     * Decodes each SignatureObject entry from base64 and stores it on the data set at offset + i,
     * so the i-th returned signature belongs to the i-th hash sent.
     */
    private static void applySignResponse(SignerSelection signerSelection, JsonObject responseJson, String responseText, int offset) throws ParseException, JsonParseException {
        final CasJsonArray signatureObjects = responseJson.getArray("SignatureObject");
        if (null == signatureObjects)
            throw new ParseException("SignatureObject missing in cloud signature consortium API signDoc response: " + responseText, 0);

        final List<String> signatureObjectsValues = signatureObjects.getStringValues();

        final SignatureDataSet[] signatureDataSets = signerSelection.getSignatureDataSets();
        for (int i = 0; i < signatureObjectsValues.size(); i++) {
            final byte[] rawSigObj = Base64Codec.decode(signatureObjectsValues.get(i));
            signatureDataSets[offset + i].setSignature(rawSigObj);
        }

        final JsonObject validationInfo = responseJson.getObject("validationInfo");
        // Without validationInfo or an ocsp array, the OCSP responses already stored on the
        // selection are left as they are.
        if (null != validationInfo) {
            final CasJsonArray oCspValuesArray = validationInfo.getArray("ocsp");
            if (null != oCspValuesArray) {
                final List<String> oCspValues = oCspValuesArray.getStringValues();
                final List<byte[]> rawOCspValues = new ArrayList<>();
                final Iterator<String> it = oCspValues.iterator();
                while (it.hasNext()) {
                    final String oCspValue = it.next();
                    rawOCspValues.add(Base64Codec.decode(oCspValue));
                }

                // New OCSP responses come first, and any stored by an earlier call are appended
                // after them, so responses from both signDoc calls are kept.
                final byte[][] oldOCspResponses = signerSelection.getOcspResponses();
                if (null != oldOCspResponses)
                    rawOCspValues.addAll(Arrays.asList(oldOCspResponses));

                signerSelection.setOcspResponses(rawOCspValues.toArray(new byte[0][]));
                Logger.trace("OCSP response taken from the CSC API signDoc response.");
            }
        }
        // The selection is marked only once the last document has received its signature.
        if (offset + signatureObjectsValues.size() >= signatureDataSets.length)
            signerSelection.markSigned();
    }
}

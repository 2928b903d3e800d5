package welroren.secsignerext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The <b>DTrustCsmClient</b> is a client to a D-Trust certificate service management (CSM)
 * server, talking CMP over HTTP.
 */
public class DTrustCsmClient
{
    /**
     * The CMP endpoint at which the D-Trust CSM is reachable.
     */
    @NotNull
    private String endpoint;

    /**
     * The sign unit to be used for signing requests to the CSM.
     */
    @NotNull
    private SigningUnit signUnit;
    
    /**
     * Created once per client and reused for every request; it carries the signing callback.
     */
    @NotNull
    private CmpSession cmpSession;
    

    /**
     * Construct a DTrustCsmClient for the D-Trust CSM endpoint.
     *
     * @param cmpEndpoint is the CMP endpoint of the issuer CSM
     * @param signUnit is the sign unit for signing the requests
     */
    public DTrustCsmClient(@NotNull String cmpEndpoint, @NotNull SigningUnit signUnit) {
        // Null arguments fail at construction with these messages, not at the first request.
        this.endpoint = Objects.requireNonNull(cmpEndpoint,
                "Cannot create CSM. The CMP endpoint is null.");
        this.signUnit = Objects.requireNonNull(signUnit,
                "Cannot create CSM. The system token sign unit is null.");
        
        // create the CMP session to be used to exchange messages with the CSM CMP endpoint
        SecureRandomSource csprng = RequestContext.getSecureRandom();
        this.cmpSession = new CmpSession(csprng);
        
        // Now set the callback that signs with the sign unit
        SignUnitCallback signUnitCallback = new SignUnitCallback(signUnit);
        // Set before any request is sent, so every message exchanged through the session can be
        // signed with the sign unit.
        cmpSession.setCallback(signUnitCallback);
    }

    /**
     * Sends a certificate request to the CSM service and polls until the CSM has answered.
     * 
     * @param params the certificate request parameters.
     * @param profile the certificate profile.
     * @param type the type of certificate to be requested.
     * @param subject the subject of the requested certificate.
     * @param emailAddr the email address to be added to the certificate.
     * @param dns the array of DNS entries to be added to the certificate or null if none shall be added.
     * @param banner passed on to the request message.
     * @param action passed on to the request message.
     * @return the generated certificates.
     * @throws ParseException if a response message cannot be parsed.
     * @throws IOException if a request to the CSM service cannot be sent.
     * @throws XmlCryptoException
     * @throws ServiceException if the CSM response cannot be parsed.
     * @throws ConfigException
     */
    public Certificate2[] requestCertificate(
        CertificateRequestParams params, CertificateProfile profile, String type,
        DistinguishedName subject, String emailAddr, String[] dns, String banner, String action)
            throws ParseException, IOException, XmlCryptoException, ServiceException, ConfigException
    {
        Logger.info("Will request a '" + type + "' certificate "
            + "at the CSM at '" + this.endpoint + "'. The certificate shall be issued to "
            + subject + ", email=" + emailAddr + ", DNS=" +
            (dns == null ? "<null>" : Arrays.toString(dns)) + ".");

        // A 32-bit random value, from 0 to 2^32-1. The same value goes into the initial request
        // and every poll.
        BigInteger random = new BigInteger(32, RequestContext.getSecureRandom());
        PkiMessage certRequest;
        
        certRequest = new PkiMessage(this.signUnit.getCertificate(), type, random, subject, emailAddr,
                null, dns, params, profile, banner, action);
        Logger.trace("Certificate request message to the D-Trust CSM: " + certRequest);

        
        // We have to send, then poll as long as the response asks for it.
        byte[] senderKeyId = null;
        // Polling continues while the latest response reports accepted, and ends only on a
        // response that does not.
        PkiMessage response = sendCmpRequest(certRequest);
        // The sender key ID comes from the first response only and is reused for every poll.
        senderKeyId = response.getSenderKeyId();

        // TODO: this loop has no upper bound on the number of polls
        while (response.isAccepted()) {
            // we now have to poll the CSM for the response
            PkiMessage pollRequest = new PkiMessage(signUnit.getCertificate(), random, senderKeyId);

            // Waits five seconds between polls. An interrupt is logged, the interrupt flag is
            // restored and the request ends with an InterruptedIOException.
            try {
                // sleep 5 seconds to avoid immediate spinning
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.warn("Interrupted while waiting to poll the D-Trust CSM: " + e.getMessage());
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting to poll the D-Trust CSM.");
            }

            response = sendCmpRequest(pollRequest);
        }

        // Returned as received, null or empty included.
        Certificate2[] cert = response.getCertificates();
        
        // This flag on the final response is only logged; the certificates are returned anyway.
        if (response.isPollRequired()) {
            Logger.warn("The D-Trust CSM has generated the requested certificate but with modifications. "
                    + "The certificate is  "
                    + (cert == null || cert.length < 1 ? "null" : cert[0]));
        }
        
        return (cert);
    }

    /**
     * Revokes a certificate at the CSM.
     * 
     * @param certificateToRevoke the certificate to revoke with the CSM.
     * @param razcode the reason for revocation.
     * @throws ParseException if a response message cannot be parsed.
     * @throws IOException if a request to the CSM service cannot be sent.
     * @throws ServiceException if the CSM response cannot be parsed.
     * @throws ConfigException
     */
    public void revokeCertificate(Certificate2 certificateToRevoke, int razcode)
        throws ParseException, IOException, ServiceException, ConfigException
    {

        // Rejected before the log line below, which reads the certificate.
        Objects.requireNonNull(certificateToRevoke, "The certificate to be revoked at the D-Trust CSM is null.");
        Logger.info("Will revoke the certificate of '"
            + certificateToRevoke.getSubjectName() +
            "', issued by '" + certificateToRevoke.getIssuerName().toFullString() + "' with SN=" +
            certificateToRevoke.getSerialNumber() + " at the CSM at '" + this.endpoint + "'.");

        new BigInteger(32, RequestContext.getSecureRandom());
        PkiMessage revokeRequest = new PkiMessage(signUnit.getCertificate(),
                certificateToRevoke, razcode);
        Logger.trace("Certificate revocation message to the D-Trust CSM: " + revokeRequest);

        // The response content is not inspected; only transport, content-type and parse errors
        // surface.
        sendCmpRequest(revokeRequest);
    }

    /**
     * Send a message to the CSM and get the response.
     *
     * @param requestMessage is the message to be sent to the CSM.
     * @return the received response message
     * @throws IOException
     * @throws ParseException
     * @throws ServiceException
     * @throws MalformedURLException
     */
    private final PkiMessage sendCmpRequest(PkiMessage requestMessage)
        throws IOException, ParseException, ServiceException, MalformedURLException
    {
        // sign the protection data of the message with the sign unit
        Sha256Digest digest = new Sha256Digest();
        // The signature is added to the message before encode() below. Encoding first would send
        // the message without it.
        byte[] protectionDataRequest = requestMessage.getProtectedPartHash();

        byte[] digestInfoBytes = RsaPaddingUtils.encodeDigestInfo(protectionDataRequest);
        boolean addImprint = false;
        boolean getSig = false;
        byte[] sig = signUnit.sign(protectionDataRequest, digestInfoBytes, digest,
                                                    false, addImprint, null, getSig);

        requestMessage.setSignature(sig);

        byte[] requestContent = requestMessage.getEncoded();

        HttpRequest2 httpRequest;
        UploadedFile httpResponse;

        try {
            Map<String, String> requestHeaderParams = new HashMap<>();
            // Both the Accept header and the request content type use application/pkixcmp, the
            // CMP-over-HTTP media type.
            requestHeaderParams.put("Accept", "application/pkixcmp");

            httpRequest = new HttpRequest2(this.endpoint, // the serviceURL
                "POST", // the request method
                cmpSession,
                0,
                Integer.MAX_VALUE,
                null,
                true,
                30,
                requestHeaderParams, // the request header map for the message
                requestContent, // The CMP message that will be sent to the service
                "application/pkixcmp",
                false
            );
            httpRequest.send();
            httpResponse = httpRequest.getResponse(false);

        } catch (ServiceException e) {
            // Transport failures surface as IOException, matching the declared exceptions of the
            // callers.
            throw new IOException(
                "Could not send a request to the D-Trust CSM: "
                    + e.getMessage(), e);
        }

        // Check whether the response is a CMP message
        boolean isCmpResponse = false;

        String[] contentTypes = httpRequest.getHeaderValues("Content-Type");
        if (null != contentTypes && contentTypes.length > 0)
        {
            // Only the first Content-Type value counts. It is lower-cased and matched by prefix,
            // so parameters such as a charset are accepted.
            String actualContentType = contentTypes[0].toLowerCase();
            isCmpResponse = actualContentType.startsWith("application/pkixcmp");
        }

        // A non-CMP response, such as an HTML error page, fails here before any parsing is tried.
        if (!isCmpResponse) {
            throw new ParseException("The response from the D-Trust CSM is no CMP but "
                + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);
        }

        // The http response seems to be ok, now let's try to parse it:
        try {
            return new PkiMessage(httpResponse.getContent());
        } catch (Exception e) {
            // Any parse failure, runtime exceptions included, becomes a ServiceException.
            throw new ServiceException("CSM response cannot be parsed.", e);
        }
    }

    /**
     * Closes the sign unit used for the CSM requests.
     * 
     * @throws ConfigException
     */
    public void close() throws ConfigException {
        Logger.debug("Closing the sign unit " + signUnit + " since the D-Trust CSM request has been made.");
        // Closes the sign unit the caller passed in, so this client can no longer sign requests.
        signUnit.close();
    }

    /**
     * Replaces single quotation marks in the given string with blanks.
     * 
     * @param original the original string.
     * @return the string not containing any single quotation marks.
     */
    public static String stripSingleQuotes(String original)
    {
        // Each single quote becomes a blank and the length stays the same, so "it's" becomes "it
        // s". Null input throws NullPointerException.
        return original.replace('\'', ' ');
    }

}

package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.dave.bo.CertOcspResp;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserStatus;

/**
 * Handles exactly one OCSP-over-HTTP request, entirely in the constructor. It either writes one
 * HTTP response to out or throws. Responses are either signed freshly per request or taken
 * pre-produced from CertOcspResp, depending on the server settings.
 */
public class OcspRequestHandler
{

	/**
	 * Reads an OCSP request from the InputStream and sends an OCSP response into the OutputStream. Both streams are connected to the
	 * TCP socket which is already connected to the other side when this method is called.
	 * 
	 * @param in InputStream to read the OCSP request from.
	 * @param out OutputStream to write the OCSP response into.
	 * @param clientAddress IP address of the OCSP client which sent the request over the InputStream.
	 * @param allowedClientAddresses contains the allowed IP addresses of OCSP clients, or null to not restrict them by this set
	 * @param requestContext RequestContext to use
	 * @param c DB connection.
	 * @throws IOException If the OCSP request cannot be read or the OCSP response cannot be written.
	 * @throws ServiceException If the OCSP request is too long or no OCSP response could be produced.
	 */
	public OcspRequestHandler(InputStream in, OutputStream out, InetAddress clientAddress, Set<InetAddress> allowedClientAddresses,
			RequestContext requestContext, Connection c) throws IOException, ServiceException
	{
		// Used only for the timing log written at the end.
		final long startTimeMillis = System.currentTimeMillis();
		ServerSettings serverSettings = requestContext.getServerSettings();
		final String organization = serverSettings.getOrganization();
		final boolean ocspResponsesMustBeSigned = serverSettings.isOcspSigningRequired();
		// Despite its name, this holds the organization ID. It is used below as OrgId and to pick
		// the active signing unit and the chain validator.
		final Long ocspCertIdIssuerId = RequestContext.getCurrent().lookUpOrganizationId(organization, c);

		HttpRequest3 httpRequest = new HttpRequest3(in);
		String[] xForwardedFor = httpRequest.getXForwardedFor();
		if (null != xForwardedFor) Logger.debug("OCSP request via HTTP contains X-Forwarded-For header: " + Arrays.toString(xForwardedFor));
		String fromHeader = httpRequest.getHost();
		if (null != fromHeader) Logger.debug("OCSP request via HTTP contains Host header: " + fromHeader);
		if (httpRequest.getRequestType() != 3) { // 3: POST
			String errorMessage = "HTTP POST expected.";
			writeHttpError(out, errorMessage);
			throw new IOException(errorMessage);
		}
		String contentType = httpRequest.getContentType();
		if (null == contentType) {
			String errorMessage = "No Content-Type header found in HTTP request.";
			writeHttpError(out, errorMessage);
			throw new IOException(errorMessage);
		}
		if (!"application/ocsp-request".equalsIgnoreCase(contentType)) {
			String errorMessage = "Expected a HTTP POST with Content-Type application/ocsp-request.";
			writeHttpError(out, errorMessage);
			throw new IOException(errorMessage);
		}
		long contentLength = httpRequest.getContentLength();
		// Any value below 1 is refused, so an empty body is rejected as well as a missing header.
		if (contentLength < 1) {
			String errorMessage = "Missing Content-Length header in OCSP over HTTP request.";
			writeHttpError(out, errorMessage);
			throw new IOException(errorMessage);
		}
		// 102400 bytes is 100 KB. This limit also keeps the cast to int below in range. Unlike the
		// checks above, this one throws without writing an HTTP error page.
		if (contentLength > 102400) throw new ServiceException("OCSP request is longer than 100 KB.");
		ByteArrayOutputStream contentBytes = new ByteArrayOutputStream((int) contentLength);
		StreamUtil.copy(in, contentBytes, contentLength);
		// The whole body is read before the client address is checked. The address must be
		// accepted both by allowedClientAddresses (unless that set is null) and by
		// isAllowedClient. The non-short-circuit & evaluates both checks.
		byte[] ocspReqDer = contentBytes.toByteArray();

		// Check which IP address the request is sent from and whether it is allowed to request OCSP responses. Otherwise return an error output.
		if (!((null == allowedClientAddresses || allowedClientAddresses.contains(clientAddress)) & requestContext.isAccessAllowed(clientAddress))) {
			String errorMessage = "Your IP address is not allowed to request OCSP responses.";
			writeHttpError(out, errorMessage);
			throw new IOException(errorMessage);
		}

		// Parse the OCSP request.
		OcspResponse2 response;
		byte[] ocspResponseDer = null;
		OcspRequest request = null;
		boolean decodeError = false;
		// A parse failure is not thrown. It is answered with an OCSP malformedRequest response.
		try {
			request = new OcspRequest(new ByteArrayInputStream(ocspReqDer));
		} catch (Exception e) {
			decodeError = true;
			Logger.warn("Cannot parse the received OCSP request: " + e);
			Logger.error(e);
		}

		boolean internalError = false;
		// From here on, any exception, including the ServiceExceptions thrown below, is turned
		// into an OCSP internalError response rather than propagating.
		if (!decodeError)
			try {
				// Copy the nonce from the request to the response.
				ASN1Object nonce = request.getNonce();

				// Check whether the client requests to include the certificate of the responder.
				boolean includeSigningCert = request.isCertRequested();
				if (includeSigningCert) Logger.trace("Certificate retrieval was requested but will be ignored. All OCSP responses are pre-produced.");

				// In order to generate the proper response, we need to extract the CertID.
				int requestCount = request.getRequestCount();
				// Requests with more than one CertID, or with none, are treated as malformed, not
				// as internal errors.
				if (1 != requestCount) {
					Logger.error("Received an OCSP request containing " + requestCount + " single requests. Only 1 is allowed.");
					decodeError = true;
				} else {
					CertId certId = request.getCertId(0);
					Logger.trace("Processing OCSP request for " + certId.toString());

					// This DAO is used only by the pre-produced branch. The issuer lookup just
					// below is a static call.
					CertOcspRespDao certOcspRespDao = new CertOcspRespDao(requestContext, null);
					// A null result means the issuer is unknown. In the signed branch this yields
					// the status unknown.
					Long certIdIssuerId = CertOcspRespDao.lookUpOcspCertIdIssuerId(certId, !ocspResponsesMustBeSigned, c);
					if (ocspResponsesMustBeSigned) {
						// Look up the ID of the active soft sign unit for the OCSP response creation.
						ActiveSignUnitDao activeSignUnitDao = new ActiveSignUnitDao(requestContext, null);
						ActiveSoftSign aou;
						try {
							aou = activeSignUnitDao.findActiveSoftSign(ocspCertIdIssuerId, c);
						} catch (Exception e) {
							throw new ServiceException("Could not query the active soft sign unit to sign OCSP responses in the database: " + e.getMessage(), e);
						}
						// The organization's active soft sign unit names which SoftSignUnit signs
						// the responses. The lookup by ID must then find exactly one row.
						Long ocspSignUnitId = aou.getOcspSignUnit();
						if (null == ocspSignUnitId) throw new ServiceException("A SignUnit needs to be selected first to sign OCSP responses.");
						
						SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(requestContext, null);
						SoftSignUnit softSignUnit = new SoftSignUnit();
						softSignUnit.setId(ocspSignUnitId);
						List<SoftSignUnit> softSignUnitList;
						try {
							softSignUnitList = softSignUnitDao.findByExample(softSignUnit, c);
						} catch (Exception e) {
							throw new ServiceException("SoftSignUnit to sign OCSP responses could not be found", e);
						}
						int expectedSize = softSignUnitList.size();
						if (0 == expectedSize)
							throw new ServiceException("Could not find the OCSP signing SignUnit with ID " + ocspSignUnitId + " in the database.");
						else if (1 < expectedSize)
							throw new ServiceException("Found " + expectedSize + " OCSP signing SignUnits with ID " + ocspSignUnitId + " in the database.");
						
						SoftSignUnit selectedSignUnit = softSignUnitList.get(0);
						Boolean isActive = selectedSignUnit.isActive();
						// Only an explicit false rejects the unit. A null active flag is let
						// through.
						if (Boolean.FALSE.equals(isActive))
							throw new ServiceException("Cannot create the OCSP response since the selected Sign unit with ID " + selectedSignUnit.getId() + " is not active.");

						SigningUnit signingUnit = requestContext.getSignUnitLoader().openSigningUnit(selectedSignUnit, c);
						if (null == signingUnit) {
							throw new ServiceException("Cannot create the OCSP response since no active Sign unit with ID " + selectedSignUnit.getId() + " was found."); }
						try {

						// The same digester instance is handed to the response, the digest
						// computation and the sign call, so all three use SHA-256.
						Sha256Digest signatureDigester = new Sha256Digest();
						
						// Look up the revocation status of the given certificate.
						byte[] certificateDer = null;
						int revocationStatus;
						Date revocationTime;
						Long revocationReason;
						// CertStatus values follow OCSP: 0 good, 1 revoked, 2 unknown.
						if (certIdIssuerId == null) {
							revocationStatus = 2; // unknown
							revocationTime = null;
							revocationReason = null;
						} else {
							BigInteger certIdSnAsBigInteger = certId.getSerialNumber();
							Quadruple<Integer, Date, Long, byte[]> statusAndCertificate = lookUpSoftSignUnitStatus(certIdSnAsBigInteger, certIdIssuerId, certId, ocspCertIdIssuerId, c);
							// Soft sign units take precedence over user certificates.
							// lookUpUserCertStatus never returns null, so the accessors below are
							// safe to call.
							if (null == statusAndCertificate) {
								// Maybe there is a user certificate which matches the searched certificate serial number and signature.
								statusAndCertificate = lookUpUserCertStatus(certIdSnAsBigInteger, certIdIssuerId, certId, ocspCertIdIssuerId, c);
							}
							revocationStatus = statusAndCertificate.getFirst();
							revocationTime = statusAndCertificate.getSecond();
							revocationReason = statusAndCertificate.getThird();
							certificateDer = statusAndCertificate.getFourth();
						}
						// producedAt and thisUpdate are both the current time. nextUpdate stays
						// null, so it is left out of the response.
						Date producedAtDate = new Date();
						Date thisUpdate = new Date();
						Date nextUpdate = null;
						boolean useRsaSsaPssSignature = true;
						DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
						String revokedAtDate = (revocationTime == null ? "not yet" : df.format(revocationTime));
						Logger.debug("Creating a fresh OCSP response with PSS padding=" + useRsaSsaPssSignature + " for CertID " + certId + ", producedAtDate=" + producedAtDate + ", thisUpdate=" + thisUpdate +
								", nextUpdate=" + nextUpdate + " with status " + SingleResponseBuilder.statusToString(revocationStatus) + ", revoked at: " + revokedAtDate + " with reason=" + revocationReason + ".");
						try {
							SingleResponseBuilder srb = new SingleResponseBuilder();
							srb.setThisUpdate(new Asn1Time(thisUpdate, false));
							if (null != nextUpdate) srb.setNextUpdate(new Asn1Time(nextUpdate, false));
							srb.setCertId(certId);
							srb.setCertStatus(revocationStatus);
							// The reason and time are set only when a revocation time exists. A
							// revoked status without a time carries neither.
							if (revocationTime != null) {
								if (null != revocationReason) srb.setRevocationReason(Integer.valueOf(revocationReason.intValue()));
								srb.setRevocationTime(revocationTime);
							}
							if (null != certificateDer) {
								// The certificate hash and issuer certificate are added only when
								// the certificate bytes were found, which excludes unknown
								// serials.
								Sha256Digest certDigest = new Sha256Digest();
								certDigest.update(certificateDer);
								srb.setCertHash(certDigest.digest());
								srb.setCertHashAlgorithm(new AlgorithmIdentifier(certDigest.getAlgorithmOid(), ASN1Null.INSTANCE));
								CertificateChainValidator certificateChainValidator;
								try {
									certificateChainValidator = RequestContext.getCurrent().getCertificateStore(c).getChainValidator(ocspCertIdIssuerId, c);
								} catch (Exception e) {
									throw new ServiceException("Could not get a certificate chain validator to find the issuer of the certificate for which an OCSP response shall be signed: " + e.getMessage(), e);
								}
								Certificate2 toBeSignedCert = new Certificate2(certificateDer);
								Date firstDate = toBeSignedCert.getNotBefore();
								Date nowAd = new Date();
								// Validation runs at the certificate's notBefore, but never at a
								// later time than now. Example: a certificate valid from next
								// month is validated as of today.
								if (firstDate.after(nowAd)) firstDate = nowAd;
								List<String> errors = new ArrayList<String>();
								ArrayList allowedNames = new ArrayList<>();
								List chainCertificates = new ArrayList<>();
								int caCertificateId = certificateChainValidator.validateChainFull(toBeSignedCert, firstDate, errors, allowedNames, chainCertificates, null, true, true, false, null, false);
								// Only the return value 1 counts as a successful validation. The
								// first collected error, if any, goes into the message.
								if (1 != caCertificateId) {
									String errorMessage = "Cannot sign a fresh OCSP response for the certificate with SN=" + toBeSignedCert.getSerialNumber().toString(10) +
											" issued by " + toBeSignedCert.getIssuerName().toFullString() + " since the certificate chain validation failed: " + (errors.isEmpty() ? "" : errors.get(0));
									Logger.error("Certificate to generate a fresh OCSP response for, with validation error: " + toBeSignedCert);
									RequestContext.getCurrent().reportCertificateError(certificateDer, errorMessage);
									throw new CertValidationException(errorMessage, null);
								}
								// Index 0 of the returned chain is the certificate itself and
								// index 1 its issuer, so at least two entries are needed.
								if (chainCertificates.size() < 2) {
									String errorMessage = "Cannot sign a fresh OCSP response for the certificate with SN=" + toBeSignedCert.getSerialNumber().toString(10) +
											" issued by " + toBeSignedCert.getIssuerName().toFullString() + " since the certificate chain validator did not return an issuer certificate for it.";
									Logger.error("Certificate to generate a fresh OCSP response for, without issuer certificate: " + toBeSignedCert);
									RequestContext.getCurrent().reportCertificateError(certificateDer, errorMessage);
									throw new CertValidationException(errorMessage, null);
								}
								Certificate2 issuerCertificate = (Certificate2) chainCertificates.get(1);
								srb.setIssuerCertificate(issuerCertificate.getEncoded());
							}
							Certificate2 ocspResponderCertificate;
							ocspResponderCertificate = signingUnit.getCertificate();
							OcspResponse2 ocspResponse = new OcspResponse2(
									ocspResponderCertificate,
									useRsaSsaPssSignature,
									producedAtDate,
									null,
									new SingleResponseBuilder[] {srb},
									nonce,
									signatureDigester );
							response = ocspResponse;
						} catch (Exception e) {
							throw new ServiceException("Cannot create the fresh OCSP response: " + e.getMessage(), e); }

						try {
							byte[] toBeSigned = response.getToBeSigned();
							byte[] digest;
							// Create the digest in software.
							digest = RsaPaddingUtils.computeDigest(toBeSigned, signatureDigester);
							// The signing unit is closed once this response is done, so it serves
							// this one response only.
							boolean noReset = false;
							byte[] signatureValue = 
									signingUnit.sign(toBeSigned, digest, signatureDigester, useRsaSsaPssSignature, noReset,  null, false);


							response.setSignature(signatureValue);

							ocspResponseDer = response.getEncoded();
							// The encoded response is parsed again and its signature verified
							// before it is sent, so a response that does not verify becomes an
							// internalError.
							OcspResponse2 reparsedResponse = new OcspResponse2(ocspResponseDer);
							boolean isValid = reparsedResponse.verify((Certificate2)null);
							if (!isValid) {
								throw new ServiceException("The generated and signed OCSP response could not be verified."); }
						} catch (Exception e) {
							throw new ServiceException("Could not sign the OCSP response: " + e.getMessage(), e); }
						} finally {
							Logger.debug("Closing the temporary sign unit " + signingUnit + ".");
							signingUnit.close();
						}
					} else { // !OcspResponseMustBeSigned
						// Pre-produced responses are fixed bytes, so a request nonce cannot be
						// echoed in them.
						if (null != nonce) Logger.trace("Nonce " + HexUtil.toHex(nonce.getContentBytes()) + " in the received OCSP request will be ignored. All OCSP responses are pre-produced.");

						CertOcspResp certOcspResp = new CertOcspResp();
						certOcspResp.setOcspCertIdIssuerId(certIdIssuerId);
						certOcspResp.setSerialNumber(certId.getSerialNumber().toString(10));
						
						List<CertOcspResp> hl;
						try {
							hl = certOcspRespDao.findByExample(certOcspResp, c);
						} catch (Exception e) {
							throw new ServiceException("Failed to look up the CertOcspResp in the database: " + e.getMessage(), e); }
						
						// The pre-produced branch answers unknown serials with internalError,
						// because a stored response cannot be signed with the status unknown at
						// request time.
						int expectedSize = hl.size();
						if (1 < expectedSize)
							throw new ServiceException("Found " + expectedSize + " CertOcspResp entries in the database for CertID=" + certId);
						else if (1 > expectedSize) {
							throw new ServiceException("Received an OCSP request for an unknown certificate serial number. "
									+ "Will response with the status internalError since we cannot produce a signed responses with the correct status Unknown here. CertId=" + certId); }
						
						// These stored bytes are sent as they are, without any check of their
						// dates or signature.
						ocspResponseDer = hl.get(0).getOcspResponse();
						if (null == ocspResponseDer)
							throw new ServiceException("Received an OCSP request for certificate that exists in the registry but for which there is no pre-produced OCSP response in the database. "
									+ "Will response with the status internalError since we cannot produce a signed responses with the correct status Unknown here. CertId=" + certId);
					} // endif ocspResponsesMustBeSigned
				}
			} catch (Exception e) {
				internalError = true;
				Logger.warn("Failed to process the OCSP request: " + e);
				Logger.error(e);
			}

		// A malformed request takes precedence over an internal error. Both are sent as OCSP
		// status responses inside an HTTP 200 reply, unlike the earlier HTTP-level rejections.
		if (decodeError)
			ocspResponseDer = new OcspResponse2(OcspResponse2.MALFORMED_REQUEST).getEncoded();
		else if (internalError) 
			ocspResponseDer = new OcspResponse2(OcspResponse2.INTERNAL_ERROR).getEncoded();
		else if (null == ocspResponseDer)
			throw new ServiceException("ocspRespDer is null which should not have happened in the OCSP responder.");

		// Compose the HTTP response.
		out.write("HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.UTF_8));
		out.write("Connection: close\r\n".getBytes(StandardCharsets.UTF_8));
		out.write("Content-Type: application/ocsp-response\r\n".getBytes(StandardCharsets.UTF_8));
		// The length is the exact DER size, which the client needs because the connection is
		// closed afterwards.
		out.write(("Content-Length: " + ocspResponseDer.length + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		out.write(ocspResponseDer);

		Logger.trace("OCSP request in " + (System.currentTimeMillis() - startTimeMillis) + " ms processed");
	}


	/**
	 * Maps the current status of the single UserID linked to the certificate onto an OCSP status.
	 * The third element, the reason, is always null.
	 */
	@NotNull
	private final Quadruple<Integer, Date, Long, byte[]> lookUpUserCertStatus(BigInteger certIdSnAsBigInteger, Long certIdIssuerId, CertId certId, Long ocspCertIdIssuerId, Connection c) throws ServiceException, SQLException {
		int revocationStatus;
		Date revocationTime;
		byte[] certificateDer = null;
		RequestContext requestContext = RequestContext.getCurrent();
		UserCertificateDao userCertificateDao = new UserCertificateDao(requestContext, null);
		UserCertificate userCertificate = new UserCertificate();
		userCertificate.setSerialNumber(certIdSnAsBigInteger.toString(10));
		userCertificate.setOcspCertIDIssuerId(certIdIssuerId);
		List<UserCertificate> userCertificateList;
		try {
			userCertificateList = userCertificateDao.findByExample(userCertificate, c);
		} catch (Exception e) {
			throw new ServiceException("The database look-up of a UserCertificate matching the OCSP request " + certId + " failed.", e); }
		int expectedSize = userCertificateList.size();
		Logger.trace("Found " + expectedSize + " user certificates matching the OCSP request " + certId);
		// Zero matching user certificates yields unknown with no certificate bytes. Two or more
		// matches throw.
		if (1 < expectedSize)
			throw new ServiceException("Found " + expectedSize + " UserCertificate entries in the database for CertID=" + certId);
		else if (1 > expectedSize) {
			revocationStatus = 2; // unknown
			revocationTime = null;
			Logger.warn("Received an OCSP request for an unknown certificate serial number of a known issuer. CertId=" + certId);
			} else {
				UserCertificate userCert = userCertificateList.get(0);
				certificateDer = userCert.getCertificate();  // DER
				// There are one or multiple UserIDs referencing the certificate.
				UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
				userCrtBelongsTo.setOrgId(ocspCertIdIssuerId);
				userCrtBelongsTo.setHashCertificate(userCert.getId());
				List<UserCrtBelongsTo> userCrtBelongsToList = userCertificateDao.findByExample(userCrtBelongsTo, c);
				int uuampExpectedSize = userCrtBelongsToList.size();
				// Exactly one UserCrtBelongsTo row for the organization is required. Otherwise no
				// single status can be chosen.
				if (uuampExpectedSize < 1) throw new ServiceException("Cannot answer the OCSP request " + certId + ", because no UserID for it is known in the database.");
				else if (uuampExpectedSize > 1) throw new ServiceException("Cannot answer the OCSP request " + certId + ", because there are " + uuampExpectedSize + " different UserIDs for it in the database. Hence, no unique status can be returned.");
				UserCrtBelongsTo ucbt = userCrtBelongsToList.get(0);
				Long uid = ucbt.getUserIdId();
				
				UserStatusDao2 userStatusDao2 = new UserStatusDao2(requestContext, null);
				UserStatus uStatus = userStatusDao2.findCurrentStatus(c, uid);

				// User status 0 maps to unknown, 1 to good, and 2 to revoked at the status change
				// date. Any other value throws.
				switch (uStatus.getUserStatusTypeId().intValue()) {
				case 0:
					revocationStatus = 2; // unknown
					revocationTime = null;
					break;
				case 1:
					revocationStatus = 0; // good
					revocationTime = null;
					break;
				case 2:
					revocationStatus = 1; // revoked
					revocationTime = uStatus.getStatusChangeDate();
					break;
				default:throw new ServiceException("Cannot answer the OCSP request " + certId + ", because the associated UserID has the state " + uStatus.getUserStatusTypeId().intValue());
				}
				}
		return new Quadruple<Integer, Date, Long, byte[]>(revocationStatus, revocationTime, null, certificateDer);
	}

	/**
	 * @param serialNumber Serial number of the certificate to retrieve the status for.
	 * @param certIdIssuerId ID of the certificate issuer.
	 * @param certId CertID to compare with the CertID of the SoftSignUnit the queries return.
	 * @param ocspCertIdIssuerId Organization ID the SoftSignUnit has to belong to.
	 * @param c DB connection. Not closed by this method.
	 * @return First element of the Quadruple indicates the revocation status. If this status is not VALID, the second element indicates the revocation date. A null
	 *  Quadruple means that there is no SoftSignUnit in the database for the given certificate serial number and issuer.
	 * @throws ServiceException If there is more than one SoftSignUnit in the database for the given certificate serial number and issuer or fails to query the database for
	 *  the revocation status of this SoftSignUnit.
	 * @throws SQLException In case of database access failure.
	 */
	private final Quadruple<Integer, Date, Long, byte[]> lookUpSoftSignUnitStatus(BigInteger serialNumber, Long certIdIssuerId, CertId certId, Long ocspCertIdIssuerId, Connection c)
			throws ServiceException, SQLException {
		// Returns null only when no SoftSignUnit matches. An active unit is reported good. An
		// inactive one is reported revoked, with its revocation date and reason and its
		// certificate.
		int revocationStatus;
		Date revocationTime;
		RequestContext requestContext = RequestContext.getCurrent();
		// First try to find a matching SoftSignUnit in the database.
		SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(requestContext, null);
		SoftSignUnit softSignUnit = new SoftSignUnit();
		softSignUnit.setSerialNumber(serialNumber.toString(10));
		softSignUnit.setOcspCertIdIssuerId(certIdIssuerId);
		softSignUnit.setOrgId(ocspCertIdIssuerId);
		List<SoftSignUnit> softSignUnitList;
		try {
			softSignUnitList = softSignUnitDao.findByExample(softSignUnit, c);
		} catch (Exception e) {
			throw new ServiceException("SoftSignUnit for OCSP check could not be found.", e); }
		int expectedSize = softSignUnitList.size();
		Logger.trace("Found " + expectedSize + " SoftSignUnits matching the OCSP request " + certId);
		SoftSignUnit softSignUnitFirstRow;
		if (1 < expectedSize) {
			throw new ServiceException("Found " + expectedSize + " SoftSignUnits in the database for CertID=" + certId);
		}
		else if (1 > expectedSize) {
			Logger.debug("Found no SoftSignUnits in the database for CertID=" + certId + ". Will look for a user certificate to possibly still answer the OCSP request.");
			// There is no SoftSignUnit with this certificate serial number and issuer in the database.
			return null;
		} else { // Revocation status of the sign unit found in the database.
			softSignUnitFirstRow = softSignUnitList.get(0);
			// Active here means not revoked, so an inactive unit is reported as revoked.
			if (softSignUnitFirstRow.isActive()) {
				// The unit has not been revoked.
				revocationStatus = 0; // good
				revocationTime = null;
			}
			else {
				// The unit has been revoked.
				revocationStatus = 1; // revoked
				revocationTime = softSignUnitFirstRow.getRevocationDate();
			}
		}
		// Return the found status.
		return new Quadruple<Integer, Date, Long, byte[]>(revocationStatus, revocationTime, softSignUnitFirstRow.getRevocReasonTypeId(), softSignUnitFirstRow.getCertificate());
	}

	/**
	 * HTTP-level rejection for requests that are not valid OCSP over HTTP. It sends status 500
	 * with a small HTML page and leaves closing the connection to the caller.
	 */
	private static void writeHttpError(OutputStream out, String errorMessage) throws IOException {
		out.write("HTTP/1.1 500 OCSP request could not be processed.\r\n".getBytes(StandardCharsets.UTF_8));
		out.write("Connection: close\r\n".getBytes(StandardCharsets.UTF_8));
		out.write("Content-Type: text/html\r\n\r\n<HTML><BODY>\r\n".getBytes(StandardCharsets.UTF_8));
		out.write((errorMessage + "\r\n</BODY></HTML>").getBytes(StandardCharsets.UTF_8));
	}
}

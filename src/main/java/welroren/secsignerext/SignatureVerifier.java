package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.util.CollectionStore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SecSignature;
import welroren.cryptolib.SoftKey;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Data access for the SecSignature rows, and the verification of signatures on this server: PDF
 * signatures with {@link PdfSignature}, enveloping or detached CMS with {@link SignedData}, the
 * signer certificates against the trusted CAs of the database. No outside validation service is
 * asked, so verification reports, augmented (long-term) signatures and trusted-list, OCSP or
 * ZertES findings are never returned (null or false).
 */
public class SignatureVerifier extends AbstractDao<SecSignature> {

	/** The status of a response whose signature cannot be read or holds no signature. */
	private static final int STATUS_UNREADABLE = 2005;

	/** The bytes reserved in a prepared PDF for its CMS signature or timestamp token. */
	private static final int PDF_SIGNATURE_SPACE = 20000;

	public SignatureVerifier(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SecSignature newEntity() {
		return new SecSignature();
	}

	/**
	 * Verifies the signatures of each document of the request: one document result per
	 * DocumentSig, one signer result per signed PDF signature field or CMS signer. A signature is
	 * valid if it matches the signed bytes and its certificate chain passes as far as the request
	 * requires (trusted CA, known CA, qualified certificate, key on a qualified device). A detached
	 * CMS sent with only the document hash cannot be checked here and counts as not valid. The
	 * other request flags are not honoured.
	 *
	 * @param ltaOrgId the organisation whose certificate store checks the chains
	 * @param deeper passed on to the signature verification
	 * @return status 2005 without results if a signature cannot be read or holds none, else status 0
	 */
	@NotNull
	public ResVerifySignature verify(@NotNull ReqVerifySignature request, @Nullable Long ltaOrgId, boolean deeper, @NotNull Connection con) throws ServiceException, SQLException {
		CertificateChainValidator validator;
		try {
			validator = requestContext.getCertificateStore(con).getChainValidator(ltaOrgId, con);
		} catch (ParseException e) {
			throw new ServiceException("Cannot read the trusted CA certificates.", e);
		}
		ResVerifySignature response = new ResVerifySignature();
		DocumentSig[] docSigs = request.getDocumentSig();
		DocumentSigCheckResult[] results = new DocumentSigCheckResult[docSigs.length];
		boolean allValid = true;
		for (int i = 0; i < docSigs.length; i++) {
			byte[] signature = docSigs[i].getSignature();
			List<CertificateCheckResult> signers;
			try {
				signers = signature == null ? List.of() : StringUtils.isPdf(signature) ? verifyPdf(request, signature, validator, deeper)
						: verifyCms(request, docSigs[i], validator, deeper);
			} catch (ParseException | IOException | SignerException | ClassCastException | IndexOutOfBoundsException e) {
				Logger.warn(e, "The signature of document " + i + " cannot be read.");
				signers = List.of();
			}
			if (signers.isEmpty()) {
				response.setStatusCode(STATUS_UNREADABLE);
				response.setStatusMsg("The signature of document " + i + " cannot be read or holds no signature.");
				return response;
			}
			boolean valid = true;
			for (CertificateCheckResult signer : signers) {
				valid = valid && isAccepted(request, signer);
			}
			results[i] = new DocumentSigCheckResult();
			results[i].setValid(valid);
			results[i].setSignerCertCheckResults(signers.toArray(new CertificateCheckResult[0]));
			allValid = allValid && valid;
		}
		response.setValid(allValid);
		response.setDocumentSigCheckResult(results);
		return response;
	}

	/** One result per signed signature field of the PDF, numbered in field order. */
	private List<CertificateCheckResult> verifyPdf(ReqVerifySignature request, byte[] pdf, CertificateChainValidator validator, boolean deeper) throws ParseException, IOException, SignerException {
		List<CertificateCheckResult> results = new ArrayList<>();
		for (FormField field : new PdfDocument(pdf).getFormFields()) {
			PdfDictionary sig = PdfDocument.isSignatureType(field.getDictionary()) ? field.getDictionary().getTyped(PdfName.VALUE, PdfDictionary.class) : null;
			if (sig == null || !sig.hasKey(PdfName.CONTENTS)) {
				continue;
			}
			int[] range = sig.getTyped(new PdfName("ByteRange"), PdfArray.class).toIntArray();
			byte[] cms = ((PdfStringObject2) sig.getObject(PdfName.CONTENTS)).getBytes2();
			SignedData signedData = new SignedData(new ByteArrayInputStream(cms));
			PdfName subFilter = sig.getTyped(new PdfName("SubFilter"), PdfName.class);
			int number = results.size() + 1;
			PdfSignature signature = new PdfSignature(pdf, range[0], range[1], range[2], range[3], signedData, cms, null, null, null, null, number,
					signedData.getSigningTime(0), subFilter != null ? subFilter.getName() : null, sig, List.of(field.getDictionary()), number,
					range[2] + range[3] == pdf.length);
			boolean matches = false;
			try {
				matches = signature.verify(new Date(), null, deeper, new ArrayList<>());
			} catch (FidoProtocolException e) {
				Logger.warn(e.getMessage());
			}
			// Without a signing-time attribute (PAdES) the /M entry of the signature gives the time.
			Date signingTime = signature.getSigningDate() != null ? signature.getSigningDate()
					: PdfDateParser.parseDate(signature.getDictionaryString(new PdfName("M"), null));
			CertificateCheckResult result = check(request, signature.getSignerCertificate(), signingTime, matches, validator);
			result.setPageIndex(field.getPageNumber());
			result.setSignatureRect(signature.getSignatureRect());
			result.setPdfDocumentVersion(signature.getDocVersion());
			result.setRefersToAllDocVersions(signature.isLastInFile());
			result.setTimestampOnly(signature.hasTimestamp());
			results.add(result);
		}
		return results;
	}

	/** One result per signer of a CMS signature; the signed data is its content, else the document of the DocumentSig. */
	private List<CertificateCheckResult> verifyCms(ReqVerifySignature request, DocumentSig docSig, CertificateChainValidator validator, boolean deeper) throws ParseException, IOException {
		SignedData signedData = new SignedData(new ByteArrayInputStream(docSig.getSignature()));
		byte[] data = signedData.getSignedContent() != null ? signedData.getSignedContent() : docSig.getDocument();
		List<CertificateCheckResult> results = new ArrayList<>();
		for (int i = 0; i < signedData.getSignerCount(); i++) {
			boolean matches = false;
			try {
				matches = data != null && signedData.verify(i, data, null, null, null, new Date(), deeper, null);
			} catch (FidoProtocolException e) {
				Logger.warn(e.getMessage());
			}
			results.add(check(request, signedData.getSignerCertificate(i), signedData.getSigningTime(i), matches, validator));
		}
		return results;
	}

	/**
	 * Checks the signer certificate's chain at the signing time (now without one). The status is 0
	 * for a valid chain, else the validator's code: -1 no known issuer, -2 issuer not trusted, -3
	 * failed (also for a missing certificate).
	 */
	private static CertificateCheckResult check(ReqVerifySignature request, @Nullable Certificate2 cert, @Nullable Date signingTime, boolean matches,
			CertificateChainValidator validator) {
		CertificateCheckResult result = new CertificateCheckResult();
		result.setDocumentHashMatchesSignature(matches);
		result.setSigningTime(signingTime);
		if (cert == null) {
			result.setCertStatus(-3);
			result.setCertStatusErrorMsg("The signer certificate is not in the signature.");
			return result;
		}
		List<String> messages = new ArrayList<>();
		int chain = validator.validateChain(cert, signingTime != null ? signingTime : new Date(), messages, null, false, false,
				request.isRequireQualifiedCert(), request.isRequirePrivKeyInQualifiedSignatureCreationDevice());
		result.setCertStatus(chain == 1 ? 0 : chain);
		if (chain != 1) {
			result.setCertStatusErrorMsg(String.join(" ", messages));
		}
		if (request.isReturnSignersCert()) {
			result.setCertificate(cert.getEncoded());
		}
		result.setIssuer(cert.getIssuerName().getStringForm());
		result.setSerialNumber(cert.getSerialNumber().toString());
		result.setSignersName(cert.getSubjectName().getDisplayName());
		result.setQualified(cert.isQualified());
		result.setSeal(cert.isSeal());
		result.setPrivKeyInQualifiedSignatureCreationDevice(cert.isKeyOnSecureDevice());
		return result;
	}

	/** A signer passes if its signature matches and its chain is valid, or fails only in a way the request allows. */
	private static boolean isAccepted(ReqVerifySignature request, CertificateCheckResult signer) {
		int status = signer.getCertStatus();
		return signer.isDocumentHashMatchesSignature() && (status == 0 || !request.isRequireTrustedCA() && (status == -2 || status == -1 && !request.isRequireKnownCA()));
	}

	/**
	 * Signs the documents of the request on this server with the soft key of the request's signing
	 * unit, else of the user's own unit: a PDF (format type 3) gets its annotations, form values and
	 * an embedded CAdES signature, any other document a detached CMS signature. With
	 * generateTimestamp each signature gets a signature timestamp.
	 *
	 * @return status 0 with the signed documents
	 */
	@NotNull
	public SignedDocumentResponse signDocuments(@NotNull ReqSign request, @NotNull Long orgId, @NotNull Connection con)
			throws ServiceException, SQLException, WorkflowException {
		if (request.getSignUnitId() == null && BooleanUtil.isTrue(request.getUseSeal())) {
			throw new WorkflowException("Cannot seal documents without the signing unit of a seal config.", 400);
		}
		SoftSignUnitService2 units = ServiceLocator.getInstance().getSoftSignUnitService2();
		SoftSignUnit unit = request.getSignUnitId() != null ? units.getSoftSignUnitById(request.getSignUnitId(), orgId)
				: units.getSoftSignUnitByUserId(Long.valueOf(request.getUserId()), orgId);
		SoftKey key = requestContext.getSignUnitLoader().loadSoftKey(unit);
		Date signingTime = new Date();
		for (DocumentSig doc : request.getDocumentSig()) {
			try {
				if (doc.getSignatureFormatType() == 3) {
					PdfDocument pdf = new PdfDocument(doc.getDocument());
					byte[] covered = pdf.signDocument(PDF_SIGNATURE_SPACE, signingTime, doc.getPDFAnnotations(), doc.getPdfFormFields(),
							doc.getPdfFormFieldsReadOnly());
					pdf.fillSignature(createSignature(covered, key, request.isGenerateTimestamp()));
					doc.setSignature(pdf.toBytes());
				} else {
					doc.setSignature(createSignature(doc.getDocument(), key, request.isGenerateTimestamp()));
				}
			} catch (ParseException | IOException | SignerException e) {
				throw new ServiceException("Cannot sign document " + doc.getDocumentID() + ": " + e.getMessage(), e);
			}
		}
		SignedDocumentResponse response = new SignedDocumentResponse(0, null);
		response.setDocuments(request.getDocumentSig());
		return response;
	}

	/**
	 * Asks the timestamp server of the settings (oversigTimeStampServerUrl) for an RFC 3161 token
	 * over the given SHA-256 hash, else over the hash of the data.
	 */
	@NotNull
	public TimestampResponse requestTimestamp(@Nullable byte[] data, @Nullable byte[] hash) throws ServiceException {
		String url = requestContext.getServerSettings().getOversigTimeStampServerUrl();
		if (url == null) {
			throw new ServiceException("No timestamp server is configured.");
		}
		try {
			byte[] digest = hash != null ? hash : MessageDigest.getInstance("SHA-256").digest(data);
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			generator.setCertReq(true);
			TimeStampRequest tsq = generator.generate(TSPAlgorithms.SHA256, digest, BigInteger.valueOf(new SecureRandom().nextLong()));
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setDoOutput(true);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream out = http.getOutputStream()) {
				out.write(tsq.getEncoded());
			}
			org.bouncycastle.tsp.TimeStampResponse tsr;
			try (InputStream in = http.getInputStream()) {
				tsr = new org.bouncycastle.tsp.TimeStampResponse(in);
			}
			tsr.validate(tsq);
			if (tsr.getTimeStampToken() == null) {
				return new TimestampResponse(tsr.getStatus(), "The timestamp server refused the request: " + tsr.getStatusString());
			}
			TimestampResponse response = new TimestampResponse(0, null);
			response.setTimestampToken(tsr.getTimeStampToken().getEncoded());
			return response;
		} catch (IOException | GeneralSecurityException | TSPException e) {
			throw new ServiceException("Cannot get a timestamp from " + url + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Merges detached CMS signatures of one document into one SignedData holding all their signers
	 * and certificates.
	 *
	 * @return status 0 with the merged signature as payload
	 */
	@NotNull
	public BinaryPayloadResponse mergeSignatures(@Nullable byte[] document, @NotNull byte[][] signatures) throws ServiceException {
		try {
			CMSSignedData merged = null;
			List<SignerInformation> signers = new ArrayList<>();
			List<X509CertificateHolder> certificates = new ArrayList<>();
			for (byte[] signature : signatures) {
				CMSSignedData signed = new CMSSignedData(signature);
				merged = merged == null ? signed : merged;
				signers.addAll(signed.getSignerInfos().getSigners());
				for (X509CertificateHolder cert : signed.getCertificates().getMatches(null)) {
					if (!certificates.contains(cert)) {
						certificates.add(cert);
					}
				}
			}
			if (merged == null) {
				throw new ServiceException("No signatures to merge.");
			}
			merged = CMSSignedData.replaceSigners(merged, new SignerInformationStore(signers));
			merged = CMSSignedData.replaceCertificatesAndCRLs(merged, new CollectionStore<>(certificates), null, null);
			BinaryPayloadResponse response = new BinaryPayloadResponse(0, null);
			response.setPayload(merged.getEncoded());
			return response;
		} catch (CMSException | IOException e) {
			throw new ServiceException("Cannot merge the signatures: " + e.getMessage(), e);
		}
	}

	/**
	 * Timestamps the signatures of the data sets in place: a PDF (type 3) gets a document
	 * timestamp, a CMS signature a signature timestamp on each signer.
	 *
	 * @return status 0
	 */
	@NotNull
	public SignedDocumentResponse applyTimestamp(@NotNull SignatureDataSet[] dataSets) throws ServiceException {
		for (SignatureDataSet dataSet : dataSets) {
			try {
				if (dataSet.getSignatureType() == 3) {
					PdfDocument pdf = new PdfDocument(dataSet.getSignature());
					byte[] covered = pdf.renderPdf(PDF_SIGNATURE_SPACE, null, null, null, null, false);
					pdf.fillSignature(timestampToken(covered));
					dataSet.setSignature(pdf.toBytes());
				} else {
					dataSet.setSignature(addSignatureTimestamps(dataSet.getSignature()));
				}
			} catch (ParseException | IOException | SignerException | CMSException e) {
				throw new ServiceException("Cannot timestamp the signature: " + e.getMessage(), e);
			}
		}
		return new SignedDocumentResponse(0, null);
	}

	private byte[] createSignature(byte[] data, SoftKey key, boolean timestamp) throws ServiceException {
		try {
			byte[] cms = SignatureService.createDetachedSignature(data, key);
			return timestamp ? addSignatureTimestamps(cms) : cms;
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException("Cannot create the signature: " + e.getMessage(), e);
		}
	}

	private byte[] addSignatureTimestamps(byte[] cms) throws CMSException, IOException, ServiceException {
		CMSSignedData signed = new CMSSignedData(cms);
		List<SignerInformation> signers = new ArrayList<>();
		for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
			AttributeTable unsigned = signer.getUnsignedAttributes() != null ? signer.getUnsignedAttributes()
					: new AttributeTable(new ASN1EncodableVector());
			unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					ASN1Primitive.fromByteArray(timestampToken(signer.getSignature())));
			signers.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned));
		}
		return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers)).getEncoded();
	}

	private byte[] timestampToken(byte[] data) throws ServiceException {
		TimestampResponse response = requestTimestamp(data, null);
		if (response.getStatusCode() != 0) {
			throw new ServiceException(response.getStatusMsg());
		}
		return response.getTimestampToken();
	}
}

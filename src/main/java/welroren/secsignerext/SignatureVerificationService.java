/*
 * Verifies electronic signatures through the SignatureVerifier DAO and turns the response into
 * string-keyed result maps. verifyDocumentSignature handles an uploaded signature file and reports
 * every failure inside its map under "error". verifySignatureHashes and verifySignature handle
 * hash and signature pairs and throw WorkflowException instead. All paths build a request in
 * buildVerifyRequest, send it in executeVerification and then fill the map in fillSignerResults.
 * That last step reads only the first DocumentSigCheckResult, matching the single DocumentSig per
 * request, and combines per-signer flags into overall "allsigs…" values.
 */
package welroren.secsignerext;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SignatureVerificationService {

    /**
     * Passed to the verifier DAO on every call to executeVerification.
     */
    @Injected
    private Connection connection;

    /**
     * Never throws. Every exception is caught and turned into an "error" entry, so callers must
     * inspect the map rather than rely on exceptions.
     */
    @NotNull
    public Map<String, Object> verifyDocumentSignature(HashEntry hashEntry, UploadedFile document, UploadedFile signatureFile, byte[][] ocspResponses, VerificationOptions verificationOptions) {
        Logger.info("Verify given signature: " + (signatureFile == null ? "null" : signatureFile.getFileName()));
        // LinkedHashMap keeps keys in insertion order, so the summary keys follow the file name
        // and any error.
        Map<String, Object> resultMap = new LinkedHashMap<>(); //at end some Map-Attributes are appended to differentiate if document was signed and signature is ok.

        // A missing or zero-length signature file returns only an error message, and no
        // verification request is sent.
        if (signatureFile == null || signatureFile.getLength() < 1) {
            resultMap.put("error", Messages.getMessage(verificationOptions.getLanguage(), 56900001));
            return resultMap;
        }

        resultMap.put("sigfilename", signatureFile.getFileName());

        DocumentSig docSigProperties = new DocumentSig();

        docSigProperties.setSignatureFileName(signatureFile.getFileName());
        docSigProperties.setSignature(signatureFile.getContent());
        // OCSP responses and the document bytes are optional; when absent, only the signature file
        // content is sent.
        if(ocspResponses != null) {
            docSigProperties.setOcspResponses(ocspResponses);
        }
        if (document != null) {
            docSigProperties.setDocument(document.getContent());
        }

        try {
            ResVerifySignature response = executeVerification(docSigProperties, verificationOptions);

            Logger.info("Signature verification result: SecPKIStatus=" + response.getStatusCode());


            // Status 2005 adds sigexists=false and an error whose message depends on whether
            // signature bytes were supplied. Processing continues, so a later failure can
            // overwrite that error with the generic one.
            if (response.getStatusCode() == 2005) {
                resultMap.put("sigexists", FALSE);
                if(StringUtils.isNotEmpty(docSigProperties.getSignature())) {
                    resultMap.put("error", Messages.getMessage(verificationOptions.getLanguage(), 50004036));
                } else {
                    resultMap.put("error", Messages.getMessage(verificationOptions.getLanguage(), 50004028));
                }

            }

            // An empty result set throws. The catch below turns that into the generic error
            // message.
            DocumentSigCheckResult[] signatures = requireSigCheckResults(response);

            // Runs before fillSignerResults, so the augmented signature is stored even if filling
            // the signer details later fails.
            applyAugmentedSignature(signatures, signatureFile, resultMap, hashEntry);

            fillSignerResults(response, signatures, resultMap, docSigProperties, verificationOptions);
        } catch (Exception e) {
            // The generic error embeds message 24020003 into message 13000099. It replaces any
            // error set earlier in this call.
            Logger.error(e, "Could not verify signature");
            String msg1 = Messages.getMessage(verificationOptions.getLanguage(), 24020003);
            resultMap.put("error", Messages.getMessage(verificationOptions.getLanguage(), 13000099, new String[]{msg1}));
            if (e instanceof ServiceException serviceException) {
                int statusCode = serviceException.getErrorCode();
                // Only these three service error codes also record an explicit failed check. Other
                // failures leave "sigcheckresult" unset.
                if (statusCode == 4043
                    || statusCode == 4047
                    || statusCode == 301)
                {
                    resultMap.put("sigcheckresult", FALSE);
                }
            }
        }

        return resultMap;
    }
    /**
     * Guarantees at least one check result, so callers can index signatures[0] safely.
     */
    private DocumentSigCheckResult[] requireSigCheckResults(ResVerifySignature response) throws WorkflowException {
        final DocumentSigCheckResult[] signatures = response.getDocumentSigCheckResult();
        if (signatures == null || signatures.length < 1) {
            throw new WorkflowException("Verified signature but did not get any results for signature verification.");
        }
        return signatures;
    }

    /**
     * Maps four certificate status codes to localized messages. Any other code yields null, which
     * is stored as such under "localizedsigcerterrorcheckmsg".
     */
    private String getStatusMessage(int secSignerErrorCode, String lang) {
        String errorMsg = null;
        switch (secSignerErrorCode) {
            case 304:
                errorMsg = Messages.getMessage(lang, 50004029);
                break;
            case 311:
                errorMsg = Messages.getMessage(lang, 50004034);
                break;
            case 316:
                errorMsg = Messages.getMessage(lang, 50004033);
                break;
            case 325:
                errorMsg = Messages.getMessage(lang, 60005012);
                break;
        }
        return errorMsg;
    }

    /**
     * Verifies each pair separately and returns the results in input order. A WorkflowException
     * for any pair aborts the whole batch, and earlier results are discarded.
     */
    public List<Map<String, Object>> verifySignatureHashes(@NotNull SignatureHashes signatureHashes, @NotNull VerificationOptions verificationOptions) throws WorkflowException {
        Objects.requireNonNull(signatureHashes, "Cannot verify hash signature tuples. SignatureHashes instance is null.");
        Logger.info("Verify " + signatureHashes.size() + " signatures");

        List<Map<String, Object>> signatureHashResults = new LinkedList<>();

        for (SignatureHash signatureHash : signatureHashes) {
            DocumentSig docSigProperties = new DocumentSig();

            docSigProperties.setDocumentHash(signatureHash.getDocumentHash());
            docSigProperties.setSignature(signatureHash.getSignature());

            Map<String, Object> signatureHashResult = new LinkedHashMap<>();
            signatureHashResult.put("hash", signatureHash.getHash());
            // The document id is added only when present, so consumers must treat "documentid" as
            // optional.
            if (signatureHash.getDocumentId() != null) {
                signatureHashResult.put("documentid", signatureHash.getDocumentId());
            }

            Map<String, Object> sigCheckResult = verifySignature(docSigProperties, verificationOptions);
            signatureHashResult.put("sigcheck", sigCheckResult);

            signatureHashResults.add(signatureHashResult);
        }

        return signatureHashResults;
    }

    /**
     * Verifier failures and status 2005 throw. Exceptions while filling the map are only logged,
     * so a partially filled map can be returned.
     */
    public Map<String, Object> verifySignature(@NotNull DocumentSig signature, @NotNull VerificationOptions verifyOpts) throws WorkflowException {
        ResVerifySignature response;
        try{
            response = executeVerification(signature, verifyOpts);
        }catch(ServiceException | SQLException | ValidationException e){
            throw new WorkflowException("The signature could not be verified.",e);
        }

        if (response.getStatusCode() == 2005) {
            throw new WorkflowException("The signature could not be read.");
        }

        DocumentSigCheckResult[] signatures = requireSigCheckResults(response);

        Map<String, Object> signatureCheckResult = new HashMap<>();

        try {
            fillSignerResults(response, signatures, signatureCheckResult, signature, verifyOpts);
        } catch (ParseException | IOException | SignerException e) {
            Logger.error(e);
        }

        return signatureCheckResult;
    }

    /**
     * Fixed settings (verify all, evidence preservation, pseudonyms allowed, no certificate or
     * user id returned, no timestamps inserted) are combined with the per-call options. Exactly
     * one DocumentSig is wrapped.
     */
    @NotNull private static ReqVerifySignature buildVerifyRequest(DocumentSig docSigProperties, VerificationOptions verificationOptions) {
        ReqVerifySignature request = new ReqVerifySignature();
        request.setDocumentSig(new DocumentSig[]{docSigProperties});

        request.setVerifyAll(true);                //look through the whole document for signatures
        request.setEnableSignatureEvidencePreservation(true);
        request.setEnforceAlgSuitability(false);

        request.setGenerateVerifyReportsPDF(verificationOptions.isGenerateReportPdf());         //returns a report for each signer
        request.setGenerateOverallVerifyReportPDF(verificationOptions.isGenerateReportPdf());         //returns a report for all signer / signatures in a document
        request.setVerifyReportLanguage(verificationOptions.getLanguage());

        request.setRequireNonRepudiationFlag(false);
        request.setRequiredAdmissionProfessionOid(verificationOptions.getRequiredAdmissionProfessionOid());
        request.setIgnoreOcspResponseEmbeddedInSig(verificationOptions.isIgnoreOcspResponseEmbedded());
        // Sent only when positive; zero or a negative tolerance leaves the request default
        // untouched.
        if (verificationOptions.getSignatureFutureAgeTolerance() > 0) {
            request.setSignatureFutureAgeTolerance(verificationOptions.getSignatureFutureAgeTolerance());
        }
        // One option drives both the qualified-certificate and the qualified-device requirement.
        request.setRequireQualifiedCert(verificationOptions.isRequireQualifiedCert());
        request.setRequirePrivKeyInQualifiedSignatureCreationDevice(verificationOptions.isRequireQualifiedCert());
        request.setRequireTrustedCA(verificationOptions.isRequireTrustedCA());
        request.setRequireKnownCA(verificationOptions.isRequireKnownCA());
        request.setAllowPseudonym(true);

        request.setReturnSignersCert(false); //determines if the response shall contain the signer certificate
        request.setReturnSignersUserId(false); //Determines if the response shall contain a UserId

        request.setTreatExistingSigAsError(false); //Enforces that an error is reported if the document to verify contains any signatures
        request.setInsertTimestampIfMissing(false);
        request.setInsertArchiveTimestamp(false);

        return request;
    }

    private ResVerifySignature executeVerification(DocumentSig docSigProperties, VerificationOptions verificationOptions) throws ServiceException, SQLException, ValidationException {
        final ReqVerifySignature request = buildVerifyRequest(docSigProperties, verificationOptions);
        final Long ltaOrgId = verificationOptions.getLtaOrgId();
        // The LTA organization id from the options goes along with the request.
        ResVerifySignature response = DaoFactory.getDao(SignatureVerifier.class).verify(request, ltaOrgId, false, connection);

        Logger.info("Signature verification result: SecPKIStatus=" + response.getStatusCode());

        return response;
    }

    /**
     * Combined flags start false and become true only when signer certificate results exist; each
     * signer then ANDs its own value in. Example: two signers, first qualified and second not,
     * give allsigsqual=false. An empty result array leaves every combined flag true, while null
     * entries are skipped without affecting them.
     */
    private void fillSignerResults(ResVerifySignature response, DocumentSigCheckResult[] signatures, Map<String, Object> resultMap, DocumentSig docSigProperties, VerificationOptions verificationOptions) throws ParseException, IOException, SignerException {
        boolean allSigsQual = false;
        boolean allSigsUseQualCert = false;
        boolean allSigsSeal = false;
        boolean allSigsLtvEnabled = false;
        boolean allSigCertsInEidasTrustedList = false;
        List<Map<String, Object>> signerList = new ArrayList<>();

        CertificateCheckResult[] checkResults = signatures[0].getSignerCertCheckResults();

        Map<String, Object> signerInfo;
        if (checkResults != null) {
            allSigsQual = true;
            allSigsUseQualCert = true;
            allSigsSeal = true;
            allSigsLtvEnabled = true;
            allSigCertsInEidasTrustedList = true;
            for (int signer = 0; signer < checkResults.length; signer++) {
                CertificateCheckResult checkResult = checkResults[signer];

                if (checkResult != null) {
                    signerInfo = new LinkedHashMap<>();

                    SignatureClassification signatureClassification = SignatureClassification.classify(checkResult);

                    boolean isQualifiedSig = signatureClassification.isQualified();

                    // Long-term validation counts as enabled only when both the embedded OCSP
                    // response was used and the full chain was found in the signature.
                    boolean isLtvEnabled = checkResult.isOcspRespFromSigUsed() && checkResult.isCertChainFoundInSig();

                    allSigsQual = allSigsQual && isQualifiedSig;
                    // Unlike the other flags, isQualified is passed through BooleanUtil.isTrue
                    // before being combined.
                    allSigsUseQualCert = allSigsUseQualCert && BooleanUtil.isTrue(checkResult.isQualified());
                    allSigsSeal = allSigsSeal && checkResult.isSeal();
                    allSigsLtvEnabled = allSigsLtvEnabled && isLtvEnabled;
                    allSigCertsInEidasTrustedList = allSigCertsInEidasTrustedList && checkResult.isEidasTrustedListUsed();

                    // Per-signer reports are attached only when report generation was requested.
                    if (verificationOptions.isGenerateReportPdf()) {
                        putVerificationReport(signerInfo, checkResult, docSigProperties, verificationOptions, signer);
                    }

                    // signerInfo enters signerList only in detailed mode, so "numberofsigs" below
                    // is 0 whenever detailed output is off.
                    if (verificationOptions.isDetailed()) {

                        signerInfo.put("sigcontexttypeid", signatureClassification.getContextTypeId());
                        signerInfo.put("legalframework", signatureClassification.getFrameworkName());
                        signerInfo.put("signaturelevel", signatureClassification.getQualificationName());
                        signerInfo.put("signatureusage", signatureClassification.getKindName());
                        signerInfo.put("signatureclassification", signatureClassification.getClassificationKey());

                        signerInfo.put("isqualifiedsig", isQualifiedSig);
                        signerInfo.put("isqualifiedzertessig", checkResult.isQualifiedZertES());
                        signerInfo.put("isseal", checkResult.isSeal());
                        signerInfo.put("timestamponly", checkResult.isTimestampOnly());
                        signerInfo.put("eidastrustedlistused", checkResult.isEidasTrustedListUsed());
                        signerInfo.put("ocsprespfromsigused", checkResult.isOcspRespFromSigUsed());
                        signerInfo.put("certchainfoundinsig", checkResult.isCertChainFoundInSig());
                        signerInfo.put("isltvenabled", isLtvEnabled);

                        signerInfo.put("issignature", TRUE);
                        signerInfo.put("sigexists", TRUE);
                        signerInfo.put("signer", checkResult.getSignersName());
                        signerInfo.put("signingtime", checkResult.getSigningTime());
                        signerInfo.put("signingtimebasedontimestamp", checkResult.isSigningTimeBasedOnTimestamp());
                        signerInfo.put("signaturecontainstimestamp", checkResult.isSignatureContainsTimestamp());

                        signerInfo.put("isqualifiedcert", checkResult.isQualified());
                        signerInfo.put("privkeyinqualifiedsignaturecreationdevice", checkResult.isPrivKeyInQualifiedSignatureCreationDevice());
                        signerInfo.put("dochashmatchessig", checkResult.isDocumentHashMatchesSignature());
                        signerInfo.put("sigcertstatus", checkResult.getCertStatus());
                        signerInfo.put("sigcertcheckerrormsg", checkResult.getCertStatusErrorMsg());
                        signerInfo.put("sigcertcheckmsg", checkResult.getCertStatusCheckMsg());
                        putIssuerInfo(signerInfo, checkResult);
                        // True only when the verifier returned status 0.
                        signerInfo.put("ltaentryexists", response.getStatusCode() == 0);
                        signerInfo.put("localizedsigcerterrorcheckmsg", getStatusMessage(checkResult.getCertStatus(), verificationOptions.getLanguage()));

                        signerInfo.put("ltaorgid", verificationOptions.getLtaOrgId());

                        // Page and layout fields are added only when signature bytes are present,
                        // the same condition that triggers PDF parsing below.
                        if(docSigProperties != null
                        && StringUtils.isNotEmpty(docSigProperties.getSignature())) {
                            signerInfo.put("pageindex", checkResult.getPageIndex());
                            signerInfo.put("signaturerect", checkResult.getSignatureRect());
                            signerInfo.put("referstoalldocversions", checkResult.isRefersToAllDocVersions());
                            signerInfo.put("visiblecontentchanged", checkResult.isVisibleContentChanged());
                            signerInfo.put("pdfdocumentversion", checkResult.getPdfDocumentVersion());
                        }

                        signerList.add(signerInfo);
                    }
                }
            }
        }

        // Both "allsigsvalid" and "sigcheckresult" come from the first result's validity, not from
        // the per-signer flags.
        resultMap.put("allsigsvalid", signatures[0].isValid());
        resultMap.put("allsigsqual", allSigsQual);
        resultMap.put("allsigsusequalcert", allSigsUseQualCert);
        resultMap.put("allsigsseal", allSigsSeal);
        resultMap.put("allsigsltvenabled", allSigsLtvEnabled);
        resultMap.put("allsigcertsineidastrustedlist", allSigCertsInEidasTrustedList);

        resultMap.put("sigcheckresult", signatures[0].isValid());

        resultMap.put("numberofsigs", signerList.size());
        // Defaults to 0 and is overwritten with the annotation count when signature bytes exist.
        // Those bytes are parsed as a PDF, and a parse error propagates as an exception.
        resultMap.put("numberofsimplesigs", 0);

        if(docSigProperties != null
        && StringUtils.isNotEmpty(docSigProperties.getSignature())) {
            PdfDocument document = new PdfDocument(docSigProperties.getSignature());
            resultMap.put("numberofsimplesigs", document.getSignatureAnnotationCount());
        }

        // The signer list is exposed only in detailed mode, although it was built regardless.
        if (verificationOptions.isDetailed()) {
            resultMap.put("signerslist", signerList);
        }
        if (verificationOptions.isGenerateReportPdf()) {
            // The overall report is taken from the first check result alone.
            resultMap.put("verificationreport", signatures[0].getOverAllVerificationReportPdf());
        }
    }

    /**
     * With certificate bytes, issuer and issuer organization come from the parsed certificate.
     * Without them, the issuer string from the check result is used and "issuerorg" stays null.
     */
    private void putIssuerInfo(Map<String, Object> signerInfo, CertificateCheckResult checkResult) throws ParseException, IOException {
        String issuer = null;
        String issuerOrg = null;
        byte[] bCert = checkResult.getCertificate();

        if (bCert != null) {
            Certificate2 cert = new Certificate2(bCert);

            if (cert.getIssuerName() != null) {
                issuer = cert.getIssuerName().format(true);
                issuerOrg = cert.getIssuerName().getOrganization();
            }

        } else {
            issuer = checkResult.getIssuer();
        }
        signerInfo.put("issuer", issuer);
        signerInfo.put("issuerorg", issuerOrg);
    }

    /**
     * Re-checks the report option itself, so it is a no-op if called without report generation
     * requested.
     */
    private void putVerificationReport(Map<String, Object> signerInfo, CertificateCheckResult checkResult, DocumentSig docSigProperties, VerificationOptions verificationOptions, int signer) {
        if (!verificationOptions.isGenerateReportPdf()) {
            return;
        }

        byte[] verificationReport = checkResult.getVerificationReportPdf();

        signerInfo.put("report", verificationReport);

        String reportName = null;

        // Example: file "contract.pdf" and signer 1 give "contract.pdf-1-verification-report.pdf".
        // The signer number is the position in the result array.
        if (docSigProperties != null && docSigProperties.getSignatureFileName() != null)
            reportName = docSigProperties.getSignatureFileName() + '-' + signer + "-verification-report.pdf";
        else {
            // Without a file name, the current time in the pattern below replaces it, so the name
            // depends on when the call ran.
            String datePattern = "dd_MM_yyyy-HH_mm_ss";
            DateFormat df = new SimpleDateFormat(datePattern);
            String tempDate = df.format(new Date());
            reportName = tempDate + '-' + signer + "-verification-report.pdf";
        }

        signerInfo.put("reportname", reportName);
        signerInfo.put("reportsize", verificationReport.length);
    }

    /**
     * An augmented signature goes into the hash entry's signed bytes when one is given, otherwise
     * into the map under "augmentedSig". Without one, only a warning is logged.
     */
    private void applyAugmentedSignature(DocumentSigCheckResult[] signatures, UploadedFile signatureFile, Map<String, Object> sigcheckresult, HashEntry hashEntry) {
        final byte[] augmentedSignature = signatures[0].getAugmentedSignature();
        if (augmentedSignature == null) {
            Logger.warn("No augmented signature available. Hence the signature may not be in long term validation format.");
        } else {
            Logger.debug(() -> "Replacing the signature of " + signatureFile.getContent().length + " bytes with the augmented signature of " + augmentedSignature.length + " bytes.");
            if(hashEntry != null) {
                hashEntry.setSignedBytes(augmentedSignature);
            } else {
                sigcheckresult.put("augmentedSig", augmentedSignature);
            }
        }
    }
}

package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowConf;

/**
 * What a signature verification checks and returns: the requirements on the signer certificate,
 * the report and its language, and the org whose long-term archive keeps the evidence.
 */
public class VerificationOptions {

    private String language;
    private Long ltaOrgId;
    private boolean detailed = true;
    private boolean generateReportPdf;
    private boolean ignoreOcspResponseEmbedded;
    private boolean requireQualifiedCert;
    private boolean requireTrustedCA;
    private boolean requireKnownCA;
    private String requiredAdmissionProfessionOid;
    private int signatureFutureAgeTolerance;
    private Long documentId;
    private boolean simpleSignature;
    private String name;
    private boolean storeHashes;
    private boolean saveEnabled;

    /**
     * @return the options for the org of the workflow configuration: detailed results per signer,
     *         no report, no requirement on the certificate, evidence kept for that org
     */
    @NotNull
    public static VerificationOptions create(@NotNull WorkflowConf conf) {
        VerificationOptions options = new VerificationOptions();
        options.ltaOrgId = conf.getOrgId();
        return options;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Long getLtaOrgId() {
        return ltaOrgId;
    }

    public void setLtaOrgId(Long ltaOrgId) {
        this.ltaOrgId = ltaOrgId;
    }

    /** @return whether the result lists each signer's details */
    public boolean isDetailed() {
        return detailed;
    }

    /** @return whether verification reports are made as PDF */
    public boolean isGenerateReportPdf() {
        return generateReportPdf;
    }

    public void setGenerateReportPdf(boolean generateReportPdf) {
        this.generateReportPdf = generateReportPdf;
    }

    public boolean isIgnoreOcspResponseEmbedded() {
        return ignoreOcspResponseEmbedded;
    }

    public boolean isRequireQualifiedCert() {
        return requireQualifiedCert;
    }

    public boolean isRequireTrustedCA() {
        return requireTrustedCA;
    }

    public boolean isRequireKnownCA() {
        return requireKnownCA;
    }

    public String getRequiredAdmissionProfessionOid() {
        return requiredAdmissionProfessionOid;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    /** Whether the signature is a simple (recurring) signature. */
    public void setSimpleSignature(boolean simpleSignature) {
        this.simpleSignature = simpleSignature;
    }

    /** The name (task reference) the result is kept under. */
    public void setName(String name) {
        this.name = name;
    }

    /** Whether the revocation data is kept with the hashes. */
    public void setStoreHashes(boolean storeHashes) {
        this.storeHashes = storeHashes;
    }

    /** Whether the signature hashes are saved in the long-term archive. */
    public void setSaveEnabled(boolean saveEnabled) {
        this.saveEnabled = saveEnabled;
    }

    /** @return the time a signature may lie in the future; 0 or less leaves the verifier's default */
    public int getSignatureFutureAgeTolerance() {
        return signatureFutureAgeTolerance;
    }
}

/*
 * Holds one entry of an evidence response: the archived object id, a major result code with an
 * optional minor code and message, and the version id and evidence record. The constructor sets
 * every field once, and the getters return them unchanged.
 */
package welroren.secsignerext;

/**
 * The evidence record of one archived object version, or its error, in an ArchiveEvidenceResponse.
 */
public class ArchiveEvidenceResult {
    private final String aoid;
    private final int resultMajor;
    /**
     * Boxed so that a result without a minor code can hold null, while the major code is a
     * primitive int and is always present.
     */
    private final Integer resultMinor;
    private final String resultMessage;
    private final String versionId;
    private final String evidenceRecord;

    public ArchiveEvidenceResult(String aoid, int resultMajor, Integer resultMinor, String resultMessage, String versionId, String evidenceRecord) {
        this.aoid = aoid;
        this.resultMajor = resultMajor;
        this.resultMinor = resultMinor;
        this.resultMessage = resultMessage;
        this.versionId = versionId;
        this.evidenceRecord = evidenceRecord;
    }

    public String getAoid() {
        return aoid;
    }

    public int getResultMajor() {
        return resultMajor;
    }

    public Integer getResultMinor() {
        return resultMinor;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getEvidenceRecord() {
        return evidenceRecord;
    }
}

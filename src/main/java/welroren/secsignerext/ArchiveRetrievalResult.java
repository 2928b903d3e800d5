/*
 * Holds one entry of a retrieval response: the archived object id, a major result code with an
 * optional minor code and message, and the retrieved XML element. The constructor fixes every
 * field, and each getter returns its field.
 */
package welroren.secsignerext;

/**
 * One retrieved archived object (AOID) with its XAIP element, or its error, in an ArchiveRetrievalResponse.
 */
public class ArchiveRetrievalResult {
    private final String aoid;
    private final int resultMajor;
    /**
     * Boxed, so null means that the result has no minor code.
     */
    private final Integer resultMinor;
    private final String resultMessage;
    /**
     * Kept as a parsed XmlElement rather than as serialized text.
     */
    private final XmlElement dataElement;

    public ArchiveRetrievalResult(String aoid, int resultMajor, Integer resultMinor, String resultMessage, XmlElement dataElement) {
        this.aoid = aoid;
        this.resultMajor = resultMajor;
        this.resultMinor = resultMinor;
        this.resultMessage = resultMessage;
        this.dataElement = dataElement;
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

    public XmlElement getDataElement() {
        return dataElement;
    }
}

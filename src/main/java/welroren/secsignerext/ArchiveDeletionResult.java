/*
 * Holds the outcome of deleting one archived object, fixed once built: its AOID, a major result
 * code, an optional minor code and a message. Each getter returns the value the constructor
 * received.
 */
package welroren.secsignerext;

/**
 * Outcome of deleting one archived object (AOID) in an ArchiveDeletionResponse.
 */
public class ArchiveDeletionResult {
    private final String aoid;
    private final int resultMajor;
    /**
     * Boxed, so it may be null; only the major code is a primitive.
     */
    private final Integer resultMinor;
    private final String resultMessage;

    public ArchiveDeletionResult(String aoid, int resultMajor, Integer resultMinor, String resultMessage) {
        this.aoid = aoid;
        this.resultMajor = resultMajor;
        this.resultMinor = resultMinor;
        this.resultMessage = resultMessage;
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
}

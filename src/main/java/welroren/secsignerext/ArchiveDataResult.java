/*
 * Holds the outcome for one archived object, fixed once built: its AOID, a major result code, an
 * optional minor code, a message and the data locations. The constructor takes every value, and
 * each getter returns the value it was given.
 */
package welroren.secsignerext;

/**
 * The requested data locations of one archived object, or its error, in an ArchiveDataResponse.
 */
public class ArchiveDataResult {
    private final String aoid;
    private final int resultMajor;
    private final Integer resultMinor;
    private final String resultMessage;
    private final DataLocation[] dataLocations;

    public ArchiveDataResult(String aoid, int resultMajor, Integer resultMinor, String resultMessage, DataLocation[] dataLocations) {
        this.aoid = aoid;
        this.resultMajor = resultMajor;
        this.resultMinor = resultMinor;
        this.resultMessage = resultMessage;
        this.dataLocations = dataLocations;
    }

    public String getAoid() {
        return aoid;
    }

    public int getResultMajor() {
        return resultMajor;
    }

    /**
     * Boxed, unlike the major code, so a caller may pass null for it.
     */
    public Integer getResultMinor() {
        return resultMinor;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public DataLocation[] getDataLocations() {
        return dataLocations;
    }
}

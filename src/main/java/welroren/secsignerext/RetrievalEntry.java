/*
 * Holds one AOID to retrieve and its requested version IDs, which may be null.
 */
package welroren.secsignerext;

public class RetrievalEntry {
    private String aoid;
    private String[] versionIds;

    public RetrievalEntry(String aoid, String[] versionIds) {
        this.aoid = aoid;
        this.versionIds = versionIds;
    }
}

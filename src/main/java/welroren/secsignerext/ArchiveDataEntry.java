/*
 * Holds an AOID together with the data locations requested for it, both set once in the
 * constructor.
 */
package welroren.secsignerext;

public class ArchiveDataEntry {
    private String aoid;
    private DataLocation[] dataItems;

    public ArchiveDataEntry(String aoid, DataLocation[] dataItems) {
        this.dataItems = dataItems;
        this.aoid = aoid;
    }
}

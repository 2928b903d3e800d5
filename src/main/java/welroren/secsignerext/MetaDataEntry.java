/*
 * Holds one metadata search criterion: a category name and the value to look for.
 */
package welroren.secsignerext;

public class MetaDataEntry {
    private String category;
    private String value;

    public MetaDataEntry(String category, String value) {
        this.category = category;
        this.value = value;
    }
}

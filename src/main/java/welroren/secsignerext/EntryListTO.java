/*
 * Holds a list of annotation data entries, which starts as an empty ArrayList, and the selected
 * entry header. Each setter replaces its field with the reference it is given.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

public class EntryListTO extends AbstractTO {

    private List<DocSigAnnotData> entries = new ArrayList<>();

    private EntryHeader selectedEntry;

    public void setEntries(final List<DocSigAnnotData> entries) {
        this.entries = entries;
    }

    public void setSelectedEntry(final EntryHeader selectedEntry) {
        this.selectedEntry = selectedEntry;
    }

}

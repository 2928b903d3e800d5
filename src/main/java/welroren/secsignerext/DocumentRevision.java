package welroren.secsignerext;

import java.util.HashSet;
import java.util.Set;

/**
 * One revision of a PDF file: the trailer of one xref section and the object numbers that
 * section lists.
 */
public class DocumentRevision {

    private PdfDictionary catalog;
    private int version;
    private final Set<Integer> xrefEntries = new HashSet<>();

    public DocumentRevision(PdfDictionary catalog, int version) {
        this.catalog = catalog;
        this.version = version;
    }

    /**
     * @return the trailer dictionary of this revision
     */
    public PdfDictionary getCatalog() {
        return catalog;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean hasXrefEntry(int number) {
        return xrefEntries.contains(number);
    }

    public void addXrefEntry(int number) {
        xrefEntries.add(number);
    }

    public void reset() {
        catalog = null;
        xrefEntries.clear();
    }

    @Override
    public String toString() {
        return "revision " + version + " " + catalog;
    }
}

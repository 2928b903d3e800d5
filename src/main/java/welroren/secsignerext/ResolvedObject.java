package welroren.secsignerext;

/**
 * The outcome of filling a document's form: the document and whether any value changed.
 */
public class ResolvedObject {

    private final PdfDocument document;
    private final boolean modified;

    public ResolvedObject(PdfDocument document, boolean modified) {
        this.document = document;
        this.modified = modified;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public boolean isModified() {
        return modified;
    }
}

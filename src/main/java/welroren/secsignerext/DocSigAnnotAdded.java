package welroren.secsignerext;

/**
 * A signature annotation added to a document of a step.
 */
public class DocSigAnnotAdded extends DocumentHistoryEntry {

    private final Long annotationId;

    public DocSigAnnotAdded(Long annotationId) {
        this.annotationId = annotationId;
    }

    /** @return the id of the signature annotation of the document */
    public Long getAnnotationId() {
        return annotationId;
    }
}

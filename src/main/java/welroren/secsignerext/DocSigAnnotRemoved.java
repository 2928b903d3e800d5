package welroren.secsignerext;

/**
 * A signature annotation removed from a document of a step.
 */
public class DocSigAnnotRemoved extends DocumentHistoryEntry {

    private final Long annotationId;

    public DocSigAnnotRemoved(Long annotationId) {
        this.annotationId = annotationId;
    }

    /** @return the id of the signature annotation of the document */
    public Long getAnnotationId() {
        return annotationId;
    }
}

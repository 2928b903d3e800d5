package welroren.secsignerext;

/**
 * A signature annotation of a document of a step that was changed.
 */
public class DocSigAnnotUpdated extends DocumentHistoryEntry {

    private final Long annotationId;

    public DocSigAnnotUpdated(Long annotationId) {
        this.annotationId = annotationId;
    }

    /** @return the id of the signature annotation of the document */
    public Long getAnnotationId() {
        return annotationId;
    }
}

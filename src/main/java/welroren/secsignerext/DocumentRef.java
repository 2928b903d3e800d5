package welroren.secsignerext;

import java.io.Serial;

import org.jetbrains.annotations.Nullable;

/**
 * A document named in a request: a workflow document or a document template, with the ID of the
 * portfolio or workflow template it belongs to.
 */
public class DocumentRef extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20261217001L;

    @Nullable
    private final Long documentId;

    @Nullable
    private final Boolean template;

    @Nullable
    private Long parentId;

    public DocumentRef(@Nullable Long documentId, @Nullable Boolean template) {
        this.documentId = documentId;
        this.template = template;
    }

    @Nullable
    public Long getDocumentId() {
        return documentId;
    }

    /** @return true for a document template, false or null for a workflow document */
    @Nullable
    public Boolean isTemplate() {
        return template;
    }

    @Nullable
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(@Nullable Long parentId) {
        this.parentId = parentId;
    }
}

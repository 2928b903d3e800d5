package welroren.secsignerext;

import java.io.Serial;

/**
 * Id and filename of the document
 */
public class DocumentSummary extends TransferObject {

    /**
     * Fixed so instances serialized earlier still deserialize after compatible class changes.
     */
    @Serial
    private static final long serialVersionUID = -3975557893677960219L;
    private Long documentId;
    private String documentName;

    public Long getDocumentId() {
        return documentId;
    }

    public String getDocumentName() {
        return documentName;
    }
}

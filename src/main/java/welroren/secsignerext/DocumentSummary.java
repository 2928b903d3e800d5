package welroren.secsignerext;

import java.io.Serial;
import java.util.List;
import java.util.Map;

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

    /** Fills documentId and documentName from a group form's contactdirectoryid and name. */
    public static final Map<String, List<String>> CONTACT_DIR_GROUP_FORM = Map.of("documentid", List.of("contactdirectoryid"), "documentname", List.of("name"));

    /** Copies documentId and documentName into a contact directory group's contactDirectoryId and name. */
    public static final FieldNameMapping CONTACT_DIR_GROUP = new FieldNameMapping(Map.of("documentid", "contactdirectoryid", "documentname", "name"));

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }
}

package welroren.secsignerext;

/**
 * A document type prompt as the REST API reads and writes it: the document class type, the
 * document type (field) the prompt is for, the prompt text and whether it is active.
 */
public class DocTypePromptTO extends TransferObject {

    private static final long serialVersionUID = 20261217001L;

    private Long docClassTypeId;
    private String docType;
    private String prompt;
    private Boolean active;

    public Long getDocClassTypeId() {
        return docClassTypeId;
    }

    public void setDocClassTypeId(Long docClassTypeId) {
        this.docClassTypeId = docClassTypeId;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}

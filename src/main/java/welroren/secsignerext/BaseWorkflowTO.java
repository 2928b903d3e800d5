package welroren.secsignerext;

import java.io.Serial;

/**
 * Transfer object of an e-mail pattern of the signature portal or SecSignID mails: its kind,
 * subject, content, e-mail group and description, and the recipient it is meant for.
 */
public class BaseWorkflowTO extends TransferObject {

    @Serial
    private static final long serialVersionUID = 2465108825503347301L;

    /**
     * Who a mail of a pattern kind goes to, and the role of a signer it is sent to.
     */
    public enum Recipient {
        SIGNER, EXTERN_SIGNER, WORKFLOW_STARTER, WORKFLOW_MANAGER, WORKFLOW_OBSERVER, ADMIN, SECSIGNID
    }

    private Long id;

    private EMailPatternKind patternKind;

    private String subject;

    private byte[] content;

    private Recipient recipient;

    private Integer languageId;

    private Long emailGroupId;

    private String description;

    /** Whether the signer changed with the event the mail reports. */
    private boolean signerChanged;

    /** Whether the mail names the next signer rather than the current one. */
    private boolean nextSigner;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EMailPatternKind getPatternKind() {
        return patternKind;
    }

    public void setPatternKind(EMailPatternKind patternKind) {
        this.patternKind = patternKind;
    }

    /**
     * The kind under the map key "emailpttrntypeid", which the e-mail template pages turn into the
     * kind's id.
     */
    public EMailPatternKind getEMailPttrnTypeId() {
        return patternKind;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public void setRecipient(Recipient recipient) {
        this.recipient = recipient;
    }

    public boolean isSignerChanged() {
        return signerChanged;
    }

    public void setSignerChanged(boolean signerChanged) {
        this.signerChanged = signerChanged;
    }

    public boolean isNextSigner() {
        return nextSigner;
    }

    public void setNextSigner(boolean nextSigner) {
        this.nextSigner = nextSigner;
    }

    public Integer getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Integer languageId) {
        this.languageId = languageId;
    }

    public Long getEmailGroupId() {
        return emailGroupId;
    }

    public void setEmailGroupId(Long emailGroupId) {
        this.emailGroupId = emailGroupId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Session for an external signer who arrives through a contact. On top of the base session it
 * keeps its own signer record id, an optional contact and an auto-sign switch. Setting a contact
 * hands the session to that contact and takes the session email from the contact's record, using
 * the same email check as the base class.
 */
package welroren.secsignerext;

import java.net.InetAddress;

import welroren.workflow.bo.WflPfStepSigner;

public class ContactSignerSession extends ExternalSignerSession {

    private Long signerRecordId;
    private AuthContext contact;
    private boolean autoSign;

    public ContactSignerSession(String id, String secret, InetAddress ipAddr, String userAgent, Long orgId) throws WorkflowException {
        super(id, secret, ipAddr, userAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 24;
    }

    @Override
    public Long getSignerRecordId() {
        return this.signerRecordId;
    }

    public void setSignerRecordId(Long signerRecordId) {
        this.signerRecordId = signerRecordId;
    }

    /** Whether the permalink has started its portfolio: the session signs a step of it. */
    public boolean isPortfolioCreated() {
        return getSignerId() != null;
    }

    public boolean hasContact() {
        return this.contact != null;
    }

    public boolean isAutoSign() {
        return this.autoSign;
    }

    public void setAutoSign(boolean autoSign) {
        this.autoSign = autoSign;
    }

    public AuthContext getContact() {
        return this.contact;
    }

    /**
     * The new contact is stored before the email check runs, so a failing check still leaves it in
     * place. A contact without a record, or whose record has no email, fails that check, and every
     * exception in between comes out wrapped as WorkflowException. The temporary signer below only
     * carries the email into the check and is never bound to the session.
     */
    public void setContact(AuthContext contact) throws WorkflowException {
        try {
            AuthContext former = this.contact;
            this.contact = contact;
            contact.setSession(this, former);

            WflPfStepSigner signer = new WflPfStepSigner();
            ContactRecord contactRecord = contact.getContactRecord();
            if (contactRecord != null) {
                signer.setEmailAddress(contactRecord.getEmail());
            }

            this.applySignerContact(signer);
        } catch (Exception e) {
            throw new WorkflowException("Error while converting step signer data", e);
        }
    }

}

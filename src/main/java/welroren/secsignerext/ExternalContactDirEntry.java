package welroren.secsignerext;

/**
 * View model for external contact directory entries
 */
public class ExternalContactDirEntry extends BaseContactDirEntry {

    /**
     * Email address
     */
    private String emailAddress;

    /**
     * Last name
     */
    private String lastName;

    /**
     * Organization of the contact
     */
    private String organization;

    /**
     * Signer type code
     */
    private static final Integer signerTypeCode = SignerType.EXTERNAL_SIGNER.getTypeId();

    /**
     * These overrides return this class's own fields, whatever the base class holds.
     */
    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getOrganization() {
        return organization;
    }

}

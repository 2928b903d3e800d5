/*
 * Serializable holder for one ID profile's fields, with no logic beyond plain getters and setters;
 * every field starts null and each setter stores its argument unchanged, without checks.
 */
package welroren.secsignerext;

import java.io.Serial;

/**
 * Transfer object of a user's ID profile ({@link welroren.user.bo.IdProfile}): the name, company
 * and contact fields, under the profile's own attribute names.
 */
public class IdProfileTO extends TransferObject {

    /**
     * Java serialization compares this value when reading a stream, so changing it makes instances
     * serialized earlier unreadable.
     */
    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * Boxed, like orgId, so an unset ID stays null rather than zero; IdProfileUpdater looks a
     * profile up by this user ID.
     */
    private Long userIdId;
    private String title;
    private String firstName;
    private String lastName;
    private String companyName;
    private String emailAddress;
    /**
     * Spelled as the IdProfile attribute it mirrors (getMobilPhoneNr), which IdProfileShadowWriter
     * also copies into shadow entries.
     */
    private String mobilPhoneNr;
    private String language;
    private Long orgId;

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMobilPhoneNr() {
        return mobilPhoneNr;
    }

    public void setMobilPhoneNr(String mobilPhoneNr) {
        this.mobilPhoneNr = mobilPhoneNr;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Stored as given; no format of the language value is enforced here.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}

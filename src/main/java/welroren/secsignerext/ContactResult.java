/*
 * Carries one address-book contact as a flat set of mutable fields filled through setters. Most
 * accessors only store or return a field; setMobileNumber is the exception, because it parses the
 * number and fills the region, calling-code and national-number fields from it. equals and
 * hashCode rest only on the email address and SecSign ID, so entries that differ in other fields
 * still count as equal. enableAllFlags switches nine boolean flags on in one call.
 */
package welroren.secsignerext;

import java.io.Serial;
import java.util.Date;
import java.util.Objects;

/**
 * Registered contact from address book.
 */
public class ContactResult extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20260625003L;

    private Long contactResultId;

    private Long userId;

    /**
     * ID of the contact entity
     */
    private Long contactId;

    private String secSignId;

    private String emailAddress;

    private Boolean secSignUser;

    private String firstName;

    private Boolean emailEnabled;

    private String lastName;

    private Boolean mobileEnabled;

    private String organization;

    private Boolean directoryEntry;

    private String department;

    private Boolean externalSigner;

    private String title;

    private Boolean verified;

    private String company;

    private Boolean visibleInDirectory;

    /**
     * Mobile number; normalized by the setter if it can be parsed
     */
    private String mobileNumber;

    private Boolean active;

    /**
     * Held as a mutable Date reference, and the getter returns that same object, so a caller who
     * changes the returned Date changes this entry.
     */
    private Date creationDate;

    private Boolean accepted;

    private String locale;

    private Boolean pending;

    /**
     * This field and the three below it are set only by setMobileNumber after a successful parse,
     * and they stay null until then.
     */
    private Integer countryCallingCode;

    private String countryCallingCodeText;

    private String regionCode;

    private String nationalNumber;

    /**
     * Name of the corresponding contact directory
     */
    private String contactDirectoryName;

    /**
     * ID of the owning user
     */
    private Long ownerUserId;

    /**
     * ID of the owning user group
     */
    private Long ownerGroupId;

    private Boolean hidden;

    private String fullName;

    private String detail;

    /**
     * ID of the user the entry is linked to; null for an external contact
     */
    private Long userIdId;

    /**
     * State of the contact request between the reading user and the linked user, as the reading
     * user sees it (CntReqStatusType); null if there is none
     */
    private Long contactRequestStatus;

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getContactRequestStatus() {
        return contactRequestStatus;
    }

    public void setContactRequestStatus(Long contactRequestStatus) {
        this.contactRequestStatus = contactRequestStatus;
    }

    public String getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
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

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContactDirectoryName() {
        return contactDirectoryName;
    }

    public void setContactDirectoryName(String contactDirectoryName) {
        this.contactDirectoryName = contactDirectoryName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * The raw text is stored first, so it is kept when parsing is skipped or fails. A null or
     * empty argument skips parsing. If the parser returns null, the raw text stays and any earlier
     * derived fields keep their old values.
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;

        if (StringUtils.isNotEmpty(mobileNumber)) {
            // On success all derived fields are overwritten together. For example, a country code
            // of 49 gives countryCallingCode 49 and countryCallingCodeText "+49".
            final PhoneNumber number = PhoneNumberParser.parse(mobileNumber);
            if (number != null) {
                regionCode = number.getRegionCode();
                countryCallingCode = number.getCountryCode();
                countryCallingCodeText = "+" + number.getCountryCode();
                nationalNumber = number.getNationalNumber();

                // Replaces the raw input with the parser's form of the number, so getMobileNumber
                // may return a different string than the one passed in.
                this.mobileNumber = number.getNumber();
            }
        }
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getSecSignUser() {
        return secSignUser;
    }

    public void setSecSignUser(Boolean secSignUser) {
        this.secSignUser = secSignUser;
    }

    public Boolean getEmailEnabled() {
        return emailEnabled;
    }

    public void setEmailEnabled(Boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    public Boolean getDirectoryEntry() {
        return directoryEntry;
    }

    public void setDirectoryEntry(Boolean directoryEntry) {
        this.directoryEntry = directoryEntry;
    }

    public Boolean getExternalSigner() {
        return externalSigner;
    }

    public void setExternalSigner(Boolean externalSigner) {
        this.externalSigner = externalSigner;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Long getContactResultId() {
        return contactResultId;
    }

    public void setContactResultId(Long contactResultId) {
        this.contactResultId = contactResultId;
    }

    public Long getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(Long ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public Long getOwnerGroupId() {
        return ownerGroupId;
    }

    public void setOwnerGroupId(Long ownerGroupId) {
        this.ownerGroupId = ownerGroupId;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPending(Boolean pending) {
        this.pending = pending;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Boolean getVisibleInDirectory() {
        return visibleInDirectory;
    }

    public void setVisibleInDirectory(Boolean visibleInDirectory) {
        this.visibleInDirectory = visibleInDirectory;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Sets nine flags to true through their setters: secSignUser, emailEnabled, mobileEnabled,
     * directoryEntry, externalSigner, verified, active, visibleInDirectory and pending. hidden and
     * accepted are left as they were.
     */
    public void enableAllFlags() {
        setSecSignUser(true);
        setEmailEnabled(true);
        setMobileEnabled(true);
        setDirectoryEntry(true);
        setExternalSigner(true);
        setVerified(true);
        setActive(true);
        setVisibleInDirectory(true);
        setPending(true);
    }

    @Override
    public int hashCode() {
        // Hashes only emailAddress and secSignId, the same two fields equals compares, so equal
        // objects share a hash code. Objects.hash accepts null in either field.
        return Objects.hash(emailAddress, secSignId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Requires an exact class match, so an instance of a subclass never equals a plain
        // ContactResult, even with the same email and SecSign ID.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ContactResult other = (ContactResult) obj;
        // Both fields are compared null-safely. Two entries whose email and SecSign ID are both
        // null are equal, so a HashSet keeps only one of them.
        return Objects.equals(emailAddress, other.emailAddress) && Objects.equals(secSignId, other.secSignId);
    }

    @Override
    public String toString() {
        // Prints only the SecSign ID, the email and the directory name, and leaves out all other
        // fields.
        return "ContactResultTO [secSignId=" + secSignId + ", emailAddress=" + emailAddress + ", contactDirectoryName=" + contactDirectoryName + "]";
    }
}

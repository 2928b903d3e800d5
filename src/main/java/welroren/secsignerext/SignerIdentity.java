package welroren.secsignerext;

import java.io.Serial;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * A minimal signer identity is either a UserId or an anonymous email address.
 */
public class SignerIdentity extends TransferObject {

    @Serial
    private static final long serialVersionUID = 6154506812166845875L;

    /**
     * Optional display name
     */
    private String displayName;

    /**
     * Optional firstName
     * <p>
     * The given first name is given precedence over the name of the id profile, if one exists
     */
    private String firstName;

    /**
     * Optional lastName
     * <p>
     * The given last name is given precedence over the name of the id profile, if one exists
     */
    private String lastName;

    /**
     * Optional title of the signer, e.g. "Dr."
     */
    private String title;

    /**
     * Optional name of the SecSignID
     */
    private String secSignIdName;

    /**
     * Email address of the signer
     */
    private String emailAddress;

    /**
     * SecSignID of the signer
     */
    private SecSignID secSignId;

    /**
     * Registered User Id, if given
     */
    private UserId userId;

    private IdProfile idProfile;

    /**
     * Signature status of the signer
     */
    private BaseWorkflowTO.Recipient role;

    /**
     * Contains the userGroup, if User Group was used as contact in workflow creation
     */
    private UserGroup userGroup;

    /**
     * Contains the ContactDirGroup, if Addressbook Group was used as contact in workflow creation
     */
    private ContactDirGroup contactDirGroup;

    private boolean active;

    /**
     * How often did the user sign
     */
    private int count;


    /**
     * Identifies a signer using the email address only
     *
     * @param emailAddress Email address of signing person
     * @return Created signer identity
     */
    public static SignerIdentity forEmail(final String emailAddress) {
        // Uses the (SecSignID, String) constructor with no SecSign ID, so only the email address
        // is set.
        return new SignerIdentity(null, emailAddress);
    }

    /**
     * Identifies a signer by the given user id
     *
     * @param userId Id of the signing user
     * @return Created signer identity
     */
    public static SignerIdentity forUser(final UserId userId) {
        // The String cast makes the call read as the (String, UserId) constructor, whose email
        // argument comes first.
        return new SignerIdentity((String) null, userId);
    }

    /**
     * Identifies a signer using both email address and user id
     *
     * @param userId       Id of the signing user
     * @param emailAddress Email address of signing person
     * @return Created signer identity
     */
    public static SignerIdentity forUserAndEmail(final UserId userId, final String emailAddress) {
        // The email comes first here, matching that private constructor's order.
        return new SignerIdentity(emailAddress, userId);
    }

    /**
     * Identifies a signer using a given Sec-Sign-ID
     *
     * @param secSignId Sec-Sign-ID to identify this user
     * @return Generated signer identity
     */
    public static SignerIdentity forSecSignId(final SecSignID secSignId) {
        return new SignerIdentity(secSignId, null);
    }

    /**
     * Identifies a user signing with a Sec-Sign ID.
     *
     * @param secSignId    Sec-Sign-ID used for signing
     * @param emailAddress Email address of the signer
     * @return Corresponding identity
     */
    public static SignerIdentity forSecSignIdAndEmail(final SecSignID secSignId, final String emailAddress) {
        return new SignerIdentity(secSignId, emailAddress);
    }

    public static SignerIdentity forProfile(final String secSignIdName, final IdProfile profile, final String emailAddress) {
        // No SecSign ID or user id is set, so user id resolution falls back to the profile.
        final SignerIdentity signerIdentity = new SignerIdentity(null, emailAddress);
        signerIdentity.setSecSignIdName(secSignIdName);
        signerIdentity.setIdProfile(profile);
        return signerIdentity;
    }

    /**
     * A null first argument with a String second selects this constructor, not the email/user-id
     * one.
     */
    private SignerIdentity(final SecSignID secSignId, final String emailAddress) {
        this.secSignId = secSignId;
        this.emailAddress = emailAddress;
    }

    private SignerIdentity(final String emailAddress, final UserId userId) {
        // Uses the setter, so a subclass override of setUserId also runs here.
        this.setUserId(userId);
        this.emailAddress = emailAddress;
    }

    public SignerIdentity() {
    }

    /**
     * Sets display name manually
     *
     * @param displayName Display name
     */
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        // Falls back to the profile only when no first name is set; an empty string is returned as
        // is.
        if (firstName == null && idProfile != null) {
            return idProfile.getFirstName();
        }
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        if (lastName == null && idProfile != null) {
            return idProfile.getLastName();
        }
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSecSignIdName() {
        // Without an explicit name, the SecSign ID's own name is used.
        if (secSignIdName == null && secSignId != null) {
            return secSignId.getName();
        }
        return secSignIdName;
    }

    public void setSecSignIdName(String secSignIdName) {
        this.secSignIdName = secSignIdName;
    }

    public String getEmailAddress() {
        // Follows the same fallback rule as the name getters: only null brings in the profile
        // value.
        if (emailAddress == null && idProfile != null) {
            return idProfile.getEmailAddress();
        }
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets id of user identified by this signer identity, or null if there is none
     *
     * @return Resolved user id, or null if there is none
     */
    public Long getResolvedUserId() {
        // Sources are checked in the order SecSign ID, user id, profile; the first non-null one
        // decides even if its id is null.
        if (this.secSignId != null) {
            return this.secSignId.getUserIdId();
        } else if (this.userId != null) {
            return this.userId.getId();
        } else if (this.idProfile != null) {
            return this.idProfile.getUserIdId();
        }

        return null;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    public IdProfile getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(IdProfile idProfile) {
        this.idProfile = idProfile;
    }

    public BaseWorkflowTO.Recipient getRole() {
        return role;
    }

    public void setRole(BaseWorkflowTO.Recipient roleText) {
        this.role = roleText;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public ContactDirGroup getContactDirGroup() {
        return contactDirGroup;
    }

    public void setContactDirGroup(ContactDirGroup contactDirGroup) {
        this.contactDirGroup = contactDirGroup;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Example: first name A, last name B and email e give A B <e>. With no names, the SecSign
        // ID name is used with no space: id<e>.
        final StringBuilder nameBuilder = new StringBuilder(StringUtils.nullToEmpty(this.getFirstName()));
        if (nameBuilder.length() > 0) {
            nameBuilder.append(" ");
        }
        nameBuilder.append(StringUtils.nullToEmpty(this.getLastName()));
        if (nameBuilder.length() > 0) {
            nameBuilder.append(" ");
        }
        // The builder is still empty here only when both names are empty.
        if (nameBuilder.length() < 1) {
            nameBuilder.append(StringUtils.nullToEmpty(this.getSecSignIdName()));
        }
        nameBuilder.append('<');
        nameBuilder.append(this.getEmailAddress());
        nameBuilder.append('>');
        return nameBuilder.toString();
    }
}

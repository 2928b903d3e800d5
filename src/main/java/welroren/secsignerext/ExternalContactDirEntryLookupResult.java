/*
 * Builds a snapshot of an external contact from a ContactResult. The constructor copies each field
 * once, formats the creation date into two text forms and wraps the same source in an
 * AddressBookTO. All fields are final and are only assigned here, so setters called on the
 * ContactResult afterwards do not change the copied values.
 */
package welroren.secsignerext;

import java.text.SimpleDateFormat;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Special external contact directory entry info
 */
public final class ExternalContactDirEntryLookupResult extends BaseContactDirEntry {

    /**
     * Computed once when the class loads, from the external signer type, and shared by all
     * instances.
     */
    private static final Integer signerTypeCode = SignerType.EXTERNAL_SIGNER.getTypeId();

    // ==== additional FIELDS ====

    private final String firstName;

    private final String emailAddress;

    private final String lastName;

    private final String organization;

    private final String contactEmail;

    private final String mobileNumber;

    private final String title;

    private final String department;

    private final String company;

    private final String locale;

    private final Boolean hidden;

    private final String creationDateText;

    private final String creationDateTimeText;

    private final String fullName;

    private final String detail;

    private final AddressBookTO contactDetails;

    /**
     * Creates a new instance.
     *
     * @param contactResult Contact result; must not be null.
     */
    public ExternalContactDirEntryLookupResult(@NotNull ContactResult contactResult) {

        // Throws NullPointerException with this message before any field is read.
        Objects.requireNonNull(contactResult, "ExternalContactDirEntryLookupResultTO.ExternalContactDirEntryLookupResultTO: contactResult must not be null");

        this.firstName = contactResult.getFirstName();
        this.emailAddress = contactResult.getEmailAddress();
        this.lastName = contactResult.getLastName();
        this.organization = contactResult.getOrganization();
        // contactEmail and emailAddress receive the same value; getEmailAddress returns
        // contactEmail.
        this.contactEmail = contactResult.getEmailAddress();
        // This is the number as ContactResult holds it, already normalized if its setter could
        // parse it.
        this.mobileNumber = contactResult.getMobileNumber();
        this.title = contactResult.getTitle();
        this.department = contactResult.getDepartment();
        this.company = contactResult.getCompany();
        this.locale = contactResult.getLocale();
        this.hidden = contactResult.getHidden();
        this.fullName = contactResult.getFullName();
        this.detail = contactResult.getDetail();

        // Without a creation date, both text fields become empty strings rather than null. Both
        // formats use the JVM default time zone. The second adds the time of day and the zone
        // offset, from the Z in its pattern.
        if (contactResult.getCreationDate() != null) {
            this.creationDateText = (new SimpleDateFormat("yyyy-MM-dd")).format(contactResult.getCreationDate());
            this.creationDateTimeText = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")).format(contactResult.getCreationDate());
        } else {
            this.creationDateText = "";
            this.creationDateTimeText = "";
        }

        this.contactDetails = new AddressBookTO(contactResult);
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getOrganization() {
        return organization;
    }

    @Override
    public String getEmailAddress() {
        return contactEmail;
    }


}

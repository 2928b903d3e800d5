package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the data of a sign-me identity.
 */
public class Identity extends SignMeDataObject {
    /**
     * All fields are fixed by the constructor. Only identityId, username and
     * identityVerificationState are required in the response.
     */
    private final IdentityVerificationState verificationState;
    private final String identityId;
    private final String username;
    private final String emailAddress;
    private final String createdTimestamp;
    private final String modifiedTimestamp;
    private final String preferredLanguage;
    private final String familyNames;
    private final String givenNames;
    private final String academicTitle;
    private final String artisticName;
    private final String dateOfBirth;
    private final String placeOfBirth;
    private final IdentityAddress placeOfResidence;
    private final String nationality;
    private final String mobilePhoneNumber;
    private final String creatingOrganizationId;
    private final IdentificationMethodType identificationMethod;
    private final String externalUserId;

    /**
     * Creates an identity by parsing the identity node of a sign-me GetIdentityResponse.
     *
     * @param identityNode The identity node from the GetIdentityResponse.
     * @throws SignMeParseException When an error occurred
     */
    public Identity(@NotNull XmlElement identityNode) throws SignMeParseException {
        // The parser is bound to the GetIdentityResponse root name, and all lookups below resolve
        // relative to it.
        final SignMeResponseParser signMeResponseParser = new SignMeResponseParser("GetIdentityResponse", identityNode);

        this.identityId = signMeResponseParser.getRequiredNodeValue("identityId");
        this.username = signMeResponseParser.getRequiredNodeValue("username");
        // The lookup is based on valueOf, so an unknown or differently cased state throws
        // IllegalArgumentException rather than SignMeParseException.
        this.verificationState = IdentityVerificationState.fromName(signMeResponseParser.getRequiredNodeValue("identityVerificationState"));
        // The raw text is converted through IdentificationMethodType::fromValue, not by constant
        // name.
        this.identificationMethod = signMeResponseParser.parseEnumValue("identificationMethod", IdentificationMethodType::fromValue);
        this.createdTimestamp = signMeResponseParser.getNodeValue("createdTimestamp");
        this.modifiedTimestamp = signMeResponseParser.getNodeValue("modifiedTimestamp");
        this.emailAddress = signMeResponseParser.getNodeValue("emailAddress");
        this.preferredLanguage = signMeResponseParser.getNodeValue("preferredLanguage");
        this.familyNames = signMeResponseParser.getNodeValue("familyNames");
        this.givenNames = signMeResponseParser.getNodeValue("givenNames");
        this.academicTitle = signMeResponseParser.getNodeValue("academicTitle");
        this.artisticName = signMeResponseParser.getNodeValue("artisticName");
        // Both birth values sit one level deeper, at dateOfBirth/dateString and
        // placeOfBirth/freetextPlace. The date stays a string.
        this.dateOfBirth = signMeResponseParser.getNodeValueByPath("dateOfBirth", "dateString");
        this.placeOfBirth = signMeResponseParser.getNodeValueByPath("placeOfBirth", "freetextPlace");
        // This is always a new IdentityAddress, whatever getNode returns, so placeOfResidence is
        // never null for instances built here.
        this.placeOfResidence = new IdentityAddress(signMeResponseParser.getNode("placeOfResidence"));
        this.nationality = signMeResponseParser.getNodeValue("nationality");
        this.mobilePhoneNumber = signMeResponseParser.getNodeValue("mobilePhoneNumber");
        this.externalUserId = signMeResponseParser.getNodeValue("externalUserId");
        this.creatingOrganizationId = signMeResponseParser.getNodeValue("creatingOrganizationId");
    }

    /**
     * Gets the e-mail address.
     *
     * @return The email address
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Gets the identity created timestamp.
     *
     * @return The identity created timestamp;
     */
    public String getCreatedTimestamp() {
        return createdTimestamp;
    }

    /**
     * Gets the identity modified timestamp.
     *
     * @return The identity modified timestamp;
     */
    public String getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    /**
     * Gets the preferred language.
     *
     * @return The preferred language
     */
    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    /**
     * Gets the family names.
     *
     * @return The family names
     */
    public String getFamilyNames() {
        return familyNames;
    }

    /**
     * Gets the given names.
     *
     * @return The given names
     */
    public String getGivenNames() {
        return givenNames;
    }

    /**
     * Gets the academic titles.
     *
     * @return The academic titles
     */
    public String getAcademicTitle() {
        return academicTitle;
    }

    /**
     * Gets the artistic name.
     *
     * @return The artistic name
     */
    public String getArtisticName() {
        return artisticName;
    }

    /**
     * Gets the date of birth.
     *
     * @return The date of birth
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Gets the place of birth.
     *
     * @return The place of birth
     */
    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    /**
     * Gets the place of residence.
     *
     * @return The place of residence
     */
    public IdentityAddress getPlaceOfResidence() {
        return placeOfResidence;
    }

    /**
     * Gets the nationality.
     *
     * @return The nationality
     */
    public String getNationality() {
        return nationality;
    }

    /**
     * Gets the mobile phone no.
     *
     * @return The mobile phone no
     */
    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    /**
     * Gets the id of the organization the identity belongs to.
     *
     * @return The id of the organization
     */
    public String getCreatingOrganizationId() {
        return creatingOrganizationId;
    }

    /**
     * Gets the username.
     *
     * @return The username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets the external user id.
     *
     * @return The external user id
     */
    public String getExternalUserId() {
        return externalUserId;
    }

    @Override
    public String toString() {
        // String concatenation prints a missing e-mail address as "null", and the result ends with
        // a space.
        return getUsername() + " (" + getEmailAddress() + ") ";
    }

    /**
     * Gets the residence street.
     *
     * @return The residence street.
     */
    public String getResidenceStreet() {
        // The residence getters return null when there is no address object and otherwise pass
        // through whatever the address holds.
        return placeOfResidence != null ? placeOfResidence.getStreet() : null;
    }

    /**
     * Gets the residence city.
     *
     * @return The residence city.
     */
    public String getResidenceCity() {
        return placeOfResidence != null ? placeOfResidence.getCity() : null;
    }

    /**
     * Gets the residence postal code.
     *
     * @return The residence postal code.
     */
    public String getResidencePostalCode() {
        return placeOfResidence != null ? placeOfResidence.getZipCode() : null;
    }

    /**
     * Gets the residence country.
     *
     * @return The residence country.
     */
    public String getResidenceCountry() {
        return placeOfResidence != null ? placeOfResidence.getCountry() : null;
    }

    /**
     * Gets the residence region.
     *
     * @return The residence region.
     */
    public String getResidenceRegion() {
        return placeOfResidence != null ? placeOfResidence.getState() : null;
    }
}

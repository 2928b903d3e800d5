/*
 * Resolves the subject attributes for a certificate from a certificate profile and caller-supplied
 * values, then builds a DistinguishedName from them. For each of twelve attributes the profile's
 * usage code decides the outcome. Code 1 drops the attribute. Any other code lets a profile value
 * that StringUtils.isNotEmpty accepts win over the caller's value, and code 3 also rejects an
 * empty result with a ParseException. The attributes are resolved in a fixed order inside the main
 * constructor, so the first mandatory attribute that ends up empty stops construction and later
 * ones are never checked. No setters exist, so values are fixed after construction;
 * buildSubjectName reads them only through the getters.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.user.bo.IdProfile;

public class CertSubjectParams {

    /**
     * Each field ends up null, the profile's value, or the caller's value exactly as given (which
     * may itself be null or empty); the constructor's per-attribute blocks decide which.
     */
    private String givenName;
    private String surname;
    private String title;
    private String countryName;
    private String stateOrProvince;
    private String localityName;
    private String streetAddress;
    private String postalCode;
    private String organizationName;
    private String organizationalUnit;
    private String emailAddress;
    private String userPrincipalName;


    /**
     * Parameter order differs from the order the fields are resolved: organisation name and unit
     * come right after the title here but are resolved after the postal code, so positional
     * callers must follow this signature and not the field order.
     */
    public CertSubjectParams(@NotNull CertProfile certProfile,
                             String pGivenName, String pSurname, String pTitle,
                             String pOrgName, String pOrgUnit, String pCountry,
                             String pStateOrProv, String pCity, String pZipCode,
                             String pStreetAddress, String pMail, String pUserPrincipalName) throws ParseException {
        // The profile is checked first, so a missing one fails at once with this message before
        // any usage getter is called on it.
        Objects.requireNonNull(certProfile,
                "Cannot create CertGenParams instance. CertProfile is null.");

        // Only usage codes 1 and 3 are special-cased; any other code, such as 0 or 2, picks the
        // value the same way but accepts an empty or null result without throwing.
        final int SUBJECT_ATTR_CHECK_NEVER = 1;
        final int SUBJECT_ATTR_CHECK_MANDATORY = 3;

        // Example for the given name: usage 2 with a profile value that isNotEmpty rejects and
        // caller "Ann" gives "Ann"; usage 3 with profile "Bob" gives "Bob" whatever the caller
        // passed; usage 3 with neither source set throws.
        int check_opt = certProfile.getGivenNameUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            // Usage 1 discards the caller's value as well, so the getter returns null and
            // buildSubjectName leaves this attribute out of the name.
            this.givenName = null;
        }
        else {
            String profAttr = certProfile.getGivenName();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.givenName = profAttr;
            }
            else {
                // The given name supplied by the caller can be used
                this.givenName = pGivenName;
            }
            // The mandatory check runs on the chosen value, so an empty caller value still throws
            // under usage 3, while under any other code it is stored unchanged and may reach the
            // name as an empty string.
            if ((StringUtils.isEmpty(this.givenName)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's given name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The surname follows the same rule, falling back to pSurname, which the IdProfile
        // constructor fills from getLastName and the organisation subclass always passes as null.
        check_opt = certProfile.getSurnameUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.surname = null;
        }
        else {
            String profAttr = certProfile.getSurname();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.surname = profAttr;
            }
            else {
                // The surname supplied by the caller can be used
                this.surname = pSurname;
            }
            if ((StringUtils.isEmpty(this.surname)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's surname is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The title falls back to pTitle, filled from IdProfile.getTitle; the organisation
        // subclass passes null, so there only a profile value can satisfy usage 3.
        check_opt = certProfile.getTitleUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.title = null;
        }
        else {
            String profAttr = certProfile.getTitle();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.title = profAttr;
            }
            else {
                // The title supplied by the caller can be used
                this.title = pTitle;
            }
            if ((StringUtils.isEmpty(this.title)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's title is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The country falls back to pCountry, which the IdProfile constructor fills from
        // getCountry; a profile value still overrides it.
        check_opt = certProfile.getCountryNameUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.countryName = null;
        }
        else {
            String profAttr = certProfile.getCountryName();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.countryName = profAttr;
            }
            else {
                // The country name supplied by the caller can be used
                this.countryName = pCountry;
            }
            if ((StringUtils.isEmpty(this.countryName)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's country name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The state or province falls back to pStateOrProv, which the IdProfile constructor fills
        // from getState.
        check_opt = certProfile.getStateOrProvinceUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.stateOrProvince = null;
        }
        else {
            String profAttr = certProfile.getStateOrProvince();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.stateOrProvince = profAttr;
            }
            else {
                // The state or province supplied by the caller can be used
                this.stateOrProvince = pStateOrProv;
            }
            if ((StringUtils.isEmpty(this.stateOrProvince)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's state or province is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The locality falls back to pCity, which the IdProfile constructor fills from getCity.
        check_opt = certProfile.getLocalityNameUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.localityName = null;
        }
        else {
            String profAttr = certProfile.getLocalityName();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.localityName = profAttr;
            }
            else {
                // The locality name supplied by the caller can be used
                this.localityName = pCity;
            }
            if ((StringUtils.isEmpty(this.localityName)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's locality name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The street address falls back to pStreetAddress, which the IdProfile constructor fills
        // from getAddress1 only; no second address line is read.
        check_opt = certProfile.getStreetAddressUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.streetAddress = null;
        }
        else {
            String profAttr = certProfile.getStreetAddress();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.streetAddress = profAttr;
            }
            else {
                // The street address supplied by the caller can be used
                this.streetAddress = pStreetAddress;
            }
            if ((StringUtils.isEmpty(this.streetAddress)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's street address is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The postal code falls back to pZipCode, which the IdProfile constructor fills from
        // getZipCode.
        check_opt = certProfile.getPostalCodeUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.postalCode = null;
        }
        else {
            String profAttr = certProfile.getPostalCode();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.postalCode = profAttr;
            }
            else {
                // The postal code supplied by the caller can be used
                this.postalCode = pZipCode;
            }
            if ((StringUtils.isEmpty(this.postalCode)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's postal code is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The organisation name falls back to pOrgName, which the IdProfile constructor fills from
        // getCompanyName.
        check_opt = certProfile.getOrganizationNameUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.organizationName = null;
        }
        else {
            String profAttr = certProfile.getOrganizationName();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.organizationName = profAttr;
            }
            else {
                // The organizational name supplied by the caller can be used
                this.organizationName = pOrgName;
            }
            if ((StringUtils.isEmpty(this.organizationName)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's organizational name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The organisational unit falls back to pOrgUnit, which the IdProfile constructor fills
        // from getDepartment.
        check_opt = certProfile.getOrganizationalUnitUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.organizationalUnit = null;
        }
        else {
            String profAttr = certProfile.getOrganizationalUnit();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.organizationalUnit = profAttr;
            }
            else {
                // The organizational unit name supplied by the caller can be used
                this.organizationalUnit = pOrgUnit;
            }
            if ((StringUtils.isEmpty(this.organizationalUnit)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's organizational unit name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }

        // The e-mail address falls back to pMail, filled from IdProfile.getEmailAddress; the
        // organisation subclass passes null, so there a mandatory e-mail must come from the
        // profile.
        check_opt = certProfile.getEmailAddressUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.emailAddress = null;
        }
        else {
            String profAttr = certProfile.getEmailAddress();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.emailAddress = profAttr;
            }
            else {
                // The e-mail address supplied by the caller can be used
                this.emailAddress = pMail;
            }
            if ((StringUtils.isEmpty(this.emailAddress)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's e-mail address is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }


        // The user principal name falls back to pUserPrincipalName, filled from
        // IdProfile.getUserPrincipalName; as the last block it can throw only once every earlier
        // mandatory attribute has been satisfied.
        check_opt = certProfile.getUserPrincipalNameUsage();
        if (check_opt == SUBJECT_ATTR_CHECK_NEVER) {
            this.userPrincipalName = null;
        }
        else {
            String profAttr = certProfile.getUserPrincipalName();
            if (StringUtils.isNotEmpty(profAttr)) {
                this.userPrincipalName = profAttr;
            }
            else {
                // The user principal name supplied by the caller can be used
                this.userPrincipalName = pUserPrincipalName;
            }
            if ((StringUtils.isEmpty(this.userPrincipalName)) && (check_opt == SUBJECT_ATTR_CHECK_MANDATORY)) {
                throw new ParseException("The subject's user principal name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
            }
        }
    }


    public CertSubjectParams(@NotNull CertProfile certProfile, @NotNull IdProfile idProfile) throws ParseException {
        // Arguments are evaluated left to right, so the profile is checked, then the IdProfile is
        // checked before its first getter runs; the main constructor repeats the profile check
        // with another message, but this one fires first.
        this(
                Objects.requireNonNull(
                        certProfile, "Cannot create CertGenParams. The CertProfile is null."
                ),
                Objects.requireNonNull(
                        idProfile, "Cannot create CertGenParams. The IdProfile is null."
                ).getFirstName(),
                idProfile.getLastName(),
                idProfile.getTitle(),
                idProfile.getCompanyName(), idProfile.getDepartment(), idProfile.getCountry(),
                idProfile.getState(), idProfile.getCity(), idProfile.getZipCode(),
                idProfile.getAddress1(), idProfile.getEmailAddress(),
                idProfile.getUserPrincipalName()
        );
    }


    /**
     * The getters return the resolved values; null means usage 1 dropped the attribute or neither
     * source supplied one under a non-mandatory code.
     */
    public String getGivenName() {
        return givenName;
    }


    public String getSurname() {
        return surname;
    }


    public String getTitle() {
        return title;
    }


    public String getCountryName() {
        return countryName;
    }


    public String getStateOrProvince() {
        return stateOrProvince;
    }


    public String getLocalityName() {
        return localityName;
    }


    public String getStreetAddress() {
        return streetAddress;
    }


    public String getPostalCode() {
        return postalCode;
    }


    public String getOrganizationName() {
        return organizationName;
    }


    public String getOrganizationalUnit() {
        return organizationalUnit;
    }


    public String getEmailAddress() {
        return emailAddress;
    }


    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    /**
     * Only attributes whose getter returns non-null are set on the name. An empty string is still
     * passed on. Each value goes through DTrustCsmClient.stripSingleQuotes before it is set.
     */
    @NotNull
    public DistinguishedName buildSubjectName() throws ParseException {
        DistinguishedName epaDistinguishedName = new DistinguishedName();
        if (null != getOrganizationName()) {
            epaDistinguishedName.setOrganization(DTrustCsmClient.stripSingleQuotes(getOrganizationName()));
        }
        if (null != getOrganizationalUnit()) {
            epaDistinguishedName.setOrgUnit(DTrustCsmClient.stripSingleQuotes(getOrganizationalUnit()));
        }
        if (null != getCountryName()) {
            epaDistinguishedName.setCountry(DTrustCsmClient.stripSingleQuotes(getCountryName()));
        }
        if (null != getLocalityName()) {
            epaDistinguishedName.setLocality(DTrustCsmClient.stripSingleQuotes(getLocalityName()));
        }
        if (null != getStateOrProvince()) {
            epaDistinguishedName.setState(DTrustCsmClient.stripSingleQuotes(getStateOrProvince()));
        }
        if (null != getGivenName()) {
            epaDistinguishedName.setSerialNumber(DTrustCsmClient.stripSingleQuotes(getGivenName()));
        }
        if (null != getSurname()) {
            epaDistinguishedName.setDnQualifier(DTrustCsmClient.stripSingleQuotes(getSurname()));
        }
        if (null != getPostalCode()) {
            epaDistinguishedName.setEmailAddress(DTrustCsmClient.stripSingleQuotes(getPostalCode()));
        }
        if (null != getOrganizationalUnit()) {
            epaDistinguishedName.setOrgUnit(DTrustCsmClient.stripSingleQuotes(getOrganizationalUnit()));
        }
        if (null != getStreetAddress()) {
            epaDistinguishedName.setStreet(DTrustCsmClient.stripSingleQuotes(getStreetAddress()));
        }
        if (null != getEmailAddress()) {
            epaDistinguishedName.setUserId(DTrustCsmClient.stripSingleQuotes(getEmailAddress()));
        }
        return epaDistinguishedName;
    }
}

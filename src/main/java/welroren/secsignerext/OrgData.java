/*
 * Holds seven optional organisation attributes for a tenant's seal certificate subject. Each field
 * is set once in the constructor and returned unchanged by its getter. No value is checked or
 * defaulted, so a null passed in comes back as null.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * The organisation attributes of a tenant that go into the subject of its seal certificate.
 */
public class OrgData {

    @Nullable
    private final String orgName;
    @Nullable
    private final String orgUnit;
    @Nullable
    private final String country;
    @Nullable
    private final String stateOrProvince;
    @Nullable
    private final String city;
    @Nullable
    private final String zipCode;
    @Nullable
    private final String streetAddress;

    /**
     * All seven parameters are Strings, so swapping two of them, for example city and zipCode,
     * still compiles; keep to the order orgName, orgUnit, country, state, city, zip, street.
     */
    public OrgData(@Nullable String orgName, @Nullable String orgUnit, @Nullable String country, @Nullable String stateOrProvince, @Nullable String city, @Nullable String zipCode, @Nullable String streetAddress) {
        this.orgName = orgName;
        this.orgUnit = orgUnit;
        this.country = country;
        this.stateOrProvince = stateOrProvince;
        this.city = city;
        this.zipCode = zipCode;
        this.streetAddress = streetAddress;
    }

    @Nullable
    public String getOrgName() {
        return orgName;
    }

    @Nullable
    public String getOrgUnit() {
        return orgUnit;
    }

    @Nullable
    public String getCountry() {
        // Returned exactly as passed in; nothing here checks its form or length.
        return country;
    }

    @Nullable
    public String getStateOrProvince() {
        return stateOrProvince;
    }

    @Nullable
    public String getCity() {
        return city;
    }

    @Nullable
    public String getZipCode() {
        return zipCode;
    }

    @Nullable
    public String getStreetAddress() {
        return streetAddress;
    }
}

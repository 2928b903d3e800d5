/*
 * Carries the target of a delegation as a plain mutable bean. Every field starts null and is only
 * set through its setter. Getters return exactly what was stored. The class itself checks nothing:
 * neither that the user fields or the external-person fields are filled, nor that the phone parts
 * agree.
 */
package welroren.secsignerext;

/**
 * The person a portfolio step is delegated to: a user of the organisation (user id and SecSign
 * ID) or an external person given by name, e-mail and phone, and the delegation scenario.
 */
public class DelegateRequest {

    /**
     * Boxed Long, so null means no organisation user was given.
     */
    private Long delegateUserId;
    private String delegateSecSignId;
    private String delegateName;
    /**
     * The locale is kept as free text; nothing here parses it.
     */
    private String delegateLocale;
    private String email;
    /**
     * The full phone number and its country code and trailing part are stored independently.
     * Setting one does not change the others.
     */
    private String phoneNumber;
    private String phoneCountryCode;
    private String phoneTrailing;
    private String firstName;
    private String lastName;
    private String title;
    private String salutation;
    /**
     * Free text; this class defines no set of allowed scenarios.
     */
    private String delegationScenario;

    public Long getDelegateUserId() {
        return delegateUserId;
    }

    public void setDelegateUserId(Long delegateUserId) {
        this.delegateUserId = delegateUserId;
    }

    public String getDelegateSecSignId() {
        return delegateSecSignId;
    }

    public void setDelegateSecSignId(String delegateSecSignId) {
        this.delegateSecSignId = delegateSecSignId;
    }

    public String getDelegateName() {
        return delegateName;
    }

    public void setDelegateName(String delegateName) {
        this.delegateName = delegateName;
    }

    public String getDelegateLocale() {
        return delegateLocale;
    }

    public void setDelegateLocale(String delegateLocale) {
        this.delegateLocale = delegateLocale;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public void setPhoneCountryCode(String phoneCountryCode) {
        this.phoneCountryCode = phoneCountryCode;
    }

    public String getPhoneTrailing() {
        return phoneTrailing;
    }

    public void setPhoneTrailing(String phoneTrailing) {
        this.phoneTrailing = phoneTrailing;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getDelegationScenario() {
        return delegationScenario;
    }

    public void setDelegationScenario(String delegationScenario) {
        this.delegationScenario = delegationScenario;
    }
}

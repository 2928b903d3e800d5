/*
 * Mutable profile holder implementing ProfileData with one plain field per entry. User name and
 * company name sit behind fetch/store pairs that the getters and setters delegate to.
 */
package welroren.secsignerext;

import welroren.user.bo.ProfileData;

/**
 * A profile data implementation that allows to set and store some extended
 * profile information
 */
public class ExtendedProfileData implements ProfileData {

	/**
	 * Every field starts null, and each getter returns null until its setter runs; no value is
	 * checked or trimmed.
	 */
	private String alias;
	private String userName;
	private String shortName;
	private String firstName;
	private String lastName;
	private String title;
	private String companyName;
	private String emailAddress;
	private String mobilePhoneNr;
	private String department;
	private String streetAddress;
	private String city;

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * getUserName reads through this method, so both names always return the same field.
	 */
	public String fetchUserName() {
		return userName;
	}

	/**
	 * setUserName delegates here, so either setter changes what both getters return.
	 */
	public void storeUserName(String userName) {
		this.userName = userName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * getCompanyName reads through this method, so the two getters always agree.
	 */
	public String fetchCompanyName() {
		return companyName;
	}

	public void storeCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Override
	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	@Override
	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Delegates to storeCompanyName, keeping a single field behind both setter names.
	 */
	public void setCompanyName(String companyName) {
		storeCompanyName(companyName);
	}

	@Override
	public String getCompanyName() {
		return fetchCompanyName();
	}

	@Override
	public void setUserName(String userName) {
		storeUserName(userName);
	}

	@Override
	public String getUserName() {
		return fetchUserName();
	}

}

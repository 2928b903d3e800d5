package welroren.user.bo;

/**
 * The personal data of a user that can be filled from the user's ID profile: user name, title,
 * first and last name, e-mail address, mobile phone number and company.
 */
public interface ProfileData {

	String getUserName();

	void setUserName(String userName);

	String getTitle();

	void setTitle(String title);

	String getFirstName();

	void setFirstName(String firstName);

	String getLastName();

	void setLastName(String lastName);

	String getEmailAddress();

	void setEmailAddress(String emailAddress);

	String getMobilePhoneNr();

	void setMobilePhoneNr(String mobilePhoneNr);

	String getCompanyName();
}

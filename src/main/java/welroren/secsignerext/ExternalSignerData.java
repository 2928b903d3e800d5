/*
 * Holds the personal and contact data of one signer as a plain bean. Each field is private and is
 * read or written only through its own getter and setter, which store and return values as given,
 * with no checks, defaults or conversion, so null and empty strings pass through unchanged.
 */
package welroren.secsignerext;

/**
 * Transfer object for the data of an external signer or contact: name, contact details and the
 * SecSign ID or user it is linked to.
 */
public class ExternalSignerData extends TransferObject
{
	/**
	 * When instances are serialized, Java compares this value with the one in the stream, so
	 * changing it makes instances serialized under the old value fail to load.
	 */
	private static final long serialVersionUID = 2026_12_17_001L;

	private String signerName;
	private String title;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String mobilePhoneNr;
	private String phoneNr;
	private String companyName;
	private String department;
	private String address;
	private String locale;
	private String secSignId;
	private String userName;
	/**
	 * A boxed Long, so null stands for no value rather than zero.
	 */
	private Long userIdId;
	/**
	 * The getter and setter share this Date reference rather than a copy, so a caller that changes
	 * the Date changes this object too.
	 */
	private java.util.Date birthdate;
	/**
	 * Boxed, so an unset position is null rather than zero.
	 */
	private Integer position;
	private String extMerchant;
	private String extContact;
	private String comment;

	public String getSignerName() { return signerName; }
	public void setSignerName(String signerName) { this.signerName = signerName; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public String getEmailAddress() { return emailAddress; }
	public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }

	public String getMobilePhoneNr() { return mobilePhoneNr; }
	public void setMobilePhoneNr(String mobilePhoneNr) { this.mobilePhoneNr = mobilePhoneNr; }

	public String getPhoneNr() { return phoneNr; }
	public void setPhoneNr(String phoneNr) { this.phoneNr = phoneNr; }

	public String getCompanyName() { return companyName; }
	public void setCompanyName(String companyName) { this.companyName = companyName; }

	public String getDepartment() { return department; }
	public void setDepartment(String department) { this.department = department; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }

	public String getSecSignId() { return secSignId; }
	public void setSecSignId(String secSignId) { this.secSignId = secSignId; }

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }

	/**
	 * Auto-unboxing this getter's result into a long throws a NullPointerException when no value
	 * was set, so callers must test for null first.
	 */
	public Long getUserIdId() { return userIdId; }
	public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }

	public java.util.Date getBirthdate() { return birthdate; }
	public void setBirthdate(java.util.Date birthdate) { this.birthdate = birthdate; }

	/**
	 * As with getUserIdId, assigning a null result to an int throws, so test for null first.
	 */
	public Integer getPosition() { return position; }
	public void setPosition(Integer position) { this.position = position; }

	public String getExtMerchant() { return extMerchant; }
	public void setExtMerchant(String extMerchant) { this.extMerchant = extMerchant; }

	public String getExtContact() { return extContact; }
	public void setExtContact(String extContact) { this.extContact = extContact; }

	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
}

package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;

/**
 * The contact data of a user or an external signer: name, e-mail address, mobile number and
 * language, with the user and org they belong to.
 */
public class ContactRecord extends UserIdTO
{
	private static final long serialVersionUID = 2024_10_11_001L;

	private Long orgId;
	private String name;
	private String email;
	private String firstName;
	private String lastName;
	private String mobileNumber;
	private String locale;

	/** The contact data of a profile; a null profile gives an empty record. */
	@NotNull
	public static ContactRecord fromProfileData(IdProfile profile)
	{
		ContactRecord record = new ContactRecord();
		if (profile != null)
		{
			record.setUserId(profile.getUserIdId());
			record.setEmail(profile.getEmailAddress());
			record.setFirstName(profile.getFirstName());
			record.setLastName(profile.getLastName());
			record.setMobileNumber(profile.getMobilPhoneNr());
			record.locale = profile.getLanguage();
		}
		return record;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	/** @return the name the contact signs in with: the SecSign ID of a user */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	/** @return first and last name, separated by a blank when both are set; null when neither is */
	public String getFullName()
	{
		String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		return name.isEmpty() ? null : name;
	}

	public String getMobileNumber()
	{
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber)
	{
		this.mobileNumber = mobileNumber;
	}

	/** @return the language of the profile */
	public String getLocale()
	{
		return locale;
	}
}

/*
 * Mutable holder for a person's identity and contact data, plus an SMS PIN. Values arrive through
 * setters or through fromMap, which calls methods by reflection, and leave through toMap. Some
 * fields, such as title, email, city, postalCode, country and gender, have only getters here.
 */
package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SignMePerson
{
	
	private String title;
	private String firstName;
	private String lastName;
	private String dateOfBirth;
	private String placeOfBirth;
	private String nationality;
	private String email;
	private String phone;
	private String mobile;
	private String street;
	private String city;
	private String postalCode;
	private String country;
	private String gender;
	private String preferredLanguage;
	private String smsPin;
	
	public SignMePerson() {
		
	}
	
	public String getTitle() {
		return title;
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
	
	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	
	public String getDateOfBirth() {
		return this.dateOfBirth;
	}
	
	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNationality() {
		return nationality;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getMobile() {
		return this.mobile;
	}

	public String getEmail() {
		return this.email;
	}

	public String getStreet() {
		return this.street;
	}

	public String getCity() {
		return this.city;
	}

	public String getPostalCode() {
		return this.postalCode;
	}

	public String getCountry() {
		return this.country;
	}

	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	/** The PIN the person chose for confirming with SMS. */
	public String getSmsPin() {
		return smsPin;
	}

	public void setSmsPin(String smsPin) {
		this.smsPin = smsPin;
	}

	public String getGender() {
		return this.gender;
	}
	
	public boolean isEmpty()
	{
		// preferredLanguage and smsPin are not checked, so a person with only those set still
		// counts as empty. The per-value test is that of BooleanUtil.allEmpty.
		return BooleanUtil.allEmpty(this.title, this.firstName, this.lastName, this.dateOfBirth, this.placeOfBirth, this.nationality, this.phone, this.mobile, this.email, this.street, this.postalCode, this.city, this.country, this.gender);
	}
	
	/**
	 * Each map key is looked up in the method map from AccessorUtils.methodsByName. Keys with no
	 * matching method are skipped. The value is converted and the method invoked. A reflection
	 * error on one entry is logged and the loop continues, so other entries are still applied.
	 */
	public void fromMap(@NotNull final Map<String, Object> values)
	{
		Objects.requireNonNull(values, "Cannot set values to signme person values from map. Map is null.");
		Map<String, Method> methodMap = AccessorUtils.methodsByName(this);
		
		for(Map.Entry<String, Object> kvp : values.entrySet())
		{
			try
			{
				Method m = methodMap.get(kvp.getKey());
				
				if(m == null)
				{
					continue;
				}
				
				// The first parameter type is the conversion target, for example String for
				// setFirstName.
				Class<?> clazz = m.getParameterTypes()[0];
				
				m.invoke(this, BooleanUtil.convert(kvp.getValue(), clazz));
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e)
			{
				Logger.error(e);
			}
		}
	}
		
	
	/**
	 * Unlike SignMeDataObject.toMap, no list of ignored getters is passed here.
	 */
	public Map<String, Object> toMap() {
		return BooleanUtil.toMap(this, false);
	}
}

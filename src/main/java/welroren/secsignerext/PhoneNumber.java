package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * A phone number split into its country calling code (49 for Germany) and the national number
 * without trunk prefix (1701234567).
 */
public class PhoneNumber {

	private final int countryCode;
	@NotNull
	private final String nationalNumber;

	public PhoneNumber(int countryCode, @NotNull String nationalNumber) {
		this.countryCode = countryCode;
		this.nationalNumber = nationalNumber;
	}

	public int getCountryCode() {
		return countryCode;
	}

	@NotNull
	public String getNationalNumber() {
		return nationalNumber;
	}

	/** @return the region of the country calling code (DE for 49); "ZZ" for an unknown code */
	@NotNull
	public String getRegionCode() {
		return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode);
	}

	/** @return the number in international form without separators, e.g. +491701234567 */
	@NotNull
	public String getNumber() {
		return "+" + countryCode + nationalNumber;
	}

	@Override
	public String toString() {
		return getNumber();
	}
}

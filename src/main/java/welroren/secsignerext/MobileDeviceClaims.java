package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.MobileDevice;
import welroren.user.bo.IdProfile;

/**
 * Makes the claim about a SecSign ID's mobile devices that goes into the tokens of the OpenID provider.
 */
public final class MobileDeviceClaims {

	private MobileDeviceClaims() {
	}

	/**
	 * The claim as JSON: the devices' name, model and label under "mobile_devices" and the profile's
	 * mobile phone number under "phone_number"; null when there are neither devices nor a profile.
	 */
	@Nullable
	public static String build(@Nullable MobileDevice[] devices, @Nullable IdProfile profile) {
		if (devices == null && profile == null) {
			return null;
		}
		Map<String, Object> claims = new LinkedHashMap<>();
		if (devices != null) {
			List<Map<String, Object>> list = new ArrayList<>();
			for (MobileDevice device : devices) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("name", device.getDeviceName());
				entry.put("model", device.getDeviceModel());
				entry.put("label", device.getDeviceLabel());
				list.add(entry);
			}
			claims.put("mobile_devices", list);
		}
		if (profile != null && profile.getMobilePhoneNr() != null) {
			claims.put("phone_number", profile.getMobilePhoneNr());
		}
		return JsonUtil.toJson(claims);
	}
}

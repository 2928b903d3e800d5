package welroren.mobile.bo;

import welroren.secsignerext.HexUtil;

/**
 * The APNs device token of a mobile device, stored as hex text.
 */
public class ApplePushToken {

	private final String hex;

	public ApplePushToken(String hex) {
		this.hex = hex;
	}

	/** The token's bytes as APNs addresses the device with them. */
	public byte[] getToken() {
		return HexUtil.decode(hex);
	}
}

/*
 * Response that exposes one SecPKIAdmin object through getAdmin(), alongside the result code and
 * errors kept by SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class AdminResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	private welroren.secpki.bo.SecPKIAdmin admin;

	public AdminResponse() {
	}

	public AdminResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Administrator data
	 */
	public welroren.secpki.bo.SecPKIAdmin getAdmin() {
		return this.admin;
	}

}

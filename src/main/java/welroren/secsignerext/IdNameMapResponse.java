/*
 * Response exposing a map from Long ids to String names through getIdNames(); the stored map
 * itself is returned, not a copy, and is null if never assigned.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class IdNameMapResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	private java.util.Map<java.lang.Long, java.lang.String> idNames;

	public IdNameMapResponse() {
	}

	public IdNameMapResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * ID-Name map result
	 */
	public java.util.Map<java.lang.Long, java.lang.String> getIdNames() {
		return this.idNames;
	}

}

/*
 * Response exposing entries grouped in a map keyed by Integer type codes, each value a list of
 * some Entity subtype; the stored map is returned, not a copy.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class TypedEntriesResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	private java.util.Map<java.lang.Integer, java.util.List<? extends Entity>> entriesByType;

	public TypedEntriesResponse() {
	}

	public TypedEntriesResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Entries grouped by type
	 */
	public java.util.Map<java.lang.Integer, java.util.List<? extends Entity>> getEntriesByType() {
		return this.entriesByType;
	}

}

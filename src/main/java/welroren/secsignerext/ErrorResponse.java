/*
 * SecPKIResponse subtype that adds only a serialization version identifier.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ErrorResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

}

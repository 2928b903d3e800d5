/*
 * SecPKIResponse subtype that adds no state, only a fixed serialization version identifier.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * @see welroren.secpki.api.SecPKIResponse
 */

public class AckResponse2 extends SecPKIResponse {
	private static final long serialVersionUID = 100001L;

}

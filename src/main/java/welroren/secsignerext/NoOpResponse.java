/*
 * Response subtype with only the implicit no-argument constructor and a version id.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class NoOpResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100001L;
}

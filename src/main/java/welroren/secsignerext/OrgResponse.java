/*
 * SecPKIResponse that can carry an Org next to the base status; it is built empty or with an
 * error, and the Org is attached afterwards through the setter.
 */
package welroren.secsignerext;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIResponse;

/**
 * @see welroren.secpki.api.SecPKIResponse
 */

public class OrgResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	/**
	 * Stays null until setOrg is called; the error constructor never sets it.
	 */
	private Org org;
	
	public OrgResponse() {
		
	}
	
	public OrgResponse(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}
	
	public Org getOrg() {
		return org;
	}

	public void setOrg(Org org) {
		this.org = org;
	}
}

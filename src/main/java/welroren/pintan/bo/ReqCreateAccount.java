package welroren.pintan.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to the PIN/TAN server to create a PIN account of the given name with its first PIN.
 */
public class ReqCreateAccount extends SecPKIRequest {

	private static final long serialVersionUID = 100001L;

	private String account;
	private String PIN;
	/** Short name of the organisation the account belongs to. */
	private String orgShortName;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pintan.PINTANSecAppServer.createAccount";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ResCreateAccount(errorCode, errorMessage);
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPIN() {
		return PIN;
	}

	public void setPIN(String PIN) {
		this.PIN = PIN;
	}

	public String getOrgShortName() {
		return orgShortName;
	}

	public void setOrgShortName(String orgShortName) {
		this.orgShortName = orgShortName;
	}
}

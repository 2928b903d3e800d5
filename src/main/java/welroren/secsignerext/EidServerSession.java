package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 21: an identification with an eID.
 */
public class EidServerSession extends BaseSession {

	public EidServerSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 21;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-eid";
	}

	/** The step the eID identification has reached, e.g. "started" or "finished"; null before it starts. */
	private String processState;
	/** Where the user is sent for the eID identification, or null. */
	private String redirectUrl;
	/** The error the eID service reported, or null. */
	private String errorMessage;
	/** The request sent to the eID service, or null. */
	private String eidRequest;
	/** Whether the user went on with the identification on a mobile device. */
	private boolean switchedToMobile;

	public String getProcessState() {
		return processState;
	}

	public void setProcessState(String processState) {
		this.processState = processState;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getEidRequest() {
		return eidRequest;
	}

	public void setEidRequest(String eidRequest) {
		this.eidRequest = eidRequest;
	}

	public boolean isSwitchedToMobile() {
		return switchedToMobile;
	}

	public void setSwitchedToMobile(boolean switchedToMobile) {
		this.switchedToMobile = switchedToMobile;
	}
}

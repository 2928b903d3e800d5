package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 17: the change of a user's mobile phone number.
 */
public class MobilePhoneServerSession extends BaseSession {

	public MobilePhoneServerSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 17;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-mobilephone";
	}

	/** The mobile phone number to be confirmed in this session, or null. */
	private String newMobilePhoneNumber;

	public String getNewMobilePhoneNumber() {
		return newMobilePhoneNumber;
	}

	public void setNewMobilePhoneNumber(String newMobilePhoneNumber) {
		this.newMobilePhoneNumber = newMobilePhoneNumber;
	}
}

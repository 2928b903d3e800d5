package welroren.secsignerext;

/**
 * The data a session of type 22 is created with: the softkey download code it was opened with and
 * the soft sign unit (with its org) whose download ticket gives that code.
 */
public class Type22SessionData {

	private final String softkeyCode;
	private final Long softKeyId;
	private final Long orgId;

	public Type22SessionData(String softkeyCode, Long softKeyId, Long orgId) {
		this.softkeyCode = softkeyCode;
		this.softKeyId = softKeyId;
		this.orgId = orgId;
	}

	public String getSoftkeyCode() {
		return softkeyCode;
	}

	public Long getSoftKeyId() {
		return softKeyId;
	}

	public Long getOrgId() {
		return orgId;
	}
}

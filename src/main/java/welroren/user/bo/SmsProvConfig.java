/*
 * Holds one org's SMS provider settings as seven stored attributes: a per-message limit, sender
 * text, org config text, and the token, key and secret held in the webSms and nexmo fields.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sms prov config (table SmsProvConfig).
 */
public class SmsProvConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "webSmsMaxSmsPerMsg", "orgConfig", "webSmsAccessToken", "nexmoApiKey", "nexmoReqSigSecret", "senderNameOrNmbr" };

	private Long orgId;
	/**
	 * A Long, null until set; nothing here bounds it, so a caller using it as a limit must handle
	 * null, zero and negative values itself.
	 */
	private Long webSmsMaxSmsPerMsg;
	private String orgConfig;
	/**
	 * This and the nexmo key and secret are returned exactly as set; no encoding, format or
	 * presence check is done in this class.
	 */
	private String webSmsAccessToken;
	private String nexmoApiKey;
	private String nexmoReqSigSecret;
	/**
	 * Sender text is stored as given, whether it holds a name or a number.
	 */
	private String senderNameOrNmbr;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getWebSmsMaxSmsPerMsg() {
		return webSmsMaxSmsPerMsg;
	}

	public void setWebSmsMaxSmsPerMsg(Long webSmsMaxSmsPerMsg) {
		this.webSmsMaxSmsPerMsg = webSmsMaxSmsPerMsg;
	}

	public String getOrgConfig() {
		return orgConfig;
	}

	public void setOrgConfig(String orgConfig) {
		this.orgConfig = orgConfig;
	}

	public String getWebSmsAccessToken() {
		return webSmsAccessToken;
	}

	public void setWebSmsAccessToken(String webSmsAccessToken) {
		this.webSmsAccessToken = webSmsAccessToken;
	}

	public String getNexmoApiKey() {
		return nexmoApiKey;
	}

	public void setNexmoApiKey(String nexmoApiKey) {
		this.nexmoApiKey = nexmoApiKey;
	}

	public String getNexmoReqSigSecret() {
		return nexmoReqSigSecret;
	}

	public void setNexmoReqSigSecret(String nexmoReqSigSecret) {
		this.nexmoReqSigSecret = nexmoReqSigSecret;
	}

	public String getSenderNameOrNmbr() {
		return senderNameOrNmbr;
	}

	public void setSenderNameOrNmbr(String senderNameOrNmbr) {
		this.senderNameOrNmbr = senderNameOrNmbr;
	}
}

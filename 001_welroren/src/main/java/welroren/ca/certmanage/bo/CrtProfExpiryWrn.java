package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored crt prof expiry wrn (table CrtProfExpiryWrn).
 */
public class CrtProfExpiryWrn extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "warnTime", "warnRegistAuth", "warnCertHolder", "certProfileId" };

	private Long warnTime;
	private String warnRegistAuth;
	private String warnCertHolder;
	private Long certProfileId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWarnTime() {
		return warnTime;
	}

	public void setWarnTime(Long warnTime) {
		this.warnTime = warnTime;
	}

	public String getWarnRegistAuth() {
		return warnRegistAuth;
	}

	public void setWarnRegistAuth(String warnRegistAuth) {
		this.warnRegistAuth = warnRegistAuth;
	}

	public String getWarnCertHolder() {
		return warnCertHolder;
	}

	public void setWarnCertHolder(String warnCertHolder) {
		this.warnCertHolder = warnCertHolder;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}
}

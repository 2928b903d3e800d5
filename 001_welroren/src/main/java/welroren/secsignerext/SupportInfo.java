package welroren.secsignerext;

/**
 * The theme of an e-mail group: the organisation, the font and the logo of its mails.
 */
public class SupportInfo {

	private Long orgId;
	private Long fontId;
	private Long emailLogoId;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getFontId() {
		return fontId;
	}

	public void setFontId(Long fontId) {
		this.fontId = fontId;
	}

	public Long getEmailLogoId() {
		return emailLogoId;
	}

	public void setEmailLogoId(Long emailLogoId) {
		this.emailLogoId = emailLogoId;
	}
}

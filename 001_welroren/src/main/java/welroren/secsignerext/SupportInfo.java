package welroren.secsignerext;

/**
 * The theme of an e-mail group: the organisation, the font and the logo of its mails, and its text
 * styles; a style left null takes the organisation theme's value.
 */
public class SupportInfo {

	private Long orgId;
	private Long fontId;
	private Long emailLogoId;
	private String fontColor;
	private Integer fontSize;
	private String alignment;
	private String linkFontColor;
	private String summaryFontColor;
	private Integer summaryFontSize;
	private String summaryAlignment;
	private String footerFontColor;
	private Integer footerFontSize;
	private String footerAlignment;
	private String summaryBackground;
	private String background;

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

	public String getFontColor() {
		return fontColor;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public String getAlignment() {
		return alignment;
	}

	public String getLinkFontColor() {
		return linkFontColor;
	}

	public String getSummaryFontColor() {
		return summaryFontColor;
	}

	public Integer getSummaryFontSize() {
		return summaryFontSize;
	}

	public String getSummaryAlignment() {
		return summaryAlignment;
	}

	public String getFooterFontColor() {
		return footerFontColor;
	}

	public Integer getFooterFontSize() {
		return footerFontSize;
	}

	public String getFooterAlignment() {
		return footerAlignment;
	}

	public String getSummaryBackground() {
		return summaryBackground;
	}

	public String getBackground() {
		return background;
	}
}

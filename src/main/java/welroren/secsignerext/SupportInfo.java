/*
 * Holds one e-mail group's theme settings as a data object built on TransferObject. Its getters
 * return the stored value as it is, null included, and do no fallback themselves. Only six fields
 * have setters in this class: orgId, fontId, emailLogoId, supportLinkUrl, supportEmail and
 * language.
 */
package welroren.secsignerext;

/**
 * The theme of an e-mail group: the organisation, the font and the logo of its mails, and its text
 * styles; a style left null takes the organisation theme's value, and a text left unset is empty.
 */
public class SupportInfo extends TransferObject {

	/**
	 * Boxed Long ids, so an unset reference reads as null, not 0.
	 */
	private Long orgId;
	private Long fontId;
	private Long emailLogoId;
	/**
	 * Colours and alignments are kept as plain strings; nothing here parses or checks them.
	 */
	private String fontColor;
	/**
	 * Integer sizes may be null; unboxing one into an int without a check throws a
	 * NullPointerException.
	 */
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
	private String supportPhrase;
	private String supportLinkLabel;
	private String supportLinkUrl;
	private String supportEmailLabel;
	private String supportEmail;
	private String supportPhoneNumber;
	private String language;
	private String logoAlignment;
	/**
	 * These flags are Boolean objects and can be null, true or false; a plain if on the getter
	 * throws on null.
	 */
	private Boolean supportEnabled;
	private Boolean senderInfoEnabled;
	/**
	 * No setter in this class writes these texts.
	 */
	private String supportText = "";
	private String summaryTitle = "";
	private String summaryText = "";
	private String requestLabel = "";
	private String prevSignerLabel = "";
	private String nextSignerLabel = "";
	private String downloadLabel = "";
	private String downloadCountLabel = "";
	private String footer = "";

	/**
	 * Getters hand back the stored reference with no copy and no default.
	 */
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

	public String getSupportPhrase() {
		return supportPhrase;
	}

	public String getSupportLinkLabel() {
		return supportLinkLabel;
	}

	public String getSupportLinkUrl() {
		return supportLinkUrl;
	}

	/**
	 * Stored as given; nothing here checks the form of the URL.
	 */
	public void setSupportLinkUrl(String supportLinkUrl) {
		this.supportLinkUrl = supportLinkUrl;
	}

	public String getSupportEmailLabel() {
		return supportEmailLabel;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	/**
	 * Stored as given; the address is not checked.
	 */
	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}

	public String getSupportPhoneNumber() {
		return supportPhoneNumber;
	}

	public String getLanguage() {
		return language;
	}

	public String getLogoAlignment() {
		return logoAlignment;
	}

	public Boolean getSupportEnabled() {
		return supportEnabled;
	}

	public Boolean getSenderInfoEnabled() {
		return senderInfoEnabled;
	}

	public String getSupportText() {
		return supportText;
	}

	public String getSummaryTitle() {
		return summaryTitle;
	}

	public String getSummaryText() {
		return summaryText;
	}

	public String getRequestLabel() {
		return requestLabel;
	}

	public String getPrevSignerLabel() {
		return prevSignerLabel;
	}

	public String getNextSignerLabel() {
		return nextSignerLabel;
	}

	public String getDownloadLabel() {
		return downloadLabel;
	}

	public String getDownloadCountLabel() {
		return downloadCountLabel;
	}

	public String getFooter() {
		return footer;
	}

	/**
	 * Takes any string, null included; the code is not checked against the known languages here.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
}

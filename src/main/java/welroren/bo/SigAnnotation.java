/*
 * Holds one organisation's settings for a visible signature annotation. defAttributes reports the
 * attribute names; setters exist only for orgId and annotationType, and every other value is read
 * back through a getter. Most getters return the stored wrapper unchanged, so they return null
 * while unset. isHideAnnotation, isUseFieldSize, isSignatureImageRequired and the three accept
 * getters instead turn null into false. Images are kept as raw byte arrays, and colours and the
 * font face as strings.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * The settings of a visible signature annotation of an organisation (table SigAnnotation): its
 * type, size, texts shown, fonts, colours and images.
 */
public class SigAnnotation extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The list has one name for each field below, in the same order.
	 */
	private static final String[] attributeNames = { "orgId",
			"annotationType", "enabled", "description", "width", "height", "padding", "paddingLeft",
			"paddingTop", "paddingRight", "paddingBottom", "hideAnnotation", "location", "reason",
			"contactInfoTypeId", "annotLabels", "showName", "showDate", "showTime", "showReason",
			"showLocation", "showDescription", "showContactInfo", "showSignedPhrase", "scaleAnnotElements",
			"adjustWidth", "adjustHeight", "useFieldSize", "fontSize", "initialFontSize",
			"initialHandwritingFontFace", "fontColor", "backgroundColor", "frameColor", "frameThickness",
			"transparentBackground", "backgroundImage", "backgroundImageLayout", "backgroundImageTextOverlay",
			"signerIcon", "showSignerIcon", "showSignerIconAsHighAsAnnotation", "signerIconLayout",
			"signerIconIndex", "signatureImageRequired", "userSignatureImageAsHighAsAnnotation",
			"userSignatureImageLayout", "userSignatureImageIndex", "userSignatureImageAsBackgroundImage",
			"acceptImageUpload", "acceptImageUploadInEmailToken", "acceptUserImage",
			"useWorkflowAnnotOptions", "allowTextSettings" };

	private Long orgId;
	/**
	 * annotationType holds the codes listed in SigAnnotType, and the external signers' variant is
	 * the base code plus 1000. For example, a qualified signature (4) for external signers is
	 * stored as 1004, and a QR code annotation (8) as 1008.
	 */
	private Integer annotationType;
	private Boolean enabled;
	private String description;
	/**
	 * Width and height are Integers with no bounds check, and both are null until loaded.
	 */
	private Integer width;
	private Integer height;
	/**
	 * padding and the four side paddings are separate attributes. This class does not combine
	 * them, and it does not fill a null side from padding.
	 */
	private Integer padding;
	private Integer paddingLeft;
	private Integer paddingTop;
	private Integer paddingRight;
	private Integer paddingBottom;
	private Boolean hideAnnotation;
	private String location;
	private String reason;
	private Integer contactInfoTypeId;
	/**
	 * The labels are held as one String, and nothing in this class splits or parses it.
	 */
	private String annotLabels;
	private Boolean showName;
	private Boolean showDate;
	private Boolean showTime;
	private Boolean showReason;
	private Boolean showLocation;
	private Boolean showDescription;
	private Boolean showContactInfo;
	private Boolean showSignedPhrase;
	private Boolean scaleAnnotElements;
	private Boolean adjustWidth;
	private Boolean adjustHeight;
	private Boolean useFieldSize;
	private Integer fontSize;
	/**
	 * initialFontSize is a separate value from fontSize. Both are Integer and null while unset.
	 */
	private Integer initialFontSize;
	private String initialHandwritingFontFace;
	/**
	 * The three colours are plain Strings with no format check.
	 */
	private String fontColor;
	private String backgroundColor;
	private String frameColor;
	private Integer frameThickness;
	private Boolean transparentBackground;
	/**
	 * backgroundImage and signerIcon are raw byte arrays. Their getters return the stored array
	 * itself, so changing its contents changes these settings.
	 */
	private byte[] backgroundImage;
	/**
	 * The layout and index values are Integers with no range check, and they are null while unset.
	 */
	private Integer backgroundImageLayout;
	private Boolean backgroundImageTextOverlay;
	private byte[] signerIcon;
	private Boolean showSignerIcon;
	private Boolean showSignerIconAsHighAsAnnotation;
	private Integer signerIconLayout;
	private Integer signerIconIndex;
	private Boolean signatureImageRequired;
	private Boolean userSignatureImageAsHighAsAnnotation;
	private Integer userSignatureImageLayout;
	private Integer userSignatureImageIndex;
	private Boolean userSignatureImageAsBackgroundImage;
	private Boolean acceptImageUpload;
	private Boolean acceptImageUploadInEmailToken;
	private Boolean acceptUserImage;
	private Boolean useWorkflowAnnotOptions;
	private Boolean allowTextSettings;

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

	public Integer getAnnotationType() {
		return annotationType;
	}

	public void setAnnotationType(Integer annotationType) {
		this.annotationType = annotationType;
	}

	/**
	 * Unlike isHideAnnotation, this getter returns the stored Boolean, which is null while unset;
	 * unboxing it into a boolean throws NullPointerException.
	 */
	public Boolean isEnabled() {
		return enabled;
	}

	public String getDescription() {
		return description;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

	public Integer getPadding() {
		return padding;
	}

	public Integer getPaddingLeft() {
		return paddingLeft;
	}

	public Integer getPaddingTop() {
		return paddingTop;
	}

	public Integer getPaddingRight() {
		return paddingRight;
	}

	public Integer getPaddingBottom() {
		return paddingBottom;
	}

	/**
	 * Boolean.TRUE.equals turns both null and false into false, so the primitive return value
	 * cannot fail on an unset flag.
	 */
	public boolean isHideAnnotation() {
		return Boolean.TRUE.equals(hideAnnotation);
	}

	public String getLocation() {
		return location;
	}

	public String getReason() {
		return reason;
	}

	public Integer getContactInfoTypeId() {
		return contactInfoTypeId;
	}

	public String getAnnotLabels() {
		return annotLabels;
	}

	public Boolean getShowName() {
		return showName;
	}

	public Boolean getShowDate() {
		return showDate;
	}

	public Boolean getShowTime() {
		return showTime;
	}

	public Boolean getShowReason() {
		return showReason;
	}

	public Boolean getShowLocation() {
		return showLocation;
	}

	public Boolean getShowDescription() {
		return showDescription;
	}

	public Boolean getShowContactInfo() {
		return showContactInfo;
	}

	public Boolean getShowSignedPhrase() {
		return showSignedPhrase;
	}

	public Boolean getScaleAnnotElements() {
		return scaleAnnotElements;
	}

	public Boolean getAdjustWidth() {
		return adjustWidth;
	}

	public Boolean getAdjustHeight() {
		return adjustHeight;
	}

	public boolean isUseFieldSize() {
		return Boolean.TRUE.equals(useFieldSize);
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public Integer getInitialFontSize() {
		return initialFontSize;
	}

	public String getInitialHandwritingFontFace() {
		return initialHandwritingFontFace;
	}

	public String getFontColor() {
		return fontColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getFrameColor() {
		return frameColor;
	}

	public Integer getFrameThickness() {
		return frameThickness;
	}

	public Boolean getTransparentBackground() {
		return transparentBackground;
	}

	public byte[] getBackgroundImage() {
		return backgroundImage;
	}

	public Integer getBackgroundImageLayout() {
		return backgroundImageLayout;
	}

	public Boolean getBackgroundImageTextOverlay() {
		return backgroundImageTextOverlay;
	}

	public byte[] getSignerIcon() {
		return signerIcon;
	}

	public Boolean getShowSignerIcon() {
		return showSignerIcon;
	}

	public Boolean getShowSignerIconAsHighAsAnnotation() {
		return showSignerIconAsHighAsAnnotation;
	}

	public Integer getSignerIconLayout() {
		return signerIconLayout;
	}

	public Integer getSignerIconIndex() {
		return signerIconIndex;
	}

	/**
	 * This getter turns null into false in the same way, so an unset flag reads as no required
	 * signature image.
	 */
	public boolean isSignatureImageRequired() {
		return Boolean.TRUE.equals(signatureImageRequired);
	}

	public Boolean getUserSignatureImageAsHighAsAnnotation() {
		return userSignatureImageAsHighAsAnnotation;
	}

	public Integer getUserSignatureImageLayout() {
		return userSignatureImageLayout;
	}

	public Integer getUserSignatureImageIndex() {
		return userSignatureImageIndex;
	}

	public Boolean getUserSignatureImageAsBackgroundImage() {
		return userSignatureImageAsBackgroundImage;
	}

	/** The three image options read as false while unset. */
	public boolean getAcceptImageUpload() {
		return Boolean.TRUE.equals(acceptImageUpload);
	}

	public boolean getAcceptImageUploadInEmailToken() {
		return Boolean.TRUE.equals(acceptImageUploadInEmailToken);
	}

	public boolean getAcceptUserImage() {
		return Boolean.TRUE.equals(acceptUserImage);
	}

	/**
	 * These two getters return the stored Boolean, which is null while unset, so callers must
	 * check for null before unboxing.
	 */
	public Boolean getUseWorkflowAnnotOptions() {
		return useWorkflowAnnotOptions;
	}

	public Boolean getAllowTextSettings() {
		return allowTextSettings;
	}
}

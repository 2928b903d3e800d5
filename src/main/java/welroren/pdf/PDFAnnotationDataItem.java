/*
 * Mutable holder for the settings of one signature annotation, filled through setters and read
 * back through getters with no validation or conversion; the contact info type getter is the only
 * one that substitutes a value when none is set. Most fields are nullable wrappers left null until
 * set, while isVirtualFormField, isAnnotationOnly, isEndorsement and isInitials start as false,
 * pdfDisplayAnnotation as true and pdfSigPosition as 6. Arrays and Color objects are kept by
 * reference, and no field is derived from another, so a caller must set each value it relies on.
 */
package welroren.pdf;

import java.awt.Color;

/**
 * The data of one visible signature annotation: position and size, texts and what is shown,
 * colours, images and layout, and the document ID version written with it.
 */
public class PDFAnnotationDataItem {

    /** Annotation kind, see {@link PDFAnnotationDataItemType} */
    private Integer type;
    /**
     * Null by default; nothing here checks it against isVirtualFormField or the other kind flags.
     */
    private String formFieldName;
    /**
     * These four flags start as false rather than null, so they can be unboxed right away; setting
     * one to null brings back a null that fails on unboxing.
     */
    private Boolean isVirtualFormField = false;
    private Boolean isAnnotationOnly = false;
    private Boolean isEndorsement = false;
    private Boolean isInitials = false;

    /**
     * Starts as true, the only Boolean here that defaults to true, while pdfEmptyAnnotationContent
     * below starts as null.
     */
    private Boolean pdfDisplayAnnotation = true;
    private Boolean pdfEmptyAnnotationContent;
    /** Position code; 6 means the explicit position of pdfSigPositionArray (page, x, y) */
    private Integer pdfSigPosition = 6;
    /**
     * Stored and returned as the same array object; this class checks neither its length nor its
     * values, so the three-element layout is left to the caller.
     */
    private int[] pdfSigPositionArray;
    /**
     * Null until set and read back as is; no default is filled in for it.
     */
    private Boolean pdfSignaturePositionUsesPercent;
    private String pdfSigPositionInOutlineName;
    /**
     * Free text; no set of allowed values is enforced here.
     */
    private String sigPosAlignment;
    /**
     * Width and height are nullable Integers; zero or negative sizes are not rejected, and
     * adjustWidth and adjustHeight are stored separately without altering them.
     */
    private Integer pdfSigWidth;
    private Integer pdfSigHeight;
    private Boolean adjustWidth;
    private Boolean adjustHeight;
    /**
     * pdfSigPadding and the four side paddings are separate fields: setting pdfSigPadding to 5
     * leaves paddingLeft, paddingTop, paddingRight and paddingBottom as they were, which is null
     * unless they were set.
     */
    private Integer pdfSigPadding;
    private Integer paddingLeft;
    private Integer paddingTop;
    private Integer paddingRight;
    private Integer paddingBottom;

    /**
     * pdfSigDescription and pdfSignatureDescription are two distinct fields; writing one does not
     * change the other.
     */
    private String pdfSigDescription;
    private String pdfSignatureDescription;
    private String pdfSigLocation;
    private String pdfSigReason;
    private String pdfSigContactInfo;
    /**
     * May stay null in the field even though its getter never returns null.
     */
    private Integer pdfSigAnnotContactInfoTypeId;
    private String pdfSigAnnotLabels;
    private String pdfSigUserInitial;
    private String procurationSignerNameAddition;
    private String languageCode;
    /**
     * Keys and values are held as two separate arrays; nothing here checks that their lengths
     * agree, and neither is copied.
     */
    private String[] signatureInfoKeys;
    private String[] signatureInfoValues;

    /**
     * These display switches default to null, not false, so unboxing one before it is set throws a
     * NullPointerException.
     */
    private Boolean pdfSigShowDate;
    private Boolean pdfSigShowTime;
    private Boolean pdfSigShowContactInfo;
    private Boolean pdfShowReason;
    private Boolean pdfShowLocation;
    private Boolean pdfShowDescription;
    private Boolean pdfShowSignedPhrase;
    private Boolean pdfSigScaleAnnotElements;

    /**
     * Font sizes are nullable and unbounded here; no default size is filled in.
     */
    private Integer pdfSigFontSize;
    private Integer pdfSigInitialFontSize;
    private String pdfSigInitialHandwritingFontFace;
    /**
     * Color objects are immutable, so an item holding an instance shared with others cannot be
     * changed through it; null means no colour was set.
     */
    private Color pdfSigFontColor;
    private Color pdfSigBackgroundColor;
    private Boolean pdfTransparentBackground;
    private Color frameColor;
    /**
     * An Integer with no range check, so zero or negative thicknesses pass through unchanged.
     */
    private Integer frameThickness;

    /**
     * Image bytes are stored as the caller's array, not copied, so changing that array later
     * changes what this item returns.
     */
    private byte[] pdfSigBackgroundImage;
    /**
     * Layout and index values are plain Integers whose codes are not checked here.
     */
    private Integer pdfSigBackgroundImageLayout;
    private Boolean pdfSigBackgroundImageTextOverlay;
    private Boolean pdfShowSignerIcon;
    private byte[] pdfSignatureSignerIcon;
    private Boolean pdfShowSignerIconAsHighAsAnnotation;
    private Integer pdfShowSignerIconLayout;
    private Integer pdfShowSignerIconIndex;
    /**
     * Nullable like the other sizes; nothing in this class scales icons to it.
     */
    private Integer maxSignerIconDimension;
    private byte[] pdfSigUserSignatureImage;
    private Boolean pdfSigUserSignatureImageAsHighAsAnnotation;
    private Boolean pdfSigUserSignatureImageAsBackgroundImage;
    private Integer pdfSigUserSignatureImageLayout;
    private Integer pdfSigUserSignatureImageIndex;
    /**
     * jpgConversion and pngTransparency are independent flags, both null until set; this class
     * does not stop both from being true.
     */
    private Boolean jpgConversion;
    private Boolean pngTransparency;

    /** Second element of the trailer ID written with this annotation */
    private byte[] documentIdVersion;

    /**
     * Returns null until setType is called, since the field has no default.
     */
    public Integer getType() {
        return type;
    }

    /**
     * Accepts any Integer, null included, without checking it against the known kinds.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public String getFormFieldName() {
        return formFieldName;
    }

    public void setFormFieldName(String formFieldName) {
        this.formFieldName = formFieldName;
    }

    public Boolean getIsVirtualFormField() {
        return isVirtualFormField;
    }

    /**
     * Passing null replaces the false default, after which getIsVirtualFormField returns null.
     */
    public void setIsVirtualFormField(Boolean isVirtualFormField) {
        this.isVirtualFormField = isVirtualFormField;
    }

    public Boolean getIsAnnotationOnly() {
        return isAnnotationOnly;
    }

    public void setIsAnnotationOnly(Boolean isAnnotationOnly) {
        this.isAnnotationOnly = isAnnotationOnly;
    }

    public Boolean getIsEndorsement() {
        return isEndorsement;
    }

    public void setIsEndorsement(Boolean isEndorsement) {
        this.isEndorsement = isEndorsement;
    }

    public Boolean getIsInitials() {
        return isInitials;
    }

    public void setIsInitials(Boolean isInitials) {
        this.isInitials = isInitials;
    }

    /**
     * Returns true for a new item until a setter changes it.
     */
    public Boolean getPdfDisplayAnnotation() {
        return pdfDisplayAnnotation;
    }

    public void setPdfDisplayAnnotation(Boolean pdfDisplayAnnotation) {
        this.pdfDisplayAnnotation = pdfDisplayAnnotation;
    }

    /**
     * Null for a new item; there is no fallback like the one in the contact info type getter.
     */
    public Boolean getPdfEmptyAnnotationContent() {
        return pdfEmptyAnnotationContent;
    }

    public void setPdfEmptyAnnotationContent(Boolean pdfEmptyAnnotationContent) {
        this.pdfEmptyAnnotationContent = pdfEmptyAnnotationContent;
    }

    public Integer getPdfSigPosition() {
        return pdfSigPosition;
    }

    /**
     * Replaces the default 6; null is accepted and is then returned as is by getPdfSigPosition.
     */
    public void setPdfSigPosition(Integer pdfSigPosition) {
        this.pdfSigPosition = pdfSigPosition;
    }

    /**
     * Returns the stored array itself, so writing into it, say changing element 0 from 1 to 2,
     * changes this item's position data as well.
     */
    public int[] getPdfSigPositionArray() {
        return pdfSigPositionArray;
    }

    public void setPdfSigPositionArray(int[] pdfSigPositionArray) {
        this.pdfSigPositionArray = pdfSigPositionArray;
    }

    public Boolean getPdfSignaturePositionUsesPercent() {
        return pdfSignaturePositionUsesPercent;
    }

    public void setPdfSignaturePositionUsesPercent(Boolean pdfSignaturePositionUsesPercent) {
        this.pdfSignaturePositionUsesPercent = pdfSignaturePositionUsesPercent;
    }

    public String getPdfSigPositionInOutlineName() {
        return pdfSigPositionInOutlineName;
    }

    public void setPdfSigPositionInOutlineName(String pdfSigPositionInOutlineName) {
        this.pdfSigPositionInOutlineName = pdfSigPositionInOutlineName;
    }

    public String getSigPosAlignment() {
        return sigPosAlignment;
    }

    public void setSigPosAlignment(String sigPosAlignment) {
        this.sigPosAlignment = sigPosAlignment;
    }

    public Integer getPdfSigWidth() {
        return pdfSigWidth;
    }

    public void setPdfSigWidth(Integer pdfSigWidth) {
        this.pdfSigWidth = pdfSigWidth;
    }

    public Integer getPdfSigHeight() {
        return pdfSigHeight;
    }

    public void setPdfSigHeight(Integer pdfSigHeight) {
        this.pdfSigHeight = pdfSigHeight;
    }

    public Boolean getAdjustWidth() {
        return adjustWidth;
    }

    public void setAdjustWidth(Boolean adjustWidth) {
        this.adjustWidth = adjustWidth;
    }

    public Boolean getAdjustHeight() {
        return adjustHeight;
    }

    public void setAdjustHeight(Boolean adjustHeight) {
        this.adjustHeight = adjustHeight;
    }

    public Integer getPdfSigPadding() {
        return pdfSigPadding;
    }

    /**
     * Stores only the overall padding; the side paddings keep their own values.
     */
    public void setPdfSigPadding(Integer pdfSigPadding) {
        this.pdfSigPadding = pdfSigPadding;
    }

    public Integer getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(Integer paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public Integer getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(Integer paddingTop) {
        this.paddingTop = paddingTop;
    }

    public Integer getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(Integer paddingRight) {
        this.paddingRight = paddingRight;
    }

    public Integer getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(Integer paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public String getPdfSigDescription() {
        return pdfSigDescription;
    }

    public void setPdfSigDescription(String pdfSigDescription) {
        this.pdfSigDescription = pdfSigDescription;
    }

    public String getPdfSignatureDescription() {
        return pdfSignatureDescription;
    }

    public void setPdfSignatureDescription(String pdfSignatureDescription) {
        this.pdfSignatureDescription = pdfSignatureDescription;
    }

    public String getPdfSigLocation() {
        return pdfSigLocation;
    }

    public void setPdfSigLocation(String pdfSigLocation) {
        this.pdfSigLocation = pdfSigLocation;
    }

    public String getPdfSigReason() {
        return pdfSigReason;
    }

    public void setPdfSigReason(String pdfSigReason) {
        this.pdfSigReason = pdfSigReason;
    }

    public String getPdfSigContactInfo() {
        return pdfSigContactInfo;
    }

    public void setPdfSigContactInfo(String pdfSigContactInfo) {
        this.pdfSigContactInfo = pdfSigContactInfo;
    }

    /** The contact info type of the annotation; 1 while none is set, as for an annotation without one. */
    public Integer getPdfSigAnnotContactInfoTypeId() {
        // The substitution happens on every read and leaves the field null: after
        // setPdfSigAnnotContactInfoTypeId(null) the getter returns 1, and after
        // setPdfSigAnnotContactInfoTypeId(3) it returns 3.
        return pdfSigAnnotContactInfoTypeId != null ? pdfSigAnnotContactInfoTypeId : 1;
    }

    /**
     * Storing null here puts the getter back on its fallback value of 1.
     */
    public void setPdfSigAnnotContactInfoTypeId(Integer pdfSigAnnotContactInfoTypeId) {
        this.pdfSigAnnotContactInfoTypeId = pdfSigAnnotContactInfoTypeId;
    }

    public String getPdfSigAnnotLabels() {
        return pdfSigAnnotLabels;
    }

    public void setPdfSigAnnotLabels(String pdfSigAnnotLabels) {
        this.pdfSigAnnotLabels = pdfSigAnnotLabels;
    }

    public String getPdfSigUserInitial() {
        return pdfSigUserInitial;
    }

    public void setPdfSigUserInitial(String pdfSigUserInitial) {
        this.pdfSigUserInitial = pdfSigUserInitial;
    }

    public String getProcurationSignerNameAddition() {
        return procurationSignerNameAddition;
    }

    public void setProcurationSignerNameAddition(String procurationSignerNameAddition) {
        this.procurationSignerNameAddition = procurationSignerNameAddition;
    }

    /**
     * Returned as set; no format is checked and no default language is supplied.
     */
    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String[] getSignatureInfoKeys() {
        return signatureInfoKeys;
    }

    /**
     * Keeps the caller's array; keys of length 2 and values of length 3, for example, are both
     * stored without complaint.
     */
    public void setSignatureInfoKeys(String[] signatureInfoKeys) {
        this.signatureInfoKeys = signatureInfoKeys;
    }

    public String[] getSignatureInfoValues() {
        return signatureInfoValues;
    }

    public void setSignatureInfoValues(String[] signatureInfoValues) {
        this.signatureInfoValues = signatureInfoValues;
    }

    public Boolean getPdfSigShowDate() {
        return pdfSigShowDate;
    }

    public void setPdfSigShowDate(Boolean pdfSigShowDate) {
        this.pdfSigShowDate = pdfSigShowDate;
    }

    public Boolean getPdfSigShowTime() {
        return pdfSigShowTime;
    }

    public void setPdfSigShowTime(Boolean pdfSigShowTime) {
        this.pdfSigShowTime = pdfSigShowTime;
    }

    public Boolean getPdfSigShowContactInfo() {
        return pdfSigShowContactInfo;
    }

    public void setPdfSigShowContactInfo(Boolean pdfSigShowContactInfo) {
        this.pdfSigShowContactInfo = pdfSigShowContactInfo;
    }

    public Boolean getPdfShowReason() {
        return pdfShowReason;
    }

    public void setPdfShowReason(Boolean pdfShowReason) {
        this.pdfShowReason = pdfShowReason;
    }

    public Boolean getPdfShowLocation() {
        return pdfShowLocation;
    }

    public void setPdfShowLocation(Boolean pdfShowLocation) {
        this.pdfShowLocation = pdfShowLocation;
    }

    public Boolean getPdfShowDescription() {
        return pdfShowDescription;
    }

    public void setPdfShowDescription(Boolean pdfShowDescription) {
        this.pdfShowDescription = pdfShowDescription;
    }

    public Boolean getPdfShowSignedPhrase() {
        return pdfShowSignedPhrase;
    }

    public void setPdfShowSignedPhrase(Boolean pdfShowSignedPhrase) {
        this.pdfShowSignedPhrase = pdfShowSignedPhrase;
    }

    public Boolean getPdfSigScaleAnnotElements() {
        return pdfSigScaleAnnotElements;
    }

    public void setPdfSigScaleAnnotElements(Boolean pdfSigScaleAnnotElements) {
        this.pdfSigScaleAnnotElements = pdfSigScaleAnnotElements;
    }

    public Integer getPdfSigFontSize() {
        return pdfSigFontSize;
    }

    public void setPdfSigFontSize(Integer pdfSigFontSize) {
        this.pdfSigFontSize = pdfSigFontSize;
    }

    public Integer getPdfSigInitialFontSize() {
        return pdfSigInitialFontSize;
    }

    public void setPdfSigInitialFontSize(Integer pdfSigInitialFontSize) {
        this.pdfSigInitialFontSize = pdfSigInitialFontSize;
    }

    public String getPdfSigInitialHandwritingFontFace() {
        return pdfSigInitialHandwritingFontFace;
    }

    public void setPdfSigInitialHandwritingFontFace(String pdfSigInitialHandwritingFontFace) {
        this.pdfSigInitialHandwritingFontFace = pdfSigInitialHandwritingFontFace;
    }

    public Color getPdfSigFontColor() {
        return pdfSigFontColor;
    }

    /**
     * Null is stored as is; no default colour is put in its place.
     */
    public void setPdfSigFontColor(Color pdfSigFontColor) {
        this.pdfSigFontColor = pdfSigFontColor;
    }

    public Color getPdfSigBackgroundColor() {
        return pdfSigBackgroundColor;
    }

    public void setPdfSigBackgroundColor(Color pdfSigBackgroundColor) {
        this.pdfSigBackgroundColor = pdfSigBackgroundColor;
    }

    public Boolean getPdfTransparentBackground() {
        return pdfTransparentBackground;
    }

    public void setPdfTransparentBackground(Boolean pdfTransparentBackground) {
        this.pdfTransparentBackground = pdfTransparentBackground;
    }

    public Color getFrameColor() {
        return frameColor;
    }

    public void setFrameColor(Color frameColor) {
        this.frameColor = frameColor;
    }

    public Integer getFrameThickness() {
        return frameThickness;
    }

    public void setFrameThickness(Integer frameThickness) {
        this.frameThickness = frameThickness;
    }

    public byte[] getPdfSigBackgroundImage() {
        return pdfSigBackgroundImage;
    }

    /**
     * An empty array is stored like any other; this class does not tell it apart from null.
     */
    public void setPdfSigBackgroundImage(byte[] pdfSigBackgroundImage) {
        this.pdfSigBackgroundImage = pdfSigBackgroundImage;
    }

    public Integer getPdfSigBackgroundImageLayout() {
        return pdfSigBackgroundImageLayout;
    }

    public void setPdfSigBackgroundImageLayout(Integer pdfSigBackgroundImageLayout) {
        this.pdfSigBackgroundImageLayout = pdfSigBackgroundImageLayout;
    }

    public Boolean getPdfSigBackgroundImageTextOverlay() {
        return pdfSigBackgroundImageTextOverlay;
    }

    public void setPdfSigBackgroundImageTextOverlay(Boolean pdfSigBackgroundImageTextOverlay) {
        this.pdfSigBackgroundImageTextOverlay = pdfSigBackgroundImageTextOverlay;
    }

    public Boolean getPdfShowSignerIcon() {
        return pdfShowSignerIcon;
    }

    /**
     * Only stores the switch; the icon bytes are set separately through setPdfSignatureSignerIcon.
     */
    public void setPdfShowSignerIcon(Boolean pdfShowSignerIcon) {
        this.pdfShowSignerIcon = pdfShowSignerIcon;
    }

    public byte[] getPdfSignatureSignerIcon() {
        return pdfSignatureSignerIcon;
    }

    public void setPdfSignatureSignerIcon(byte[] pdfSignatureSignerIcon) {
        this.pdfSignatureSignerIcon = pdfSignatureSignerIcon;
    }

    public Boolean getPdfShowSignerIconAsHighAsAnnotation() {
        return pdfShowSignerIconAsHighAsAnnotation;
    }

    public void setPdfShowSignerIconAsHighAsAnnotation(Boolean pdfShowSignerIconAsHighAsAnnotation) {
        this.pdfShowSignerIconAsHighAsAnnotation = pdfShowSignerIconAsHighAsAnnotation;
    }

    public Integer getPdfShowSignerIconLayout() {
        return pdfShowSignerIconLayout;
    }

    public void setPdfShowSignerIconLayout(Integer pdfShowSignerIconLayout) {
        this.pdfShowSignerIconLayout = pdfShowSignerIconLayout;
    }

    public Integer getPdfShowSignerIconIndex() {
        return pdfShowSignerIconIndex;
    }

    public void setPdfShowSignerIconIndex(Integer pdfShowSignerIconIndex) {
        this.pdfShowSignerIconIndex = pdfShowSignerIconIndex;
    }

    public Integer getMaxSignerIconDimension() {
        return maxSignerIconDimension;
    }

    public void setMaxSignerIconDimension(Integer maxSignerIconDimension) {
        this.maxSignerIconDimension = maxSignerIconDimension;
    }

    /**
     * Returns the stored array itself, or null when no image was set.
     */
    public byte[] getPdfSigUserSignatureImage() {
        return pdfSigUserSignatureImage;
    }

    public void setPdfSigUserSignatureImage(byte[] pdfSigUserSignatureImage) {
        this.pdfSigUserSignatureImage = pdfSigUserSignatureImage;
    }

    public Boolean getPdfSigUserSignatureImageAsHighAsAnnotation() {
        return pdfSigUserSignatureImageAsHighAsAnnotation;
    }

    public void setPdfSigUserSignatureImageAsHighAsAnnotation(Boolean pdfSigUserSignatureImageAsHighAsAnnotation) {
        this.pdfSigUserSignatureImageAsHighAsAnnotation = pdfSigUserSignatureImageAsHighAsAnnotation;
    }

    public Boolean getPdfSigUserSignatureImageAsBackgroundImage() {
        return pdfSigUserSignatureImageAsBackgroundImage;
    }

    /**
     * Stored independently of pdfSigBackgroundImage; setting it true does not copy the user image
     * into that field.
     */
    public void setPdfSigUserSignatureImageAsBackgroundImage(Boolean pdfSigUserSignatureImageAsBackgroundImage) {
        this.pdfSigUserSignatureImageAsBackgroundImage = pdfSigUserSignatureImageAsBackgroundImage;
    }

    public Integer getPdfSigUserSignatureImageLayout() {
        return pdfSigUserSignatureImageLayout;
    }

    public void setPdfSigUserSignatureImageLayout(Integer pdfSigUserSignatureImageLayout) {
        this.pdfSigUserSignatureImageLayout = pdfSigUserSignatureImageLayout;
    }

    public Integer getPdfSigUserSignatureImageIndex() {
        return pdfSigUserSignatureImageIndex;
    }

    public void setPdfSigUserSignatureImageIndex(Integer pdfSigUserSignatureImageIndex) {
        this.pdfSigUserSignatureImageIndex = pdfSigUserSignatureImageIndex;
    }

    public Boolean getJpgConversion() {
        return jpgConversion;
    }

    public void setJpgConversion(Boolean jpgConversion) {
        this.jpgConversion = jpgConversion;
    }

    public Boolean getPngTransparency() {
        return pngTransparency;
    }

    public void setPngTransparency(Boolean pngTransparency) {
        this.pngTransparency = pngTransparency;
    }

    public byte[] getDocumentIdVersion() {
        return documentIdVersion;
    }

    /**
     * Keeps the passed array itself, and getDocumentIdVersion later returns that same object.
     */
    public void setDocumentIdVersion(byte[] documentIdVersion) {
        this.documentIdVersion = documentIdVersion;
    }
}

/*
 * Reads the desktop signer's options from one PropertyUtil, which is held for the object's
 * lifetime and consulted afresh on every getter call, so nothing is cached and a changed property
 * shows on the next read. Flags go through isTrue, which maps a small set of words to true or
 * false and uses the given default for anything else. Integers and colours go through PropertyUtil
 * with a fallback written here. The PDF annotation getters return constants, and the
 * getPdfSig-style getters forward to them, so a subclass overriding one getPdfAnnotation method
 * changes both views. Getters that take a defaultValue leave the fallback to the caller.
 */
package welroren.common;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;

/**
 * Options of the desktop signer shared by its applications, read from one properties file. Each
 * dialog and viewer getter reads the key "welroren." plus its name without get/is in lower case
 * (getOkDialogButtonColor reads welroren.okdialogbuttoncolor) and falls back to a built-in default.
 */
public class GeneralOptions {

	/**
	 * Defaults shared by many colour getters. Color(int) takes a packed 0xRRGGBB value with full
	 * opacity, so 0x003399 is red 0, green 51, blue 153. Color objects cannot be changed, so one
	 * instance can serve every getter.
	 */
	private static final Color BLUE = new Color(0x003399);
	private static final Color NAVY = new Color(0x000080);
	private static final Color MAROON = new Color(0x800000);
	private static final Color PURPLE = new Color(0x800080);

	@NotNull
	private final PropertyUtil properties;

	/**
	 * Reads nothing yet; values are looked up only when a getter runs.
	 */
	public GeneralOptions(@NotNull PropertyUtil properties) {
		this.properties = properties;
	}

	@NotNull
	public PropertyUtil getProperties() {
		return properties;
	}

	/**
	 * @return true for "on", "true", "yes" or "1", false for "off", "false", "no" or "0" (any case),
	 *         defaultValue for a missing or other value
	 */
	protected static boolean isTrue(@NotNull PropertyUtil source, @NotNull String key, boolean defaultValue) {
		String value = source.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		// trim and Locale.ROOT make the match independent of surrounding blanks and of the default
		// locale: " Yes " becomes "yes" and yields true, while "y", "enabled" or an empty string
		// fall to default and return defaultValue.
		switch (value.trim().toLowerCase(Locale.ROOT)) {
		case "on": case "true": case "yes": case "1":
			return true;
		case "off": case "false": case "no": case "0":
			return false;
		default:
			return defaultValue;
		}
	}

	protected boolean isTrue(@NotNull String key, boolean defaultValue) {
		// Applies the static parser to this object's own properties field, not to getProperties().
		return isTrue(properties, key, defaultValue);
	}

	/** The first of the keys that is set decides; defaultValue if none is. */
	protected boolean isTrue(@NotNull String[] keys, boolean defaultValue) {
		// Walks the keys in array order and stops at the first whose value is present, even if
		// that value is not recognised: with keys {a, b}, a = "maybe" and b = "true", the result
		// is defaultValue, not true. An empty array returns defaultValue.
		for (String key : keys) {
			if (properties.getProperty(key) != null) {
				// Reads the value a second time through isTrue(key, defaultValue), so the parsing
				// rules above apply.
				return isTrue(key, defaultValue);
			}
		}
		return defaultValue;
	}

	/** @return the language code of the user interface, "de" when not set */
	@NotNull
	public String getLanguage() {
		return properties.getProperty("welroren.language", "de");
	}

	/** @return whether the working directory holds the public properties (and the options meant for it apply) */
	public boolean isUseWorkDirAsPubPropPath() {
		// Defaults to false: without the key, or with an unrecognised value, the working directory
		// is not used.
		return isTrue("welroren.useworkdiraspubproppath", false);
	}

	/** @return the SMTP server of the "host[:port]" value under key, or null when not set */
	@Nullable
	public SmtpHostPort getGeneralSmtpServer(@NotNull String key) {
		// The raw value, possibly null, goes straight to SmtpHostPort.parse. key is used exactly
		// as given, without the welroren. prefix the other getters add.
		return SmtpHostPort.parse(properties.getProperty(key));
	}

	/** @return the file name of the jar with the application's resources (images, texts) */
	@Nullable
	public String getResourceJarName() throws IOException {
		// Same as getResourceJarName(false): it never throws for a missing key or file, though the
		// signature still declares IOException.
		return getResourceJarName(false);
	}

	/**
	 * @param mustExist whether a missing setting or file is an error
	 * @return the file name of the jar with the application's resources, null when not set and not required
	 */
	@Nullable
	public String getResourceJarName(boolean mustExist) throws IOException {
		String name = properties.getProperty("welroren.resourcejar");
		// The value is checked only when mustExist is true: then a missing key, or a path that is
		// not an existing regular file (such as a directory), throws FileNotFoundException.
		// java.io.File resolves a relative path against the working directory. Without mustExist
		// the value comes back unchecked, even if no such file exists.
		if (mustExist && (name == null || !new File(name).isFile())) {
			throw new FileNotFoundException("resource jar not found: " + name);
		}
		return name;
	}

	// PDF annotation: the subclasses read their own keys; these are the shared defaults.
	public boolean isAddPdfAnnotation() {
		// Each of these returns a constant and none consults properties, so setting a key in the
		// properties file changes nothing through these methods.
		return true;
	}

	public int getPdfAnnotationPosition() {
		return 6;
	}

	@Nullable
	public String getPdfAnnotationFormFieldName() {
		return null;
	}

	public int getPdfAnnotationWidth() {
		return 220;
	}

	public int getPdfAnnotationHeight() {
		return 70;
	}

	public int getPdfAnnotationPaddingLeft() {
		return 0;
	}

	public int getPdfAnnotationPaddingTop() {
		return 0;
	}

	public int getPdfAnnotationPaddingRight() {
		return 0;
	}

	public int getPdfAnnotationPaddingBottom() {
		return 0;
	}

	/**
	 * getPdfAnnotationPadding is a separate setting from the four side paddings above, and neither
	 * is derived from the other here.
	 */
	public int getPdfAnnotationPadding() {
		return 0;
	}

	public int getPdfAnnotationContactInfo() {
		return 0;
	}

	public int getPdfAnnotationFontSize() {
		return 10;
	}

	public boolean isPdfAnnotationShowDate() {
		return true;
	}

	public boolean isPdfAnnotationShowLabels() {
		return true;
	}

	public boolean isPdfAnnotationTransparentBg() {
		return false;
	}

	@Nullable
	public String getPdfAnnotationBackgroundImage() {
		return null;
	}

	public boolean isPdfAnnotationShowSignerIcon() {
		return true;
	}

	@Nullable
	public String getPdfAnnotationSignerIcon() {
		return null;
	}

	@Nullable
	public String getPdfAnnotationLocation() {
		return null;
	}

	@Nullable
	public String getPdfAnnotationReason() {
		return null;
	}

	// The same values in the form of PdfAnnotationOptions, which the subclasses implement.
	public Boolean getPdfDisplayAnnotation() {
		// Each bridge boxes the primitive result of the method it calls, so the number and flag
		// bridges never return null; the String bridges pass null through whenever their source
		// returns null.
		return isAddPdfAnnotation();
	}

	public Integer getPdfSigPosition() {
		return getPdfAnnotationPosition();
	}

	public String getFormFieldName() {
		return getPdfAnnotationFormFieldName();
	}

	public Integer getPdfSigWidth() {
		return getPdfAnnotationWidth();
	}

	public Integer getPdfSigHeight() {
		return getPdfAnnotationHeight();
	}

	public Integer getPdfSigPadding() {
		// Maps to the single padding value, not to any of the four sides, which have their own
		// bridges just below.
		return getPdfAnnotationPadding();
	}

	public Integer getPaddingLeft() {
		return getPdfAnnotationPaddingLeft();
	}

	public Integer getPaddingTop() {
		return getPdfAnnotationPaddingTop();
	}

	public Integer getPaddingRight() {
		return getPdfAnnotationPaddingRight();
	}

	public Integer getPaddingBottom() {
		return getPdfAnnotationPaddingBottom();
	}

	public String getPdfSigLocation() {
		return getPdfAnnotationLocation();
	}

	public String getPdfSigReason() {
		return getPdfAnnotationReason();
	}

	public Boolean getPdfTransparentBackground() {
		return isPdfAnnotationTransparentBg();
	}

	public Boolean getPdfSigShowDate() {
		return isPdfAnnotationShowDate();
	}

	/** @return the custom label texts of the annotation: none here, the labels are shown or not by isPdfAnnotationShowLabels */
	public String getPdfSigAnnotLabels() {
		return null;
	}

	public Integer getPdfSigFontSize() {
		return getPdfAnnotationFontSize();
	}

	public Integer getPdfSigAnnotContactInfoTypeId() {
		// Passes the contact-info int through unchanged; the two names differ but carry the same
		// number, 0 here.
		return getPdfAnnotationContactInfo();
	}

	public Boolean getPdfShowSignerIcon() {
		return isPdfAnnotationShowSignerIcon();
	}

	public String getSignerIconPath() {
		return getPdfAnnotationSignerIcon();
	}

	public String getBackgroundImagePath() {
		return getPdfAnnotationBackgroundImage();
	}

	// Dialogs, buttons, the select panel and the XML viewer
	public boolean isInitSmartcardDialogAllowAlternateReader() {
		// Unlike most flags here this one defaults to true, so only an explicit off, false, no or
		// 0 disables it.
		return isTrue("welroren.initsmartcarddialogallowalternatereader", true);
	}

	public Color getInitSmartcardDialogBalkColor() {
		// Colour and number getters read through getProperties(), while isTrue reads the field
		// directly, so a subclass overriding getProperties redirects these lookups but not the
		// boolean ones.
		return getProperties().getPropertyColor("welroren.initsmartcarddialogbalkcolor", BLUE);
	}

	public Color getInitSmartcardDialogDlgBgColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialogdlgbgcolor", Color.WHITE);
	}

	public Color getInitSmartcardDialogLineColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialoglinecolor", BLUE);
	}

	public Color getInitSmartcardDialogTextBgColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialogtextbgcolor", Color.WHITE);
	}

	public Color getInitSmartcardDialogTextColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialogtextcolor", Color.BLACK);
	}

	public Color getOkDialogButtonColor() {
		return getProperties().getPropertyColor("welroren.okdialogbuttoncolor", BLUE);
	}

	public Color getOkDialogButtonText() {
		return getProperties().getPropertyColor("welroren.okdialogbuttontext", Color.WHITE);
	}

	public Color getOkDialogDlgBgColor() {
		return getProperties().getPropertyColor("welroren.okdialogdlgbgcolor", Color.WHITE);
	}

	public Color getOkDialogHeaderBgColor() {
		return getProperties().getPropertyColor("welroren.okdialogheaderbgcolor", BLUE);
	}

	public Color getOkDialogHeaderHeaderText() {
		return getProperties().getPropertyColor("welroren.okdialogheaderheadertext", Color.WHITE);
	}

	public Color getOkDialogLineColor() {
		return getProperties().getPropertyColor("welroren.okdialoglinecolor", BLUE);
	}

	public int getOkDialogLineHeight() {
		return getProperties().getPropertyInt("welroren.okdialoglineheight", 1);
	}

	public boolean isOkdialogSaveEnabled() {
		// Defaults to true, so saving stays enabled unless the key holds one of the false words.
		return isTrue("welroren.okdialogsaveenabled", true);
	}

	public Color getPinDialogButtonColor() {
		return getProperties().getPropertyColor("welroren.pindialogbuttoncolor", BLUE);
	}

	public Color getPinDialogButtonText() {
		return getProperties().getPropertyColor("welroren.pindialogbuttontext", Color.WHITE);
	}

	public String getPinDialogDefaultHeader() {
		// No built-in default is passed here, unlike in the colour getters around it, so callers
		// must cope with an unset key; the null check in isTrue shows that getProperty can return
		// null.
		return getProperties().getProperty("welroren.pindialogdefaultheader");
	}

	public Color getPinDialogDlgBgColor() {
		return getProperties().getPropertyColor("welroren.pindialogdlgbgcolor", Color.WHITE);
	}

	public Color getPinDialogLineColor() {
		return getProperties().getPropertyColor("welroren.pindialoglinecolor", BLUE);
	}

	public Color getPinDialogLPinInstructionColor() {
		return getProperties().getPropertyColor("welroren.pindialoglpininstructioncolor", BLUE);
	}

	public Color getPinDialogTextBgColor() {
		return getProperties().getPropertyColor("welroren.pindialogtextbgcolor", Color.WHITE);
	}

	public Color getPinDialogTextColor() {
		return getProperties().getPropertyColor("welroren.pindialogtextcolor", Color.BLACK);
	}

	public int getSelectAlignFontBottom() {
		// The four select-align offsets default to 10 bottom, 20 left, 10 right and 10 top. The
		// extra-align set further down uses the same four defaults under its own keys, so changing
		// one set leaves the other alone.
		return getProperties().getPropertyInt("welroren.selectalignfontbottom", 10);
	}

	public int getSelectAlignFontLeft() {
		return getProperties().getPropertyInt("welroren.selectalignfontleft", 20);
	}

	public int getSelectAlignFontRight() {
		return getProperties().getPropertyInt("welroren.selectalignfontright", 10);
	}

	public int getSelectAlignFontTop() {
		return getProperties().getPropertyInt("welroren.selectalignfonttop", 10);
	}

	public int getButtonsAlignFont() {
		return getProperties().getPropertyInt("welroren.buttonsalignfont", 10);
	}

	public boolean isButtonsAllowPlainText() {
		// Defaults to false, so plain text on buttons needs an explicit on, true, yes or 1.
		return isTrue("welroren.buttonsallowplaintext", false);
	}

	public boolean isButtonsAllowScaleText() {
		return isTrue("welroren.buttonsallowscaletext", true);
	}

	public boolean isButtonsBoldFont() {
		return isTrue("welroren.buttonsboldfont", true);
	}

	public boolean isButtonsCapitals() {
		return isTrue("welroren.buttonscapitals", false);
	}

	public Color getButtonsFontColor() {
		return getProperties().getPropertyColor("welroren.buttonsfontcolor", Color.BLACK);
	}

	public int getButtonsFontSize() {
		// There are three button sizes with separate defaults: 12 for the font, 11 for labels and
		// 8 as the minimum. Each is read independently, so a file can set any one of them without
		// the others.
		return getProperties().getPropertyInt("welroren.buttonsfontsize", 12);
	}

	public int getButtonsLabelFontSize() {
		return getProperties().getPropertyInt("welroren.buttonslabelfontsize", 11);
	}

	public int getButtonsMinimalFontSize() {
		return getProperties().getPropertyInt("welroren.buttonsminimalfontsize", 8);
	}

	public boolean isButtonsWideFocus() {
		return isTrue("welroren.buttonswidefocus", true);
	}

	public Color getButtonsOverFontColor() {
		return getProperties().getPropertyColor("welroren.buttonsoverfontcolor", Color.BLACK);
	}

	public Color getDialogHeaderFontColor() {
		return getProperties().getPropertyColor("welroren.dialogheaderfontcolor", Color.BLACK);
	}

	public int getDialogHeaderFontSize() {
		// Header defaults are size 16 at x 20, y 30; the header height below defaults to 60.
		return getProperties().getPropertyInt("welroren.dialogheaderfontsize", 16);
	}

	public int getDialogHeaderFontX() {
		return getProperties().getPropertyInt("welroren.dialogheaderfontx", 20);
	}

	public int getDialogHeaderFontY() {
		return getProperties().getPropertyInt("welroren.dialogheaderfonty", 30);
	}

	public Color getDialogBackgroundColor() {
		return getProperties().getPropertyColor("welroren.dialogbackgroundcolor", Color.WHITE);
	}

	public int getDialogBogenObenHeight() {
		return getProperties().getPropertyInt("welroren.dialogbogenobenheight", 20);
	}

	public Color getDialogFirstBottomPanelColor() {
		return getProperties().getPropertyColor("welroren.dialogfirstbottompanelcolor", Color.WHITE);
	}

	public boolean isDialogFirstBottomPanelShow() {
		return isTrue("welroren.dialogfirstbottompanelshow", true);
	}

	public Color getDialogFirstTopPanelColor() {
		return getProperties().getPropertyColor("welroren.dialogfirsttoppanelcolor", Color.WHITE);
	}

	public boolean getDialogFirstTopPanelShow() {
		return isTrue("welroren.dialogfirsttoppanelshow", true);
	}

	public Color getDialogForegroundColor() {
		return getProperties().getPropertyColor("welroren.dialogforegroundcolor", Color.BLACK);
	}

	public Color getDialogHighlightColor() {
		return getProperties().getPropertyColor("welroren.dialoghighlightcolor", BLUE);
	}

	public int getFlagAlignLeft() {
		return getProperties().getPropertyInt("welroren.flagalignleft", 20);
	}

	public int getFlagAlignTop() {
		return getProperties().getPropertyInt("welroren.flagaligntop", 10);
	}

	public int getDialogHeaderHeight() {
		return getProperties().getPropertyInt("welroren.dialogheaderheight", 60);
	}

	public int getDialogStatusPanelHeight() {
		return getProperties().getPropertyInt("welroren.dialogstatuspanelheight", 24);
	}

	public boolean isDialogStatusPanelShow() {
		// Defaults to true; the status panel height of 24 above is read separately, whether or not
		// the panel is shown.
		return isTrue("welroren.dialogstatuspanelshow", true);
	}

	public Color getSelectBackground() {
		return getProperties().getPropertyColor("welroren.selectbackground", Color.WHITE);
	}

	public Color getSelectPanelBackground() {
		return getProperties().getPropertyColor("welroren.selectpanelbackground", Color.WHITE);
	}

	public boolean isSelectTopFontBold() {
		return isTrue("welroren.selecttopfontbold", true);
	}

	public Color getSelectionDialogButtonColor() {
		return getProperties().getPropertyColor("welroren.selectiondialogbuttoncolor", BLUE);
	}

	public Color getSelectionDialogButtonText() {
		return getProperties().getPropertyColor("welroren.selectiondialogbuttontext", Color.WHITE);
	}

	public Color getSelectionDialogDlgBgColor() {
		return getProperties().getPropertyColor("welroren.selectiondialogdlgbgcolor", Color.WHITE);
	}

	public int getSelectiondDialogGapButton() {
		// All five selection-dialog gaps default to 8 and are read under independent keys.
		return getProperties().getPropertyInt("welroren.selectionddialoggapbutton", 8);
	}

	public int getSelectionDialogGapHeader() {
		return getProperties().getPropertyInt("welroren.selectiondialoggapheader", 8);
	}

	public int getSelectionDialogGapLeft() {
		return getProperties().getPropertyInt("welroren.selectiondialoggapleft", 8);
	}

	public int getSelectionDialogGapRight() {
		return getProperties().getPropertyInt("welroren.selectiondialoggapright", 8);
	}

	public int getSelectionDialogGapTop() {
		return getProperties().getPropertyInt("welroren.selectiondialoggaptop", 8);
	}

	public Color getSelectionDialogHeaderBgColor() {
		return getProperties().getPropertyColor("welroren.selectiondialogheaderbgcolor", BLUE);
	}

	public int getSelectionDialogHeaderBottom() {
		return getProperties().getPropertyInt("welroren.selectiondialogheaderbottom", 10);
	}

	public int getSelectionDialogHeaderLeft() {
		return getProperties().getPropertyInt("welroren.selectiondialogheaderleft", 20);
	}

	public int getSelectionDialogHeaderRight() {
		return getProperties().getPropertyInt("welroren.selectiondialogheaderright", 10);
	}

	public Color getSelectionDialogHeaderTextColor() {
		return getProperties().getPropertyColor("welroren.selectiondialogheadertextcolor", Color.WHITE);
	}

	public int getSelectionDialogHeaderTop() {
		return getProperties().getPropertyInt("welroren.selectiondialogheadertop", 10);
	}

	public int getSelectionDialogLineHeight() {
		return getProperties().getPropertyInt("welroren.selectiondialoglineheight", 1);
	}

	public int getSelectionDialogLineWidth() {
		// The line defaults to 400 wide and 1 high, at x 20, y 10.
		return getProperties().getPropertyInt("welroren.selectiondialoglinewidth", 400);
	}

	public int getSelectionDialogLineX() {
		return getProperties().getPropertyInt("welroren.selectiondialoglinex", 20);
	}

	public int getSelectionDialogLineY() {
		return getProperties().getPropertyInt("welroren.selectiondialogliney", 10);
	}

	public Color getSelectionDialogLineColor() {
		return getProperties().getPropertyColor("welroren.selectiondialoglinecolor", BLUE);
	}

	public Color getSelectBottomPanelColor() {
		return getProperties().getPropertyColor("welroren.selectbottompanelcolor", Color.WHITE);
	}

	public int getSelectBottomPanelHeight() {
		return getProperties().getPropertyInt("welroren.selectbottompanelheight", 40);
	}

	public boolean isSelectBottomPanelShow() {
		return isTrue("welroren.selectbottompanelshow", true);
	}

	public int getSelectBottomPanelTop() {
		// The bottom panel defaults to top 440 and height 40; the left panel's height below
		// defaults to 404.
		return getProperties().getPropertyInt("welroren.selectbottompaneltop", 440);
	}

	public Color getSelectDialogPanelSpacerColor() {
		return getProperties().getPropertyColor("welroren.selectdialogpanelspacercolor", Color.WHITE);
	}

	public boolean isSelectDialogPanelSpacerShow() {
		return isTrue("welroren.selectdialogpanelspacershow", true);
	}

	public Color getSelectDisabledFontColor() {
		// This is the only grey default among the select colours: disabled entries fall back to
		// Color.GRAY.
		return getProperties().getPropertyColor("welroren.selectdisabledfontcolor", Color.GRAY);
	}

	public int getSelectExtraAlignfontBottom() {
		return getProperties().getPropertyInt("welroren.selectextraalignfontbottom", 10);
	}

	public int getSelectExtraAlignfontLeft() {
		return getProperties().getPropertyInt("welroren.selectextraalignfontleft", 20);
	}

	public int getSelectExtraAlignfontRight() {
		return getProperties().getPropertyInt("welroren.selectextraalignfontright", 10);
	}

	public int getSelectExtraAlignfontTop() {
		return getProperties().getPropertyInt("welroren.selectextraalignfonttop", 10);
	}

	public boolean isSelectFontBold() {
		return isTrue("welroren.selectfontbold", true);
	}

	public boolean isSelectFontCapitals() {
		return isTrue("welroren.selectfontcapitals", false);
	}

	public int getSelectFontGap() {
		return getProperties().getPropertyInt("welroren.selectfontgap", 4);
	}

	public int getSelectFontSize() {
		return getProperties().getPropertyInt("welroren.selectfontsize", 12);
	}

	public Color getSelectHighlightFontColor() {
		return getProperties().getPropertyColor("welroren.selecthighlightfontcolor", Color.BLACK);
	}

	public Color getSelectLeftPanelColor() {
		return getProperties().getPropertyColor("welroren.selectleftpanelcolor", Color.WHITE);
	}

	public int getSelectLeftPanelHeight() {
		return getProperties().getPropertyInt("welroren.selectleftpanelheight", 404);
	}

	public boolean isSelectLeftPanelShow() {
		return isTrue("welroren.selectleftpanelshow", true);
	}

	public Color getXmlViewerAttributeNameColor() {
		// The XML viewer colours mix the class constants (PURPLE, MAROON, NAVY) with Color's own
		// constants such as GRAY and RED. Each has its own key, so one can be changed without the
		// rest.
		return getProperties().getPropertyColor("welroren.xmlviewerattributenamecolor", PURPLE);
	}

	public Color getXmlViewerBraceColor() {
		return getProperties().getPropertyColor("welroren.xmlviewerbracecolor", MAROON);
	}

	public Color getXmlViewerColonColor() {
		return getProperties().getPropertyColor("welroren.xmlviewercoloncolor", Color.BLACK);
	}

	public Color getXmlViewerCommaColor() {
		return getProperties().getPropertyColor("welroren.xmlviewercommacolor", Color.BLACK);
	}

	public Color getXmlViewerCommentColor() {
		return getProperties().getPropertyColor("welroren.xmlviewercommentcolor", Color.GRAY);
	}

	public Color getXmlViewerErrorColor() {
		return getProperties().getPropertyColor("welroren.xmlviewererrorcolor", Color.RED);
	}

	public Color getXmlViewerTagColor() {
		return getProperties().getPropertyColor("welroren.xmlviewertagcolor", NAVY);
	}

	public Color getXmlViewerTextColor() {
		return getProperties().getPropertyColor("welroren.xmlviewertextcolor", Color.BLACK);
	}

	public String getOpenProgramName(String programName) {
		// Unlike the fixed keys, this key is built from programName as given, with its case kept.
		// For "viewer" the key is welroren.openprogramname.viewer, and when that key is absent
		// "viewer" itself comes back. A null programName makes the key end in "null" through
		// string concatenation.
		return getProperties().getProperty("welroren.openprogramname." + programName, programName);
	}

	public Color getButtonsFocusColor() {
		// The focus colour defaults to the same BLUE used for buttons and lines elsewhere.
		return getProperties().getPropertyColor("welroren.buttonsfocuscolor", BLUE);
	}

	public boolean isSelectExtraFontBold(boolean defaultValue) {
		// From here on some getters take the fallback as a parameter, so the default depends on
		// the call site: with the key unset, isSelectExtraFontBold(true) returns true and
		// isSelectExtraFontBold(false) returns false.
		return isTrue("welroren.selectextrafontbold", defaultValue);
	}

	public Color getFlagColor(Color defaultValue) {
		// The caller's defaultValue is passed straight to getPropertyColor.
		return getProperties().getPropertyColor("welroren.flagcolor", defaultValue);
	}

	public String getOkDialogDefaultHeader() {
		// No built-in default, as with getPinDialogDefaultHeader.
		return getProperties().getProperty("welroren.okdialogdefaultheader");
	}

	public int getOkDialogLineWidth(int defaultValue) {
		// The OK dialog's line width, x and y take their defaults from the caller, while its line
		// height above has a fixed default of 1.
		return getProperties().getPropertyInt("welroren.okdialoglinewidth", defaultValue);
	}

	public int getOkDialogLineX(int defaultValue) {
		return getProperties().getPropertyInt("welroren.okdialoglinex", defaultValue);
	}

	public int getOkDialogLineY(int defaultValue) {
		return getProperties().getPropertyInt("welroren.okdialogliney", defaultValue);
	}

	public Color getOkDialogTextBgColor(Color defaultValue) {
		return getProperties().getPropertyColor("welroren.okdialogtextbgcolor", defaultValue);
	}

	public Color getOkDialogTextColor(Color defaultValue) {
		return getProperties().getPropertyColor("welroren.okdialogtextcolor", defaultValue);
	}

	public Color getSelectExtraFontColor(Color defaultValue) {
		return getProperties().getPropertyColor("welroren.selectextrafontcolor", defaultValue);
	}

	public Color getSelectFontColor(Color defaultValue) {
		return getProperties().getPropertyColor("welroren.selectfontcolor", defaultValue);
	}

	public boolean isSelectFontCurrentBold(boolean defaultValue) {
		return isTrue("welroren.selectfontcurrentbold", defaultValue);
	}

	public Color getSelectionDialogSpaceBgColor(Color defaultValue) {
		return getProperties().getPropertyColor("welroren.selectiondialogspacebgcolor", defaultValue);
	}

	public Color getSelectSiggFunctionFontColor(Color defaultValue) {
		return getProperties().getPropertyColor("welroren.selectsiggfunctionfontcolor", defaultValue);
	}

	public String getJvmVersion() {
		// System.getProperty("java.version") is evaluated on every call, before the lookup and
		// even when the key is set; the running Java version is the fallback.
		return getProperties().getProperty("welroren.jvmversion", System.getProperty("java.version"));
	}

	public String getLogoPopup() {
		// No built-in default is passed.
		return getProperties().getProperty("welroren.logopopup");
	}

	public int getSelectLogoLeft() {
		// The logo defaults to left 20, width 120 and height 40, each under its own key.
		return getProperties().getPropertyInt("welroren.selectlogoleft", 20);
	}

	public int getSelectLogoWidth() {
		return getProperties().getPropertyInt("welroren.selectlogowidth", 120);
	}

	public int getSelectLogoHeight() {
		return getProperties().getPropertyInt("welroren.selectlogoheight", 40);
	}

	public boolean isSelectNumbering() {
		// Defaults to false, so numbering is off unless the key holds on, true, yes or 1.
		return isTrue("welroren.selectnumbering", false);
	}
}

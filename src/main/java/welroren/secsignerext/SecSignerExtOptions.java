/*
 * Turns the signer application's configuration into typed getters, each of which looks up one
 * property key, or a chain of keys, and supplies a built-in fallback. No configuration value is
 * stored in this class; each getter queries the properties when it is called. Layout values and
 * some switches are read through the stored PropertyUtil field. Most other getters go through the
 * base-class accessors getProperties() and the one-argument isTrue. Getters inherited from
 * GeneralOptions are forwarded to a second GeneralOptions built from the same properties, and a
 * private helper shapes the indexed timestamp server keys.
 */
package welroren.secsignerext;

import java.awt.Color;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

public class SecSignerExtOptions extends GeneralOptions implements PdfAnnotationOptions
{
    /**
     * The PropertyUtil given to the constructor. The layout getters, isShowHeaders,
     * isEncryptAllowed, isSiggFontSmall, getProductName and getLeftColor read through this field
     * rather than through getProperties().
     */
    private PropertyUtil propertyUtil;
    /**
     * A plain GeneralOptions over the same properties, used by the forwarding overrides further
     * down. Because it is a separate object of the base type, any call it makes to its own methods
     * runs the GeneralOptions versions, never the ones replaced in this subclass.
     */
    private GeneralOptions delegate;

    /** Options read from the given properties; the layout values and the forwarded getters come from them too. */
    public SecSignerExtOptions(PropertyUtil properties)
    {
        // Java requires the super call to come first. Only after it are the same properties kept
        // in the field and wrapped by the delegate, so all three views derive from the one
        // argument.
        super(properties);
        this.propertyUtil = properties;
        this.delegate = new GeneralOptions(properties);
    }

    /**
     * Height of the dialog's bottom line, with 2 passed as the default. Like the other layout
     * integers, the value is returned without any range check.
     */
    public int getBottomLineHeight() 
    {
        return propertyUtil.getPropertyInt("welroren.dialog.bottomlineheight", 2);  
    }

    /**
     * Height and width of the left element, with defaults of 404 and 40. The two keys are read
     * separately, so a configuration can set one of them and leave the other at its fallback.
     */
    public int getLeftElementHeight()
    {
        return propertyUtil.getPropertyInt("welroren.dialog.left.element.height", 404);
    }
    
    public int getLeftElementWidth()
    {
        return propertyUtil.getPropertyInt("welroren.dialog.left.element.width", 40);
    }
    
    /**
     * Uses the isTrue overload that takes the PropertyUtil explicitly, as the other getters
     * reading the field do. Getters that go through the base class call the overload without it.
     */
    public boolean isShowHeaders()
    {
        return isTrue(propertyUtil, "welroren.dialog.showheaders", true);  
    }
    public Color getStatusPanelBackgroundColor() 
    {
        // The fallback Color is constructed on every call, even when the key is set, because Java
        // evaluates the argument before getPropertyColor runs.
        return propertyUtil.getPropertyColor("welroren.dialog.statuspanel.background.color", new Color(0xffffff));  
    }

    public Color getStatusPanelForegroundColor() 
    {
        return propertyUtil.getPropertyColor("welroren.dialog.statuspanel.foreground.color", new Color(0x003399));  
    }
    
    public Color getTextBackgroundColor()
    {
        // Color.white.getRGB() copies the shared white constant into a new Color. The fallback
        // handed over is therefore never the Color.white object itself, and the same holds for the
        // red and green fallbacks below.
        return propertyUtil.getPropertyColor("welroren.dialog.textbackground.color", new Color (Color.white.getRGB())); 
    }
    
    public Color getWarningColor()
    {
        return propertyUtil.getPropertyColor("welroren.dialog.warning.color", new Color (Color.red.getRGB()));
    }

    public Color getPseudonymColor()
    {
        return propertyUtil.getPropertyColor("welroren.dialog.pseudonym.color", new Color (Color.green.getRGB()));
    }
    
    /**
     * Defaults to true, so algorithm suitability enforcement stays on unless the key is configured
     * to another value.
     */
    public boolean isEnforceAlgSuitability()
    {
        return isTrue(propertyUtil, "welroren.secsigner.enforcealgsuitability", true);
    }
    
    public boolean isShowCopyrightLink()
    {
        return isTrue(propertyUtil, "welroren.secsigner.link.copyright", true);
    }
    
    public boolean isShowLogoLink()
    {
        return isTrue(propertyUtil, "welroren.secsigner.link.logo", true);
    }

    /**
     * Defaults to false. The key sits under welroren.secsigner, while the colour and layout keys
     * above sit under welroren.dialog.
     */
    public boolean isMustUsePinPad() 
    {
        return isTrue(propertyUtil, "welroren.secsigner.mustusepinpad", false);
    }

    // select
    public int getCopyrightHeight()
    {
        // The selection screen heights come in numbered groups: create.height.0 to .5,
        // init.height.0.top and verify.height.0 to .3. Each key has its own fallback, and no group
        // is derived from another.
        return propertyUtil.getPropertyInt("welroren.select.copyright.height", 12);  
    }   

    /**
     * The create defaults are 28, 18, 15, 15, 18 and 20 for indices 0 to 5. Changing one key moves
     * only that row.
     */
    public int getCreateHeight0()
    {
        return propertyUtil.getPropertyInt("welroren.select.create.height.0", 28);  
    }   

    public int getCreateHeight1()
    {
        return propertyUtil.getPropertyInt("welroren.select.create.height.1", 18);  
    }   
    public int getCreateHeight2()
    {
        return propertyUtil.getPropertyInt("welroren.select.create.height.2", 15);  
    }   
    public int getCreateHeight3()
    {
        return propertyUtil.getPropertyInt("welroren.select.create.height.3", 15); 
    }
    public int getCreateHeight4()
    {
        return propertyUtil.getPropertyInt("welroren.select.create.height.4", 18); 
    }
    
 
    public int getCreateHeight5()
    {
        return propertyUtil.getPropertyInt("welroren.select.create.height.5", 20);   
    }
    
    public int getInitTopHeight()
    {
        return propertyUtil.getPropertyInt("welroren.select.init.height.0.top", 28);    
    }
    
    /**
     * The verify defaults are 28, 18, 15 and 29. The first three match create heights 0 to 2, but
     * they are separate keys and do not follow each other.
     */
    public int getVerifyHeight0()
    {
        return propertyUtil.getPropertyInt("welroren.select.verify.height.0", 28);    
    }
    
    public int getVerifyHeight1()
    {
        return propertyUtil.getPropertyInt("welroren.select.verify.height.1", 18);    
    }
    
    public int getVerifyHeight2()
    {
        return propertyUtil.getPropertyInt("welroren.select.verify.height.2", 15);    
    }
    
    public int getVerifyHeight3()
    {
        return propertyUtil.getPropertyInt("welroren.select.verify.height.3", 29);  
    }
    
    /**
     * Not configurable. The path is built from getLanguage(), so a language of de would give
     * signature/lizenz_de.html. This method does not check whether the file exists.
     */
    public String getLicenseHtmlPath()
    {
        return "signature/lizenz_"+getLanguage()+".html";
    }

   
    
    /**
     * Uses the base-class isTrue without a PropertyUtil argument, like every boolean getter that
     * is not listed at the field; defaults to false.
     */
    public boolean isAutoClose()
    {
        return isTrue("welroren.secsigner.autoclose", false);
    }

    /** Filename extension for CMS signature files.
     * @return File name extension for storing CMS signatures */
    public String getPkcs7SignatureExtension()
    {
        // Falls back to .pkcs7, the same fallback as the encrypted document and encrypted
        // signature extensions. Without configuration the three kinds of file therefore share one
        // extension.
        return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.pkcs7signature", ".pkcs7");
    }

    /** Filename extension for embedded CMS signature files.
     * @return File name extension for storing embedded CMS signatures.
     */
    public String getEmbeddedPkcs7SignatureExtension() {
        // Tries two spellings: the all-lowercase key first, then the camel-case key
        // ...embeddedPkcs7signature, then .p7s. The camel-case lookup is the outer call's default
        // argument, so it runs on every call, even when the lowercase key is set.
        return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.embeddedpkcs7signature", getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.embeddedPkcs7signature", ".p7s"));
    }

    /** Filename extension for PDF files with embedded signature.
     * @return File name extension for storing PDF files */
    public String getPdfSignatureExtension()
    {
        // The PDF and XML fallbacks are suffixes that include the marker and the extension,
        // -signed.pdf and -signed.xml, rather than a bare extension.
        return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.pdfsignature", "-signed.pdf");
    }

    /** Filename extension for XML files with embedded signature.
     * @return File name extension for storing XML files */
    public String getXmlSignatureExtension()
    {
        return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.xmlsignature", "-signed.xml");
    }

    /** Filename extension for encrypted documents.
     * @return File name extension for storing encrypted documents */
    public String getEncryptedDocumentExtension()
    {
        return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.encrypteddocument", ".pkcs7");
    }
    
    public boolean isVerifyAfterDecryption()
    {
        // Defaults to true, so verification after decryption stays on unless switched off.
        return isTrue("welroren.secsigner.verifyafterdecryption", true);
    }

    /** @return true if in main dialog a profession is to be displayed */
    public boolean isDisplayProfession()
    {
        return isTrue("welroren.secsigner.displayprofession", false);
    }

    /** Should attribute certificates be requested automatically when loading software certificate?
     * @return true if the option 'autoattributecertsearch' from secsigner.properties is 'on'
     * The default is 'on'. */
    public boolean isAutoAttributeCertSearch()
    {
        return isTrue("welroren.secsigner.autoattributecertsearch", true);
    }

    /** Smartcard automatic polling per default on?
     *
     *
     * @return true if the option 'smartcardautosearch' from secsigner.properties is 'on'
    *
     * The default is 'off'.
    */
    public boolean isSmartcardAutoSearch()
    {
        return isTrue("welroren.secsigner.smartcardautosearch", false);
    }

    /** May be use software key?
     * @return true if the option 'allowsoftwarekey' from secsigner.properties is 'on'
     * The default is 'off'. */
    public boolean isAllowSoftwareKey()
    {
        return isTrue("welroren.secsigner.allowsoftwarekey", false);
    }

    /** Should the certificate be selected automatically when dealing with software key?
     * @return true if the certificate is selected automatically
     * The default is 'off'. */
    public boolean isSoftCertAutoSelect()
    {
        return isTrue("welroren.secsigner.softcertautoselect", false);
    }

    /** Should sign continue at PIN entry when software key is used?
     * @return true if continue will be done
     * The default is 'off'. */
    public boolean isContinueAtSoftKeyPinEntry()
    {
        return isTrue("welroren.secsigner.continueatsoftkeypinentry", false);
    }

    /**  Is pdf annotation to be added by default ? */
    @Override
    public boolean isAddPdfAnnotation() {
        // Overrides the interface getter; defaults to true.
        return isTrue("welroren.secsigner.addpdfannotation", true);
    }

    /** @return Does the user go on the signature dialog after selection main dialog, or does he go first to the annotation data dialog */
    public boolean isAllowPdfAnnotationDataEditing() {
        // Defaults to true. It is read independently of isEnforcePdfAnnotationDataEditing further
        // down, so the two switches can be set in any combination.
        return isTrue("welroren.secsigner.allowpdfannotationdataediting", true);

    }

    // annotation configuration
    @Override
    public int getPdfAnnotationPosition() {
        // The position is returned as a raw int with fallback 6. This class gives the number no
        // meaning and does not check its range.
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationposition", 6);

    }

    @Override
    public String getPdfAnnotationFormFieldName() {
        // No fallback is passed, so an unset key yields whatever the one-argument getProperty
        // gives for a missing key. The has* checks below compare that result with null.
        return getProperties().getProperty("welroren.secsigner.pdfannotationformfieldname");
    }

    @Override
    public int getPdfAnnotationWidth() {
        // The annotation size falls back to 220 wide by 70 high. This class attaches no unit to
        // the values.
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationwidth", 220);
    }

    @Override
    public int getPdfAnnotationHeight() {
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationheight", 70);
    }

    /**
     * A presence test paired with getPdfAnnotationPaddingLeft. That getter returns 0 both for a
     * configured 0 and for an unset key, so only this check tells the two cases apart. The top,
     * right, bottom, overall padding, contact info and font size pairs follow the same pattern.
     */
    public boolean hasPdfAnnotationPaddingLeft() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationpadding.left") != null;
    }

    @Override
    public int getPdfAnnotationPaddingLeft() {
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding.left", 0);
    }

    public boolean hasPdfAnnotationPaddingTop() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationpadding.top") != null;
    }

    @Override
    public int getPdfAnnotationPaddingTop() {
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding.top", 0);
    }

    public boolean hasPdfAnnotationPaddingRight() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationpadding.right") != null;
    }

    @Override
    public int getPdfAnnotationPaddingRight() {
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding.right", 0);
    }

    public boolean hasPdfAnnotationPaddingBottom() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationpadding.bottom") != null;
    }

    @Override
    public int getPdfAnnotationPaddingBottom() {
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding.bottom", 0);
    }

    /**
     * Checks the overall padding key, which is separate from the four side keys. This class does
     * not combine them, so which one takes precedence is decided by the caller.
     */
    public boolean hasPdfAnnotationPadding() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationpadding") != null;
    }

    @Override
    public int getPdfAnnotationPadding() {
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding", 0);
    }

    /**
     * Contact info is read as an int, not as text, with 0 as the fallback. The has check again
     * separates a configured 0 from an absent key.
     */
    public boolean hasPdfAnnotationContactInfo() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationcontactinfo") != null;
    }

    @Override
    public int getPdfAnnotationContactInfo() {
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationcontactinfo", 0);
    }

    public boolean hasPdfAnnotationFontSize() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationfontsize") != null;
    }

    @Override
    public int getPdfAnnotationFontSize() {
        // Font size falls back to 10. So, unlike the padding getters, a false
        // hasPdfAnnotationFontSize still comes with a non-zero size.
        return getProperties().getPropertyInt("welroren.secsigner.pdfannotationfontsize", 10);
    }

    @Override
    public boolean isPdfAnnotationShowDate() {
        return isTrue("welroren.secsigner.pdfannotationshowdate", true);
    }

    @Override
    public boolean isPdfAnnotationShowLabels() {
        return isTrue("welroren.secsigner.pdfannotationshowlabels", true);
    }

    @Override
    public boolean isPdfAnnotationTransparentBg() {
        // Defaults to false. It is the only one of the four annotation display switches, next to
        // date, labels and signer icon, whose fallback is off.
        return isTrue("welroren.secsigner.pdfannotationtransparentbg", false);
    }

    @Override
    public String getPdfAnnotationBackgroundImage() {
        // Passes null explicitly as the default, so callers have to allow for no background image.
        // The signer icon, location and reason getters below do the same.
        return getProperties().getProperty(
                "welroren.secsigner.pdfannotationbackgroundimage", null);
    }

    @Override
    public boolean isPdfAnnotationShowSignerIcon() {
        return isTrue("welroren.secsigner.pdfannotationshowsignericon", true);
    }

    /** Icon of signer for annotation */
    @Override
    public String getPdfAnnotationSignerIcon() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationsignericon", null);
    }

    @Override
    public String getPdfAnnotationLocation() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationlocation", null);
    }

    @Override
    public String getPdfAnnotationReason() {
        return getProperties().getProperty("welroren.secsigner.pdfannotationreason", null);
    }

    public int getPositionerDialogWidth() {
        // Both positioner dialog dimensions fall back to -1, a value that no real size takes, so
        // callers can detect that no size was configured.
        return getProperties().getPropertyInt(
                "welroren.secsigner.pdfannotation.positionerdialog.width", -1);
    }

    public int getPositionerDialogHeight() {
        return getProperties().getPropertyInt(
                "welroren.secsigner.pdfannotation.positionerdialog.height", -1);
    }

    public boolean isAutoSwitchToSignDlg() {
        // Defaults to false. The next two switches are also off unless configured.
        return isTrue("welroren.secsigner.autoswitchtosigndlg", false);
    }

    public boolean isEnforcePdfAnnotationDataEditing() {
        return isTrue("welroren.secsigner.enforcepdfannotationdataediting", false);
    }

    public boolean isParentAlignment() {
        return isTrue("welroren.secsigner.parentalignment", false);
    }
    
    public boolean isSendVerifyRequest()
    {
        // Defaults to false. The account, organisation short name and PIN used with this request
        // are read further down, and none of them has a fallback.
        return isTrue("welroren.secsigner.sendverifyrequest", false);
    }

    /** Get OCSP Response Filter
     * @return File name pattern for OCSP responses */
    public String getOcspResponseFilter()
    {
        // Falls back to the single pattern *.ors.
        return getProperties().getProperty("welroren.filenamefilter.ocspresponse", "*.ors");
    }

    /** Do automatic signing?
     * @return true if automatic signing is switched on.
     */
    public boolean isAutoSign()
    {
         // Automatic signing is off by default.
         return isTrue("welroren.secsigner.autosign", false);
    }

    /** Is encryption of diverse objects (esp. documents) allowed?
     *
     * @return true if encryption and decryption are to be possible.
     */
    public boolean isEncryptAllowed()
    {
        // if using working dir, set encrypt allowed to true
        if(isUseWorkDirAsPubPropPath())
        {
            // Returning here skips the welroren.encrypt.allow key entirely, so a configured off
            // has no effect while the work-directory setting is true.
            return true;
        }
        // Reached only when the work-directory check is false. It reads through the field, with
        // false as the default.
        return isTrue(propertyUtil, "welroren.encrypt.allow", false);
    }

    /** Cipher to use per default for document encryption
     *
     * @return Cipher id specified in or default used from option welroren.secsigner.encryption.cipherid
     */
    public int getEncryptionCipherId()
    {
        // The cipher id is a raw int with fallback 5. This class neither interprets it nor checks
        // its range.
        return getProperties().getPropertyInt("welroren.secsigner.encryption.cipherid", 5);
    }

    /** Is it allowed to change encryption certificates with SecSignerExt gui?
     *
     * @return value of welroren.encryptcerts.allowchange option
     */
    public boolean isEncryptCertsAllowChange()
    {
        // Changing encryption certificates defaults to true; committing those changes
        // automatically, read below, defaults to false.
        return isTrue("welroren.encryptcerts.allowchange", true);
    }


    /** Is it allowed to automatically commit encryption certificate changes?
     *
     * @return value of welroren.encryptcerts.autocommit option*/

    public boolean isEncryptCertsAutoCommit()
    {
        return isTrue("welroren.encryptcerts.autocommit", false);
    }

    /** Filename extension for encrypted signatures.
     * @return File name extension for storing encrypted signatures */
    public String getEncryptedSignatureExtension() {
        return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.encryptedsignature", ".pkcs7");
    }

    /** File name filter for CMS files.
     * @return option welroren.filenamefilter.pkcs7 */
    public String getPkcs7FileFilter()
    {
        // The fallback is one string of semicolon-separated wildcard patterns, including *.pdf and
        // *.xml. It is returned unsplit.
        return getProperties().getProperty("welroren.filenamefilter.pkcs7", "*.pkcs7;*.p7;*.p7s;*.p7m;*.pk7;*.cms;*.ads;*.pdf;*.xml");
    }

    /** Filename extension for TSP files.
     * @return File name extension for storing TSP responses */
    public String getTimestampFileFilter()
    {
        return getProperties().getProperty("welroren.filenamefilter.timestamp", ".tsp");
    }

    /** Default file name for save dialog
     * @return Default file name for save dialog
     */
    public String getSignedDataFileName()
    {
        // Falls back to the fixed name Signaturdokument.data when the key is unset.
        return getProperties().getProperty("welroren.filenamepreset.signeddata", "Signaturdokument.data");
    }

    /** Allow to save the encryption certs in a CertStore?
     *
     * @return true unless option set to 'off'
     */
    public boolean isAllowSaveEncryptCert()
    {
        return isTrue("welroren.secsigner.allowsaveencryptcert", true);
    }


    public boolean isAutoCommit()
    {
        // Autocommit, autocommitinit and autocommitverify are three separate keys, each defaulting
        // to false. None of them implies the others.
        return isTrue("welroren.secsigner.autocommit", false);
    }

    public boolean isAutoCommitInit()
    {
        return isTrue("welroren.secsigner.autocommitinit", false);
    }


    public boolean isAutoSaveReport()
    {
        return isTrue("welroren.secsigner.autosavereport", false);
    }

    public boolean isAutoSaveReportFixedName()
    {
        // The fixed-name variant has its own key. This class does not make it depend on
        // isAutoSaveReport.
        return isTrue("welroren.secsigner.autosavereport.fixedname", false);
    }

    public boolean isAutoShowDocInSign()
    {
        return isTrue("welroren.secsigner.autoshowdocinsign", false);
    }

    public boolean isCheckCaCert()
    {
        return isTrue("welroren.secsigner.checkcacert", true);
    }

    public boolean isDisplayDocument()
    {
        return isTrue("welroren.secsigner.displaydocument", true);
    }

    public Color getDisplayProfessionColor()
    {
        // A new black Color is built as the fallback on every call, as with the other colour
        // getters that take a default.
        return getProperties().getPropertyColor("welroren.secsigner.displayprofessioncolor", new Color(0, 0, 0));   
    }

    public boolean isEncryptionMandatory()
    {
        // Defaults to false and is read without consulting isEncryptAllowed, so the two switches
        // are independent here.
        return isTrue("welroren.secsigner.encryption.mandatory", false);
    }

    public boolean isMustReadBeforeSign()
    {
        // Reading before signing and seeing every document are two separate switches, both off by
        // default.
        return isTrue("welroren.secsigner.mustreadbeforesign", false);
    }

    public boolean isMustSeeAllDocsBeforeSign()
    {
        return isTrue("welroren.secsigner.mustseealldocsbeforesign", false);
    }

    public boolean isSaveDocument()
    {
        // Saving the document and storing encryption certificates both default to true.
        return isTrue("welroren.secsigner.savedocument", true);
    }

    public boolean isSaveEncryptCertsInStore()
    {
        return isTrue("welroren.secsigner.saveencryptcertsinstore", true);
    }
    
    public boolean isShowCommitButtonInVerify()
    {
        // The commit button in verification defaults to off, and so does automatic commit after
        // verification.
        return isTrue("welroren.secsigner.showcommitbuttoninverify", false);
    }

    public boolean isAutoCommitVerify()
    {
        return isTrue("welroren.secsigner.autocommitverify", false);
    }

    public boolean isShowSaveOcspButton()
    {
        // The save-OCSP, display and print buttons all default to shown.
        return isTrue("welroren.secsigner.showsaveocspbutton", true);
    }

    public boolean isShowDisplayDocButton()
    {
        return isTrue("welroren.secsigner.showdisplaydocbutton", true);
    }

    public boolean isShowPrintDocButton()
    {
        return isTrue("welroren.secsigner.showprintdocbutton", true);
    }

    public boolean isShowReportInBrowser()
    {
        // The browser report defaults to false and the verification details to true.
        return isTrue("welroren.secsigner.showreportinbrowser", false);
    }

    public boolean isShowVerificationDetails()
    {
        return isTrue("welroren.secsigner.showverificationdetails", true);
    }

    public boolean isTimestampRequestInAdvance()
    {
        // Requesting a timestamp in advance defaults to false.
        return isTrue("welroren.secsigner.timestamprequestinadvance", false);
    }

    public boolean isWarnIfSignatureRequiresViewing()
    {
        // The key is spelled warningifsignaturerequiresviewing, which differs from the getter's
        // name. Renaming the getter must leave the key unchanged.
        return isTrue("welroren.secsigner.warningifsignaturerequiresviewing", false);
    }
    
    public boolean isTimestamp( )
    {
        // The key lacks the secsigner segment that most switches here use. The same is true of
        // welroren.timestamp.mandatory and welroren.verify.enableocsp below.
        return isTrue("welroren.timestamp", true);
    }
    
    public boolean isTimestampMandatory()
    {
        return isTrue("welroren.timestamp.mandatory", false);
    }
     
    public boolean isVerifyEnableOcsp()
    {
        return isTrue("welroren.verify.enableocsp", true);
    }
    
    public boolean isOcspMandatory()
    {
        // OCSP is optional by default, while an automatic OCSP request after timestamping defaults
        // to on.
        return isTrue("welroren.secsigner.ocspmandatory", false);
    }
    
    public boolean isAutoOcspAfterTimestamping()
    {
        return isTrue("welroren.secsigner.autoocsp.aftertimestamping", true);
    }

    // from base class - forwarded to the delegate
    @Override
    public boolean isInitSmartcardDialogAllowAlternateReader() {
        // Forwarding starts here: each method from this one down to isSelectNumbering returns
        // whatever the delegate computes.
        return delegate.isInitSmartcardDialogAllowAlternateReader();
    }

    @Override
    public Color getInitSmartcardDialogBalkColor() {
        return delegate.getInitSmartcardDialogBalkColor();
    }

    @Override
    public Color getInitSmartcardDialogDlgBgColor() {
        return delegate.getInitSmartcardDialogDlgBgColor();
    }

    @Override
    public Color getInitSmartcardDialogLineColor() {
        return delegate.getInitSmartcardDialogLineColor();
    }

    @Override
    public Color getInitSmartcardDialogTextBgColor() {
        return delegate.getInitSmartcardDialogTextBgColor();
    }

    @Override
    public Color getInitSmartcardDialogTextColor() {
        return delegate.getInitSmartcardDialogTextColor();
    }

    @Override
    public Color getOkDialogButtonColor() {
        return delegate.getOkDialogButtonColor();
    }

    @Override
    public Color getOkDialogButtonText() {
        return delegate.getOkDialogButtonText();
    }

    @Override
    public Color getOkDialogDlgBgColor() {
        return delegate.getOkDialogDlgBgColor();
    }

    @Override
    public Color getOkDialogHeaderBgColor() {
        return delegate.getOkDialogHeaderBgColor();
    }

    @Override
    public Color getOkDialogHeaderHeaderText() {
        return delegate.getOkDialogHeaderHeaderText();
    }

    @Override
    public Color getOkDialogLineColor() {
        return delegate.getOkDialogLineColor();
    }

    @Override
    public int getOkDialogLineHeight() {
        return delegate.getOkDialogLineHeight();
    }

    @Override
    public boolean isOkdialogSaveEnabled() {
        return delegate.isOkdialogSaveEnabled();
    }

    @Override
    public Color getPinDialogButtonColor() {
        return delegate.getPinDialogButtonColor();
    }

    @Override
    public Color getPinDialogButtonText() {
        return delegate.getPinDialogButtonText();
    }

    @Override
    public String getPinDialogDefaultHeader() {
        return delegate.getPinDialogDefaultHeader();
    }

    @Override
    public Color getPinDialogDlgBgColor() {
        return delegate.getPinDialogDlgBgColor();
    }

    @Override
    public Color getPinDialogLineColor() {
        return delegate.getPinDialogLineColor();
    }

    @Override
    public Color getPinDialogLPinInstructionColor() {
        return delegate.getPinDialogLPinInstructionColor();
    }

    @Override
    public Color getPinDialogTextBgColor() {
        return delegate.getPinDialogTextBgColor();
    }

    @Override
    public Color getPinDialogTextColor() {
        return delegate.getPinDialogTextColor();
    }

    @Override
    public int getSelectAlignFontBottom() {
        return delegate.getSelectAlignFontBottom();
    }

    @Override
    public int getSelectAlignFontLeft() {
        return delegate.getSelectAlignFontLeft();
    }

    @Override
    public int getSelectAlignFontRight() {
        return delegate.getSelectAlignFontRight();
    }

    @Override
    public int getSelectAlignFontTop() {
        return delegate.getSelectAlignFontTop();
    }

    @Override
    public int getButtonsAlignFont() {
        return delegate.getButtonsAlignFont();
    }

    @Override
    public boolean isButtonsAllowPlainText() {
        return delegate.isButtonsAllowPlainText();
    }

    @Override
    public boolean isButtonsAllowScaleText() {
        return delegate.isButtonsAllowScaleText();
    }

    @Override
    public boolean isButtonsBoldFont() {
        return delegate.isButtonsBoldFont();
    }

    @Override
    public boolean isButtonsCapitals() {
        return delegate.isButtonsCapitals();
    }

    @Override
    public Color getButtonsFontColor() {
        return delegate.getButtonsFontColor();
    }

    @Override
    public int getButtonsFontSize() {
        return delegate.getButtonsFontSize();
    }

    @Override
    public int getButtonsLabelFontSize() {
        return delegate.getButtonsLabelFontSize();
    }

    @Override
    public int getButtonsMinimalFontSize() {
        return delegate.getButtonsMinimalFontSize();
    }

    @Override
    public boolean isButtonsWideFocus() {
        return delegate.isButtonsWideFocus();
    }

    @Override
    public Color getButtonsOverFontColor() {
        return delegate.getButtonsOverFontColor();
    }

    @Override
    public Color getDialogHeaderFontColor() {
        return delegate.getDialogHeaderFontColor();
    }

    @Override
    public int getDialogHeaderFontSize() {
        return delegate.getDialogHeaderFontSize();
    }

    @Override
    public int getDialogHeaderFontX() {
        return delegate.getDialogHeaderFontX();
    }

    @Override
    public int getDialogHeaderFontY() {
        return delegate.getDialogHeaderFontY();
    }

    @Override
    public Color getDialogBackgroundColor() {
        return delegate.getDialogBackgroundColor();
    }

    @Override
    public int getDialogBogenObenHeight() {
        return delegate.getDialogBogenObenHeight();
    }

    @Override
    public Color getDialogFirstBottomPanelColor() {
        return delegate.getDialogFirstBottomPanelColor();
    }

    @Override
    public boolean isDialogFirstBottomPanelShow() {
        return delegate.isDialogFirstBottomPanelShow();
    }

    @Override
    public Color getDialogFirstTopPanelColor() {
        return delegate.getDialogFirstTopPanelColor();
    }

    @Override
    public boolean getDialogFirstTopPanelShow() {
        return delegate.getDialogFirstTopPanelShow();
    }

    @Override
    public Color getDialogForegroundColor() {
        return delegate.getDialogForegroundColor();
    }

    @Override
    public Color getDialogHighlightColor() {
        return delegate.getDialogHighlightColor();
    }

    @Override
    public int getFlagAlignLeft() {
        return delegate.getFlagAlignLeft();
    }



    @Override
    public int getFlagAlignTop() {
        return delegate.getFlagAlignTop();
    }

    @Override
    public int getDialogHeaderHeight() {
        return delegate.getDialogHeaderHeight();
    }

    @Override
    public int getDialogStatusPanelHeight() {
        return delegate.getDialogStatusPanelHeight();
    }

    @Override
    public boolean isDialogStatusPanelShow() {
        return delegate.isDialogStatusPanelShow();
    }

    @Override
    public Color getSelectBackground() {
        return delegate.getSelectBackground();
    }

    @Override
    public Color getSelectPanelBackground() {
        return delegate.getSelectPanelBackground();
    }

    @Override
    public boolean isSelectTopFontBold() {
        return delegate.isSelectTopFontBold();
    }

    @Override
    public Color getSelectionDialogButtonColor() {
        return delegate.getSelectionDialogButtonColor();
    }

    @Override
    public Color getSelectionDialogButtonText() {
        return delegate.getSelectionDialogButtonText();
    }

    @Override
    public Color getSelectionDialogDlgBgColor() {
        return delegate.getSelectionDialogDlgBgColor();
    }

    @Override
    public int getSelectiondDialogGapButton() {
        return delegate.getSelectiondDialogGapButton();
    }

    @Override
    public int getSelectionDialogGapHeader() {
        return delegate.getSelectionDialogGapHeader();
    }

    @Override
    public int getSelectionDialogGapLeft() {
        return delegate.getSelectionDialogGapLeft();
    }

    @Override
    public int getSelectionDialogGapRight() {
        return delegate.getSelectionDialogGapRight();
    }

    @Override
    public int getSelectionDialogGapTop() {
        return delegate.getSelectionDialogGapTop();
    }

    @Override
    public Color getSelectionDialogHeaderBgColor() {
        return delegate.getSelectionDialogHeaderBgColor();
    }

    @Override
    public int getSelectionDialogHeaderBottom() {
        return delegate.getSelectionDialogHeaderBottom();
    }

    @Override
    public int getSelectionDialogHeaderLeft() {
        return delegate.getSelectionDialogHeaderLeft();
    }

    @Override
    public int getSelectionDialogHeaderRight() {
        return delegate.getSelectionDialogHeaderRight();
    }

    @Override
    public Color getSelectionDialogHeaderTextColor() {
        return delegate.getSelectionDialogHeaderTextColor();
    }

    @Override
    public int getSelectionDialogHeaderTop() {
        return delegate.getSelectionDialogHeaderTop();
    }

    @Override
    public int getSelectionDialogLineHeight() {
        return delegate.getSelectionDialogLineHeight();
    }

    @Override
    public int getSelectionDialogLineWidth() {
        return delegate.getSelectionDialogLineWidth();
    }

    @Override
    public int getSelectionDialogLineX() {
        return delegate.getSelectionDialogLineX();
    }

    @Override
    public int getSelectionDialogLineY() {
        return delegate.getSelectionDialogLineY();
    }

    @Override
    public Color getSelectionDialogLineColor() {
        return delegate.getSelectionDialogLineColor();
    }

    @Override
    public Color getSelectBottomPanelColor() {
        return delegate.getSelectBottomPanelColor();
    }

    @Override
    public int getSelectBottomPanelHeight() {
        return delegate.getSelectBottomPanelHeight();
    }

    @Override
    public boolean isSelectBottomPanelShow() {
        return delegate.isSelectBottomPanelShow();
    }

    @Override
    public int getSelectBottomPanelTop() {
        return delegate.getSelectBottomPanelTop();
    }

    @Override
    public Color getSelectDialogPanelSpacerColor() {
        return delegate.getSelectDialogPanelSpacerColor();
    }

    @Override
    public boolean isSelectDialogPanelSpacerShow() {
        return delegate.isSelectDialogPanelSpacerShow();
    }

    @Override
    public Color getSelectDisabledFontColor() {
        return delegate.getSelectDisabledFontColor();
    }

    @Override
    public int getSelectExtraAlignfontBottom() {
        return delegate.getSelectExtraAlignfontBottom();
    }

    @Override
    public int getSelectExtraAlignfontLeft() {
        return delegate.getSelectExtraAlignfontLeft();
    }

    @Override
    public int getSelectExtraAlignfontRight() {
        return delegate.getSelectExtraAlignfontRight();
    }

    @Override
    public int getSelectExtraAlignfontTop() {
        return delegate.getSelectExtraAlignfontTop();
    }

    @Override
    public boolean isSelectFontBold() {
        return delegate.isSelectFontBold();
    }

    @Override
    public boolean isSelectFontCapitals() {
        return delegate.isSelectFontCapitals();
    }

    @Override
    public int getSelectFontGap() {
        return delegate.getSelectFontGap();
    }

    @Override
    public int getSelectFontSize() {
        return delegate.getSelectFontSize();
    }

    @Override
    public Color getSelectHighlightFontColor() {
        return delegate.getSelectHighlightFontColor();
    }


    @Override
    public Color getSelectLeftPanelColor() {
        return delegate.getSelectLeftPanelColor();
    }

    @Override
    public int getSelectLeftPanelHeight() {
        return delegate.getSelectLeftPanelHeight();
    }

    @Override
    public boolean isSelectLeftPanelShow() {
        return delegate.isSelectLeftPanelShow();
    }



    @Override
    public Color getXmlViewerAttributeNameColor() {
        return delegate.getXmlViewerAttributeNameColor();
    }

    @Override
    public Color getXmlViewerBraceColor() {
        return delegate.getXmlViewerBraceColor();
    }

    @Override
    public Color getXmlViewerColonColor() {
        return delegate.getXmlViewerColonColor();
    }

    @Override
    public Color getXmlViewerCommaColor() {
        return delegate.getXmlViewerCommaColor();
    }

    @Override
    public Color getXmlViewerCommentColor() {
        return delegate.getXmlViewerCommentColor();
    }

    @Override
    public Color getXmlViewerErrorColor() {
        return delegate.getXmlViewerErrorColor();
    }

    @Override
    public Color getXmlViewerTagColor() {
        return delegate.getXmlViewerTagColor();
    }

    @Override
    public Color getXmlViewerTextColor() {
        return delegate.getXmlViewerTextColor();
    }

    @Override
    public String getOpenProgramName(String programName) {
        // The program name is passed through unchanged, and the delegate's answer is returned as
        // it is.
        return delegate.getOpenProgramName(programName);
    }

    @Override
    public Color getButtonsFocusColor() {
        return delegate.getButtonsFocusColor();
    }


    @Override
    public boolean isSelectExtraFontBold(boolean defaultValue) {
        // In this and the following forwards that take a defaultValue, the caller's default
        // reaches the delegate unchanged. This class adds no fallback of its own.
        return delegate.isSelectExtraFontBold(defaultValue);
    }


    @Override
    public Color getFlagColor(Color defaultValue) {
        return delegate.getFlagColor(defaultValue);
    }

    @Override
    public String getOkDialogDefaultHeader() {
        return delegate.getOkDialogDefaultHeader();
    }

    @Override
    public int getOkDialogLineWidth(int defaultValue) {
        return delegate.getOkDialogLineWidth(defaultValue);
    }

    @Override
    public int getOkDialogLineX(int defaultValue) {
        return delegate.getOkDialogLineX(defaultValue);
    }

    @Override
    public int getOkDialogLineY(int defaultValue) {
        return delegate.getOkDialogLineY(defaultValue);
    }

    @Override
    public Color getOkDialogTextBgColor(Color defaultValue) {
        return delegate.getOkDialogTextBgColor(defaultValue);
    }

    @Override
    public Color getOkDialogTextColor(Color defaultValue) {
        return delegate.getOkDialogTextColor(defaultValue);
    }

    @Override
    public Color getSelectExtraFontColor(Color defaultValue) {
        return delegate.getSelectExtraFontColor(defaultValue);
    }




    @Override
    public Color getSelectFontColor(Color defaultValue) {
        return delegate.getSelectFontColor(defaultValue);
    }

    @Override
    public boolean isSelectFontCurrentBold(boolean defaultValue) {
        return delegate.isSelectFontCurrentBold(defaultValue);
    }

    @Override
    public Color getSelectionDialogSpaceBgColor(Color defaultValue) {
        return delegate.getSelectionDialogSpaceBgColor(defaultValue);
    }

    @Override
    public Color getSelectSiggFunctionFontColor(Color defaultValue) {
        return delegate.getSelectSiggFunctionFontColor(defaultValue);
    }

    @Override
    public String getJvmVersion() {
        // Also forwarded, so the JVM version string comes from the delegate, not from a property
        // read in this class.
        return delegate.getJvmVersion();
    }

    @Override
    public String getLogoPopup() {
        return delegate.getLogoPopup();
    }

    @Override
    public int getSelectLogoLeft() {
        return delegate.getSelectLogoLeft();
    }

    @Override
    public int getSelectLogoWidth() {
        return delegate.getSelectLogoWidth();
    }

    @Override
    public int getSelectLogoHeight() {
        return delegate.getSelectLogoHeight();
    }

    @Override
    public boolean isSelectNumbering() {
        // Last forwarded getter. The getters after it read properties directly again.
        return delegate.isSelectNumbering();
    }
    
    public String getProductName(String defaultName)
    {
        // Reads through the field, with the caller's name as the default, so each call site can
        // choose its own fallback.
        return propertyUtil.getProperty("welroren.secsigner.productname", defaultName);
    }

    public Color getLeftColor()
    {
    	     // Uses the one-argument getPropertyColor, so, unlike the other colour getters, no
    	     // default colour is supplied here.
    	     return propertyUtil.getPropertyColor("welroren.dialog.left.color");
    }
    
    public String getSealConfigShortName()
    {
        // No default is passed; the seal configuration short name is whatever the key holds.
        return getProperties().getProperty("welroren.secsigner.secpki.sealconfig.shortname");
    }
	

    /**
     * Builds the property key for one timestamp server entry, for the given index and suffix.
     * Index 0 has no number segment: index 0 with suffix "url" gives
     * "welroren.secsigner.timestampserver.url", and index 2 gives
     * "welroren.secsigner.timestampserver.2.url". The index is not checked, so a negative index
     * produces a segment such as ".-1.". Every timestamp server getter below depends on this exact
     * key shape.
     */
    private static String buildTimestampServerKey( int index, String suffix ) {
        if (0 == index) {
            return "welroren.secsigner.timestampserver." + suffix;
        } else {
            // For index 1 and suffix "name" this gives
            // "welroren.secsigner.timestampserver.1.name".
            return "welroren.secsigner.timestampserver." + index + "." + suffix;
        }
    }

    /**
     * Public and static, so the certificate file key can be formed without an options object.
     * getTimestampServerCertFile reuses it, so the key that is read matches the key this method
     * returns.
     */
    public static String getTimestampServerCertFileKey( int index ) {
        return buildTimestampServerKey( index, "certfilename" );
    }

    public String getTimestampServerUrl( int index ) {
        // None of the timestamp server getters passes a default. Index 0 reads the unnumbered
        // keys, for example welroren.secsigner.timestampserver.url, while index 1 reads
        // welroren.secsigner.timestampserver.1.url.
        return getProperties().getProperty( buildTimestampServerKey( index, "url" ) );
    }

    public String getTimestampServerName( int index ) {
        return getProperties().getProperty( buildTimestampServerKey( index, "name" ) );
    }

    public String getTimestampServerHttpUsername( int index ) {
        return getProperties().getProperty( buildTimestampServerKey( index, "httpusername" ) );
    }

    public String getTimestampServerHttpPassword( int index ) {
        return getProperties().getProperty( buildTimestampServerKey( index, "httppassword" ) );
    }

    public String getTimestampServerKeyFileName( int index ) {
        return getProperties().getProperty( buildTimestampServerKey( index, "keyfilename" ) );
    }

    public String getTimestampServerCertFile( int index ) {
        // Calls getTimestampServerCertFileKey rather than buildTimestampServerKey directly, which
        // produces the same string for every index.
        return getProperties().getProperty( getTimestampServerCertFileKey( index ) );
    }

    public String getTimestampServerKeyPassword( int index ) {
        return getProperties().getProperty( buildTimestampServerKey( index, "keypassword" ) );
    }

    public boolean isTimestampServerSignRequested( int index, boolean defaultValue ) {
        final String sPropertyValue =
            getProperties().getProperty( buildTimestampServerKey( index, "signreq" ) );
        // Only a value equal to on, ignoring case, returns true. An unset key, off or any other
        // text returns defaultValue, so with defaultValue true the result is true for every
        // setting. With ON set for index 1, the key ...timestampserver.1.signreq gives true.
        if (null != sPropertyValue && sPropertyValue.equalsIgnoreCase( "on" )) {
            return true;
        } else {
            return defaultValue;
        }
    }

    // softwarekey
    public String getSoftwareKey()
    {
        // The software key, certificate and holder are read with no defaults.
        return getProperties().getProperty("welroren.secsigner.softwarekey");
    }

    public String getSoftwareCert()
    {
        return getProperties().getProperty("welroren.secsigner.softwarecert");
    }

    public String getSoftwareCertHolder()
    {
        return getProperties().getProperty("welroren.secsigner.softwarecertholder");
    }

    public String getAutoAttributeCertPath(String defValue)
    {
        // The attribute certificate path and the encryption certificate store both return the
        // caller's value when unset.
        return getProperties().getProperty("welroren.secsigner.autoattributecertpath", defValue);
    }

    public String getEncryptCertStore(String defValue)
    {
        return getProperties().getProperty("welroren.secsigner.encryptcertstore", defValue);
    }

    public String getHeight()
    {
        // Height and width come back as strings, not ints, so parsing them and handling a missing
        // value are left to the caller.
        return getProperties().getProperty("welroren.secsigner.height");
    }

    public String getWidth() 
    {
        return getProperties().getProperty("welroren.secsigner.width");
    }
    
    public int getX()
    {
        // The window position falls back to -1 for both x and y, unlike the string-valued height
        // and width above.
        return getProperties().getPropertyInt("welroren.secsigner.x", -1);
    }

    public int getY()
    {
        return getProperties().getPropertyInt("welroren.secsigner.y", -1);
    }

    public boolean isEditGivenPdfAnnotationData()
    {
        // Editing of given annotation data and of the annotation dimension both default to true.
        return isTrue("welroren.secsigner.editgivenpdfannotationdata", true);
    }

    public boolean isEditPdfAnnotationDimension()
    {
        return isTrue("welroren.secsigner.editpdfannotationdimension", true);
    }

    public boolean isShowPrevButtonWhenSigning()
    {
        // The previous button is shown while signing by default.
        return isTrue("welroren.secsigner.showprevbuttonwhensigning", true);
    }

    public String getSendVerifyRequestAccount()
    {
        return getProperties().getProperty("welroren.secsigner.sendverifyrequest.account");
    }

    public String getSendVerifyRequestOrgShortName()
    {
        return getProperties().getProperty("welroren.secsigner.sendverifyrequest.orgshortname");
    }

    public String getSendVerifyRequestPin()
    {
        return getProperties().getProperty("welroren.secsigner.sendverifyrequest.pin");
    }

    public boolean isDoNotSignTwice()
    {
        // Signing twice is not prevented unless the key is set.
        return isTrue("welroren.secsigner.donotsigntwice", false);
    }

    public boolean isShowAttributeCertOption()
    {
        // The key "showattributecertoption" wins when it is present. Otherwise the value of
        // "welroren.secsigner.attributecert" is used, and the result is true when neither key
        // is set. The fallback is an argument, so it is read on every call.
        return isTrue("welroren.secsigner.showattributecertoption", isTrue("welroren.secsigner.attributecert", true));
    }
    
    /** Obtain vertical stretch of smartcard presentation window
     * 
     * @return set vertical stretch in pixels
     */
    public int getInitSmartcardVerticalStretch() 
    {
         return propertyUtil.getPropertyInt("welroren.secsigner.initsmartcardverticalstretch", 0);     
    }
    
    public int getBottomButtonMargin()
    {
        // These margins and offsets read through the field. The vertical offset lives under
        // welroren.select while the margins live under welroren.dialog.
        return propertyUtil.getPropertyInt("welroren.dialog.bottombuttonmargin", 63);     
    }
    
    public int getStatusMargin()
    {
        return propertyUtil.getPropertyInt("welroren.dialog.statusmargin", 29);
    }
    
    public int getBottomVerticalOffset()
    {
        return propertyUtil.getPropertyInt("welroren.select.bottomverticaloffset", 7);     
    }

    // load options
    public String getLoadDocumentHeader(String defValue)
    {
        // The load header and the load text both return the caller's value when unset.
        return getProperties().getProperty("welroren.secsigner.loaddocumentheader", defValue);
    }
    public String getLoadDocumentText(String defValue)
    {
        return getProperties().getProperty("welroren.secsigner.loaddocumenttext", defValue);
    }
    public String getLoadDocumentDescription(int idx)
    {
        // A negative idx selects the key with no index; 0 and above append the index. For example,
        // -1 reads "welroren.secsigner.loaddocumentdescription" and 3 reads
        // "welroren.secsigner.loaddocumentdescription.3". There is no default, so a missing key
        // gives null.
        return getProperties().getProperty("welroren.secsigner.loaddocumentdescription" + ((idx<0) ? "" : "." + idx));
    }

    public boolean isAllowEmptyDocuments()
    {
        // Empty documents are refused by default, and the window is resizable by default.
        return isTrue("welroren.secsigner.allowemptydocuments", false);  
    }
    
    public boolean isResizeable()
    {
        return isTrue("welroren.secsigner.resizeable", true);  
    }
    
    /** Get position of headers/labels and button 
     * 
     * @return true if the positions of labels and buttons are switched for document loading
     */
    public boolean isSwitchLabelPositionForDocumentLoading()
    {
        return isTrue("welroren.secsigner.switchlabelpositionfordocumentloading", false);  
    }
    
    /** Disable select when signing?
     * 
     * @return true if disabling select when signing is wanted
     */
    public boolean isDisableSelectWhenSigning()
    {
        return isTrue("welroren.secsigner.disableselectwhensigning", false); 
    }
    
    /** Get URL to download a certificate stack from
     * 
     * @return a full http URL or a full file URL
     */
    public String getCertStackDownloadUrl()
    {
        // A built-in URL is the fallback. The scheme is not checked, so the http or file form
        // described in the comment is not enforced by this method.
        return getProperties().getProperty("welroren.secsigner.certstackdownload.url", "https://downloads.example/dev/certs/cgi-bin/getCertStack.py");
    }
    
    /** Get program to obtain the name (header) of the stack to be downloaded from certstackdownload.url
     * 
     * @return a full http URL
     */
    public String getCertStackDownloadName()
    {
        // Also falls back to a built-in URL, with no check on the value.
        return getProperties().getProperty("welroren.secsigner.certstackdownload.name", "https://downloads.example/dev/certs/cgi-bin/getCertStackName.py");
    }
    
    /** Before get a yes/no question, asking whether you really want to download the stack, should be asked  
     * 
     * @return true if the answer to the question is wanted
     */
    public boolean isCertStackDownloadConfirm()
    {
        // Confirm, acknowledge and enabled are three independent keys, each defaulting to true.
        // Disabling the download does not change what the other two return.
        return isTrue("welroren.secsigner.certstackdownload.confirm", true);
    }
    
    /** After downloading and installing a certificate stack, a feedback should be given to the user
     * 
     * @return true if the user should learn whether the operation succeded or failed
     */
    public boolean isCertStackDownloadAcknowledge()
    {
        return isTrue("welroren.secsigner.certstackdownload.acknowledge", true);
    }
    
    /** Is offering the certificate stack download enabled at all?
     */
    public boolean isCertStackDownloadEnabled()
    {
        return isTrue("welroren.secsigner.certstackdownload.enabled", true);
    }
    
    /** Get URL to find update information and to download updates from
     * 
     * @return a full http URL or a full file URL
     */
    public String getUpdateDownloadUrl()
    {
        // The update URL and the update enable switch are separate keys; the switch defaults to
        // true.
        return getProperties().getProperty("welroren.secsigner.updatedownload.url", "https://downloads.example/download/Download-Versions.json");
    }
    
    /** Is offering the update download enabled at all?
     */
    public boolean isUpdateDownloadEnabled()
    {
        return isTrue("welroren.secsigner.updatedownload.enabled", true);
    }
    
    /** Directory where report files should be saved in
     */
    public String getReportDir()
    {
        // No default, so an unset report directory is left for the caller to handle.
        return getProperties().getProperty("welroren.secsigner.reportdir");
    }
    
    /** Should the label font of the signature function be small?
     * 
     * @return true if the font is to be small
     */
    public boolean isSiggFontSmall()
    {
         // Reads through the field overload of isTrue, with true as the default.
         return isTrue(propertyUtil, "welroren.select.siggfontsmall", true);   

    }
    
    /** Should path (up to the loaded file) be shown  with document loading?
     * 
     * @return Display the path?
     */
    public boolean isShowPathForDocumentLoading()
    {
         // Showing the path, the delete option and the option menu for document loading each
         // default to false.
         return isTrue("welroren.secsigner.showpathfordocumentloading", false);   
    }
     
    /** Should there be a delete option for document loading?
     * 
     * @return offer the delete option?
     */
    public boolean isDeleteOptionForDocumentLoading()
    {
         return isTrue("welroren.secsigner.deleteoptionfordocumentloading", false);   
    }
     
    /** Should there be an option menu for document loading?
     * 
     * @return display the option menu?
     */
    public boolean isShowOptionForDocumentLoading()
    {
         return isTrue("welroren.secsigner.showoptionfordocumentloading", false);   
    }

    /** Should headers be replaced by anything else for loading documents?
     */
    public boolean isReplaceLabelForDocumentLoading()
    {
         // Replacing headers and drawing label borders for document loading both default to true.
         return isTrue("welroren.secsigner.replacelabelfordocumentloading", true);   
    }

    public boolean isLabelBorderForDocumentLoading()
    {
         return isTrue("welroren.secsigner.labelborderfordocumentloading", true);   
    }

    /** Should labels be altered so that they include informations of loaded files for loading documents?
     */
    public boolean isAlterDescriptionForDocumentLoading(int idx)
    {
         // The index is always appended, so -1 reads ...alterdescriptionfordocumentloading.-1.
         // This differs from getLoadDocumentDescription, where a negative index drops the suffix.
         return isTrue("welroren.secsigner.alterdescriptionfordocumentloading." + idx, false);   
    }

    
    /** Should records without the symbol # be added anyway if no file is read from them
     * while documents are loaded?
     */
    public boolean isReturnEmptyRecordsForDocumentLoading()
    {
         // Returning empty records defaults to true, checking old signatures defaults to true, and
         // displaying the card number defaults to false.
         return isTrue("welroren.secsigner.returnemptyrecordsfordocumentloading", true);   
    }
    
    /** Check Old Signatures?
     */
    public boolean isCheckOldSignatures() 
    {
         return isTrue("welroren.secsigner.checkoldsignatures", true);   
    }
    
    /** Display Card number in main dialog after read
     */
    public boolean isDisplayCardNumber() 
    {
         return isTrue("welroren.secsigner.displaycardnumber", false);   
    }

    
    /** If pdf annotation is on a new page, warn.
     */
    public boolean isPdfAnnotationOnNewPageWarning()
    {
         // The warning for an annotation placed on a new page defaults to on.
         return isTrue("welroren.secsigner.pdfannotationonnewpagewarning", true);   
    }
    
    public boolean isGetScreenSizeFromGraphicsEnvironment()
    {
        // Defaults to true; the software key file existence requirement below defaults to false.
        return isTrue("welroren.secsigner.getscreensizefromgraphicsenvironment", true);   
    }

    public boolean isSoftKeyFileMustExist()
    {
        return isTrue("welroren.secsigner.softkeyfilemustexist", false);   
    }
 
    public boolean isSignStreamFromFileName() {
        // Streaming from the file name when signing is off by default.
        return isTrue("welroren.secsigner.sign.streamfromfilename", false);
    }

    /** Option to uncouple PIN-entry from card insertion
     * */
    public boolean isCardNeedsPin()
    {
            // Defaults to true. This switch decouples PIN entry from card insertion only when it
            // is set to off.
            return isTrue("welroren.secsigner.cardneedspin", true);
    }

    public int getExePreselectedFormat()
    {
            // The preselected format is a raw int with fallback 2, returned without
            // interpretation.
            return getProperties().getPropertyInt("welroren.secsigner.exe.preselectedformat", 2);
    }
    
    /** Should a choice of properties files be offered?
     */
    public boolean isOfferPropertiesFileChoice( ) {
    	// The key sits directly under welroren, without the secsigner segment, and defaults to
    	// false.
    	return isTrue("welroren.offerpropertiesfilechoice", false);
    }    
}

package welroren.secsignerext;

import java.awt.Color;
import java.io.IOException;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;
import welroren.mail.SmtpHostPort;
import welroren.secsignersigg.SecSignerConstants;

/** This class gives access to the SecArchiveClient configuration properties
  * and supplies default values where a property is not set.
  * <br>Most properties are first looked up with the prefix
  * <code>welroren.secarchive.</code> and then under their short key.
  */
public class SecArchiveClientOptions
extends GeneralOptions
implements PdfAnnotationOptions
{
  public SecArchiveClientOptions(PropertyUtil properties)
  { super(properties); }

  /** Returns a path to the specific document class root directory  
    * or <code>NULL</code>, if the property is not set.
    */
  public String getDocumentRoot()
  { return getProperties().getProperty(
      "welroren.secarchive.documentroot",
      getProperties().getProperty("documentroot")); }
 
  /** Returns the class name of the signature defect describer
    * or <code>NULL</code>, if the property is not set.
    */
  public String getDocumentDefect()
  { return getProperties().getProperty(
      "welroren.secarchive.documentdefect",
      getProperties().getProperty("documentdefect")); }

  /** Returns true if the semaphore file is located in a superdirectory of the
    * document class directory.
    * <br>Default is false.
    */
  public boolean isSemaphoreInSuperDir()
  { return isTrue(
      new String[] {"welroren.secarchive.semaphoreinsuperdir",
                    "semaphoreinsuperdir"},
      false); }
  
  /** Returns the suffix of the semaphore file in the superdirectory.
    * <br>If the property is not set, the suffix is '.idx'.
    */
  public String getSemaphoreInSuperDirSuffix()
  { return getProperties().getProperty(
      "welroren.secarchive.semaphoreinsuperdirsuffix",
      getProperties().getProperty("semaphoreinsuperdirsuffix",
                                   ".idx")); }
  
  /** Returns true if the signing process must stop at a mismatch.
    * <br>Default is true.
    */
  public boolean isStopAtMismatch()
  { return isTrue(
      "welroren.secarchive.stopatmismatch",
      true); }  

  /** Returns true if batches may be skipped, otherwise false.
    * <br>Default is false.
    */
  public boolean isAllowSkipBatches()
  { return isTrue(
      new String[] {"welroren.secarchive.allowskipbatches",
                    "allowskipbatches"},
      false); }
  
  /** Returns true, if subdirectories are to be deleted.
    * <br>Default is false.
    */  
  public boolean isDeleteSubdirs()
  { return isTrue(
      new String[] {"welroren.secarchive.deletesubdirs",
                    "deletesubdirs"},
      false); }
  
  /** Returns a list of extensions of to-be-signed-files as comma separated String.
    */
  public String getToBeSignedExtension()
  { return getProperties().getProperty(
      "welroren.secarchive.tobesigned.extension",
      getProperties().getProperty("tobesigned.extension","tiff,tif,pdf")); }
  
  /** Returns true, if the process should stop when signing is canceled.
    * <br>Default is false.
    */    
  public boolean isStopIfCanceled()
  { return isTrue(
      new String[] {"welroren.secarchive.stopifcanceled",
                    "killifcanceled",
                    "welroren.secarchive.stopifcancelled",
                    "killifcancelled"},
      false); }
  
  /** Returns true, if the process should stop when the smartcard is removed.
    * <br>Default is false.
    */
  public boolean isStopIfSmartcardRemoved()
  { return isTrue(
      new String[] {"welroren.secarchive.stopifsmartcardremoved",
                    "killifsmartcardremoved"},
      false); }
  
  /** Returns the certificate directory or <code>NULL</code>, if the property is not set.
    */
  public String getCertDir()
  { return getProperties().getProperty(
    "welroren.secarchive.certdir",
    getProperties().getProperty("certdir")); }
  
  /** Returns the directory path for storing temporary files
    * or <code>NULL</code>, if the property is not set.
    */
  public String getTempDirectory()
  { return getProperties().getProperty(
    "welroren.secarchive.tempdirectory",
    getProperties().getProperty("tempdirectory")); }
  
  /** Returns the dialogwidth as number of pixels.
    * <br>Default is 1024.
    */
  public int getDialogWidth()
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.dialogwidth",
          getProperties().getPropertyInt("dialogwidth", 1024)); }
  
  /** Returns the dialogheight as number of pixels.
    * <br>Default is 768.
    */
  public int getDialogHeight()
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.dialogheight",
          getProperties().getPropertyInt("dialogheight", 768)); }
  
  /** Returns the dialog location x.
    */
  public int getDialogLocationX()
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.dialoglocation.x", 0); }

  /** Returns the dialog location y.
    */
  public int getDialogLocationY()
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.dialoglocation.y", 0); }
  
  /** Returns true if a signature and the containing user certificate has to have
    * a attribute certificate to be valid or not. Defaults to false.
    */
  public boolean isAttributeCertificateMandatory()
  { return isTrue(
      new String[] {"welroren.secarchive.attributecertificatemandatory",
                    "attributecertificatemandatory"},
      false); }

  /** Returns true if the login certificate is to be validated. Defaults to false.
    */
  public boolean isValidateLoginCert()
  { return isTrue(
     new String[] {"welroren.secarchive.validatelogincert",
                   "validatelogincert"},
     false); }
  
  /** Returns true if the login is to be committed automatically. Defaults to false.
    */ 
  public boolean isAutoCommitLogin()
  { return isTrue(
      new String[] {"welroren.secarchive.autocommitlogin",
                    "autocommitlogin"},
      false); }
  
  /** Returns a comma separated list of document file extensions to be accepted.
    * <br>Default is "tif,pdf".
    */
  public String getDocFileNameFilter()
  { return getProperties().
      getProperty(
          "welroren.secarchive.docfilenamefilter",
          getProperties().getProperty("docfilenamefilter", "tif,pdf")); }

  /** Returns a flag representing the filename creation mode for signature files,
    * which may be 0, 1 or 2.
    *  <br>If the property is not set, 0 is returned.
    *  <br>If an invalid value is set, an error message will be logged and 
    *  0 (default mode) is returned as signature filename mode.
    */
  public int getSigFileNameMode()
  { 
    // The short key is kept in one variable so that the prefixed lookup, the short-key fallback
    // and the error text all use the same name. Renaming the property here changes all three
    // together.
    String pStr = "sigfilenamemode";
    // Holds the mode read from the properties. It is reassigned to 0 below when the configured
    // value is out of range.
    int mode;

    // The prefixed key wins when it is set. Otherwise the short key's value is the default, and 0
    // applies when neither key is set. Java evaluates the inner lookup before the outer call, so
    // the short key is read even when the prefixed key is present. Example: with only
    // "sigfilenamemode=2" configured, the result is 2.
    mode = getProperties().getPropertyInt(
        "welroren.secarchive." + pStr,
         getProperties().getPropertyInt(pStr, 0));
    
    // Only 0, 1 and 2 are accepted. Negative values and values such as 3 are treated alike and
    // fall back to the default. The value is not cached, so a bad setting is reported again on
    // every call.
    if (mode < 0 || mode > 2)
    {
      // The message names the short key and a fixed file name, even when the bad value came from
      // the prefixed key. Keep this text in step with the key held in pStr if the property is
      // renamed.
      Logger.error(
          "The signature file name mode must be 0, 1 or 2. '" + mode +
          "' is not valid. It was configured as parameter '" + pStr +
          "' in SecArchiveClient configuration file 'secarchiveclientapp.properties'.");
      // This reset ensures callers only ever receive 0, 1 or 2, so they need no range check of
      // their own.
      mode = 0;
    }
    
    // The result is always within 0 to 2: either a valid configured mode or the default 0.
    return mode; }
  
  /** Returns the suffix of signature file names. Default is ".pkcs7".
    */
  public String getSigFileNameSuffix()
  { return getProperties().
      getProperty(
          "welroren.secarchive.sigfilenamesuffix",
          getProperties().getProperty("sigfilenamesuffix", ".pkcs7")); }
  
  /** Returns the suffix of signed PDF file names. Default is "-signed.pdf".
    */
  public String getSigFileNameSuffixPdf()
  { return getProperties().
      getProperty(
          "welroren.secarchive.sigfilenamesuffixpdf",
          getProperties().getProperty("sigfilenamesuffixpdf", "-signed.pdf")); }

  /** Returns the suffix of signed TIFF file names. Default is "-signed.tiff".
    */
  public String getSigFileNameSuffixTiff()
  { return getProperties().
      getProperty(
          "welroren.secarchive.sigfilenamesuffixtiff",
          "-signed.tiff"); }
  
  /** Returns true, if the signature will be included into the pdf file during signing
   * operation.
   */
  public boolean isIncludeSigInPdf()
  { return isTrue(
      new String[] {"welroren.secarchive.includesigintopdf",
                    "includesigintopdf"},
      false); }

  /** Returns true if a visible annotation is to added to signature files in PDF format otherwise false.
    * <br>Default is true.
    */
  @Override
  public boolean isAddPdfAnnotation()
  { return isTrue(
      "welroren.secarchive.addpdfannotation",
      true); }

  /** Returns the position of PDF annotations to be placed on PDF pages.
    * <br>Default is 6.
    * precondition: <tt>{@link #isAddPdfAnnotation} = true</tt>.
    */
  @Override
  public int getPdfAnnotationPosition()
  { return getProperties().getPropertyInt
      ("welroren.secarchive.pdfannotationposition",
        6); }

  /** Returns the name of the PDF form field for the signature or <tt>NULL</tt>.
    */
  @Override
  public String getPdfAnnotationFormFieldName()
  { return getProperties().getProperty("welroren.secarchive.pdfannotationformfieldname"); }

  /** Returns the width of the PDF annotations to be placed on PDF pages, 
    * in pixels (points).
    * <br>If not set, 220 is returned.
    */
  @Override
  public int getPdfAnnotationWidth()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationwidth", 220); }
  
  /** Returns the height of the PDF annotations to be placed on PDF pages,
    * in pixels (points).
    * <br>If not set, 70 is returned.
    */
  @Override
  public int getPdfAnnotationHeight()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationheight", 70); }
  
  /** Returns the padding of the PDF annotations to be placed  on PDF pages,
    * in pixels (points).
    * <br>If not set, 0 is returned.
    */
  @Override
  public int getPdfAnnotationPaddingLeft()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationpadding.left", 0); }

  /**
   * The top padding is read only under the prefixed key; there is no short-key fallback. It
   * defaults to 0, and negative values are passed through unchanged. This class does not combine
   * it with the general padding value.
   */
  @Override
  public int getPdfAnnotationPaddingTop()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationpadding.top", 0); }

  /**
   * The right padding is read only under the prefixed key and defaults to 0. Any integer,
   * including a negative one, is returned as configured. How it relates to the general padding is
   * left to the caller.
   */
  @Override
  public int getPdfAnnotationPaddingRight()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationpadding.right", 0); }

  /**
   * The bottom padding is read only under the prefixed key and defaults to 0. It is independent of
   * the left, top and right values; each side has its own key.
   */
  @Override
  public int getPdfAnnotationPaddingBottom()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationpadding.bottom", 0); }

  /**
   * This general padding is a separate property with its own default of 0. The per-side getters
   * above never fall back to it, so setting only this key leaves every per-side value at 0.
   */
  @Override
  public int getPdfAnnotationPadding()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationpadding", 0); }
  
  /** Returns a flag specifying whether PDF annotations should contain a signer contact info
    * (like email) (1) or not (0).
    * <br>If this property is unset, 0 is returned.
    * precondition: <tt>{@link #isAddPdfAnnotation} = true</tt>.
    */
  @Override
  public int getPdfAnnotationContactInfo()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationcontactinfo", 0); }
  
  /** Returns the font size of PDF annotation texts to be placed in PDF pages.
    * <li>If this property is undefined, 10 is returned.
    */
  @Override
  public int getPdfAnnotationFontSize()
  { return getProperties().getPropertyInt("welroren.secarchive.pdfannotationfontsize", 10); }
  
  /** Returns a flag specifying whether PDF annotations should contain a date.
    * <br>If this property is unset, true is returned.
    * precondition: <tt>{@link #isAddPdfAnnotation} = true</tt>.
    */
  @Override
  public boolean isPdfAnnotationShowDate()
  { return isTrue("welroren.secarchive.pdfannotationshowdate", true); }
  
  /** Returns a flag specifying whether PDF annotations should contain print labels (e.g. 'signed by:').
    * <br>If this property is unset, true is returned.
    * precondition: <tt>{@link #isAddPdfAnnotation} = true</tt>.
    */
  @Override
  public boolean isPdfAnnotationShowLabels()
  { return isTrue("welroren.secarchive.pdfannotationshowlabels", true); }

  /** Returns a flag specifying whether PDF annotations should have a transparent background.
    * If this property is unset, false is returned.
    * precondition: <tt>{@link #isAddPdfAnnotation} = true</tt>.
    */
  @Override
  public boolean isPdfAnnotationTransparentBg()
  { return isTrue("welroren.secarchive.pdfannotationtransparentbg", false); }

  /** Returns an URI to be set as background of PDF annotations or <tt>NULL</tt>.
    */
  @Override
  public String getPdfAnnotationBackgroundImage()
  { return getProperties().getProperty("welroren.secarchive.pdfannotationbackgroundimage", null); }

  /** Returns a flag specifying whether PDF annotations should show a signer
    * icon. If this property is unset, true is returned.
    * precondition: <tt>{@link #isAddPdfAnnotation} = true</tt>.
    */
  @Override
  public boolean isPdfAnnotationShowSignerIcon()
  { return isTrue("welroren.secarchive.pdfannotationshowsignericon", true); }
  
  /** Returns an URI or resource file name to be displayed as 
    * signer icon of PDF annotations or <tt>NULL</tt>.
    */
  @Override
  public String getPdfAnnotationSignerIcon()
  { return getProperties().getProperty("welroren.secarchive.pdfannotationsignericon", null); }
  
  /** Returns the location value to be set in PDF annotations or <tt>NULL</tt>.
    */
  @Override
  public String getPdfAnnotationLocation()
  { return getProperties().getProperty("welroren.secarchive.pdfannotationlocation", null); }
  
  /** Returns the reason value to be set in PDF annotations or <tt>NULL</tt>.
    */
  @Override
  public String getPdfAnnotationReason()
  { return getProperties().getProperty("welroren.secarchive.pdfannotationreason", null); }
  
  /** Returns true, if the signature will be included into the tiff file during signing
    * operation.
    */
  public boolean isIncludeSigInTiff()
  { return isTrue(
      "welroren.secarchive.includesigintotiff",
      false); }
  
  /** Returns the name of the hash algorithm that should be used 
    * for message hash calculation or <code>autoselect</code>. 
    */
  public String getHashAlg()
  { return getProperties().getProperty(
      "secsigner.hashalg", 
      "autoselect"); }
  
  /** Returns true, if the secsigner should use the RSA padding mode "PSS".
    * <br>Default is true.
    */
  public boolean isRsaPssPadding()
  { return isTrue("secsigner.padding.rsapss", true); }

  /** Returns the configured signing data type.
    * <br>Default is {@link SecSignerConstants#SIGNDATATYPE_BINARY}.
    */  
  public int getSignDataType()
  { return getProperties().
      getPropertyInt(
          "secsigner.signdatatype",
          SecSignerConstants.SIGNDATATYPE_BINARY.intValue()); }
  
  /** Returns a flag representing whether the internal document viewer is used.
    * <br>If this property is not set, true is returned.
    */
  public boolean isUseInternalViewer()
  { return isTrue(
      new String[] {"welroren.secarchive.useinternalviewer",
                    "useinternalviewer"},
      true); }
  
  /** Returns a flag representing whether thumbnails are to be shown.
    * <br>If this property is not set, false is returned.
    */
  public boolean isViewThumbnails()
  { return isTrue(
      new String[] {"welroren.secarchive.viewthumbnails",
                    "viewthumbnails"},
      false); }
  
  /** Returns a integer representing the rotation angle of the document.
    * <br>Default is 0.
    */
  public int getRotationAngle()
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.rotationangle",
          getProperties().getPropertyInt("rotationangle", 0)); }
  
  /** Returns a comma separated list of dossier count options.
    * <br>Default is "1,5,10,20,25,30,40,50,60,70,80,90,100".
    */
  public String getDossierCountOption()
  { return getProperties().
      getProperty(
          "welroren.secarchive.dossiercountoption",
          getProperties().getProperty(
              "dossiercountoption",
              "1,5,10,20,25,30,40,50,60,70,80,90,100")); }
  
  /** Returns the default dossier count option. Default is 50.
    */
  public int getDossierCountDefault()
  { return getProperties().
      getPropertyInt(
         "welroren.secarchive.dossiercountdefault",
         getProperties().getPropertyInt("dossiercountdefault", 50)); }
  
	/**
	 * Returns true if the prefix of the directory name should be ignored while
	 * sorting or false.
	 */
  public boolean isIgnoreDirNamePrefixForSort()
  { return isTrue(
      new String[] {"welroren.secarchive.ignoredirnameprefixforsort",
                    "ignoredirnameprefixforsort"},
      true); }
  
	/**
	 * Returns the number of pages per sample.
	 * <br>If this property is not set, 3 is returned.
	 */
  public int getPagesPerSample()
  { return getProperties().
      getPropertyInt(
         "welroren.secarchive.pagespersample",
         getProperties().getPropertyInt("pagespersample", 3));  }
  
	/**
	 * Returns the update wait time.
	 * <br>If this property is not set, 55 is returned.
	 */
  public int getUpdateWaitTime()
  { return getProperties().
	  getPropertyInt(
	     "welroren.secarchive.updatewaittime", 
	     getProperties().getPropertyInt("updatewaittime",55)); }

  /**
   * Returns true, if the samples dialog is to be shown or false.
   */
  public boolean isShowSamplesDialog()
  { return isTrue(
      new String[] {"welroren.secarchive.showsamplesdialog",
                    "showsamplesdialog"},
      true); }
  
	/**
	 * Returns the percentage of samples required, or -1 if not set.
     * <br>See also {@link #getSamplesAbsoluteRequired() }.     
	 */
  public float getSamplesPercentRequired()
  { return getProperties().
      getPropertyFloat(
          "welroren.secarchive.samplesPercentRequired",
          getProperties().getPropertyFloat(
              "samplesPercentRequired", -1)); }

	/**
	 * Returns the number of samples required, or -1 if not set.
     * <br>See also {@link #getSamplesPercentRequired() }.
	 */
  public int getSamplesAbsoluteRequired()
  { return getProperties().
      getPropertyInt(
         "welroren.secarchive.samplesAbsoluteRequired", 
         getProperties().getPropertyInt("samplesAbsoluteRequired",-1)); }

	/**
	 * Returns the percentage of total pages required, or -1 if not set.
     * <br>See also {@link #getTotalPagesAbsoluteRequired()}.
	 */
  public float getTotalPagesPercentRequired()
  { return getProperties().
      getPropertyFloat(
          "welroren.secarchive.totalPagesPercentRequired",
          getProperties().getPropertyFloat(
              "totalPagesPercentRequired", -1)); }

	/**
	 * Returns the number of total pages required, or -1 if not set.
     * <br>See also {@link #getTotalPagesPercentRequired() }.
	 */
  public int getTotalPagesAbsoluteRequired()
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.totalPagesAbsoluteRequired",
          getProperties().getPropertyInt(
              "totalPagesAbsoluteRequired", -1)); }

  /**Returns the index of the row of files to be selected at first.
   * <br>If not defined 10 is returned.
   */
  public int getFirstSelectedIndex()
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.firstselectedindex",
        getProperties().getPropertyInt("firstselectedindex", 10)); }

  /**Returns the index of the file page to be selected
    * as first of each file.
    * <br>If not defined 1 is returned.
    */
  public int getFirstSelectedPageIndex()
  { return  getProperties().
      getPropertyInt(
          "welroren.secarchive.firstselectedpageindex",
          getProperties().getPropertyInt(
              "firstselectedpageindex", 1)); }
  
  /** Returns a flag indicating if the first document must be checked.
    */
  public boolean isMustCheckFirstDocument()
  { return isTrue(
      new String[] {"welroren.secarchive.mustcheckfirstdocument",
                    "mustCheckFirstDocument"},
      false); }

  /** Returns a flag indicating if the last document must be checked.
    */
  public boolean isMustCheckLastDocument()
  { return isTrue(
      new String[] {"welroren.secarchive.mustchecklastdocument",
                    "mustCheckLastDocument"},
      false); }
 
  /** Returns a flag indicating if the first page must be checked.
    */
  public boolean isMustCheckFirstPage()
  { return isTrue("welroren.secarchive.mustcheckfirstpage", false); }

  /** Returns a flag indicating if the last page must be checked.
    * <br> Default is <code>false</code>.
    */
  public boolean isMustCheckLastPage()
  { return isTrue("welroren.secarchive.mustchecklastpage", false); }
  
  /** Returns a flag indicating if the next waiting batch to be signed
    * automatically must be selected and shown up to the user.
    * <br> Default is <code>false</code>.
    */
  public boolean isAutoShowNextBatch()
  { return isTrue(
      new String[] {"welroren.secarchive.autoshownextbatch",
                    "autoshownextbatch"},
      false); }
  
  /** Returns a flag indicating if the next waiting document to be signed
    * automatically must be selected and shown up to the user.
    * <br> Default is <code>false</code>.
    */
  public boolean isAutoShowNextDocument()
  { return isTrue(
      new String[] {"welroren.secarchive.autoshownextdocument",
                    "autoshownextdocument"},
      false); }
  
  /** Returns a flag indicating if the batch to be signed must be
    * automatically set as completed.
    */
  public boolean isAutoCommitBatch()
  { return isTrue(
      new String[] {"welroren.secarchive.autocommitbatch",
                    "autocommitbatch"},
      false); }

  /** Returns a flag indicating if the random document option should be available.
    * <br> Default is <code>false</code>.
    */
  public boolean isRandomDocumentOption()
  { return isTrue(
      new String[] {"welroren.secarchive.randomdocumentoption",
                    "randomdocumentoption"},
      false); }
  
  /**This flag enables the document selection in the batch overview.
    * <br> Default is <code>false</code>.
    */
  public boolean isDocumentSelectionInBatchOverview()
  { return isTrue(
      new String[] {"welroren.secarchive.documentselectioninbatchoverview",
                    "documentselectioninbatchoverview"},
      false); }
  
  
  /**This flag enables the showing up of all batches in the batch overview.
    * <br> Default is <code>true</code>.
    */
  public boolean isShowAllBatchesInOverview()
  { return isTrue(
      new String[] {"welroren.secarchive.showallbatchesinoverview",
                    "showallbatchesinoverview"},
      true); }

  /** Returns the max document memory as string or <code>NULL</code>, if the property is not set.
    */
  public String getMaxDocMem()
  { return getProperties().getProperty(
      "welroren.secarchive.maxdocmem", 
      getProperties().getProperty("maxDocMem")); }

  /**Returns true if a signature protocol is to be generated.
   * <br> Default is <code>false</code>.
   */
  public boolean isGenerateSignatureProtocol()
  { return isTrue(
      new String[] {"welroren.secarchive.generatesignatureprotocol",
                    "generatesignatureprotocol"},
      false); }
  
  /**
   * Returns optional text value to be set per signature which indicates
   * the purpose of the signature or NULL.
   */
  public String getSignaturePurpose()
  { return getProperties().getProperty("welroren.secarchive.signaturepurpose", 
                                       getProperties().getProperty("signaturepurpose")); }

  /** Returns a flag indicating if the newline character(s) should be UNIX style ('\n') (true)
    * or on Windows systems also Windows style ('\r\n') newlines should be written (false). 
    */
  public boolean isNewlineUnix()
  { return isTrue(
      new String[] {"welroren.secarchive.newline.unix",
                    "newline.unix"},
      false); } 

  /**Returns the error message for the document hash signer
    * or <code>null</code>, if the property is not set.
    */
  public String getDocHashSignerErrorMsg()
  { return getProperties().getProperty(
      "welroren.secarchive.dochashsigner.errormsg", 
      getProperties().getProperty("dochashsigner.errormsg")); }

  /**
   * Returns true, if the SecSigner shall be started automatically.
   * <br> Default is true.
   */
  public boolean isAutoStartSecSigner()
  { return isTrue(
      new String[] {"welroren.secarchive.autostartsecsigner",
                    "autostartsecsigner"},
      true); }

  /**
   * Returns the delay sign option. Default is 0.
   */
public int getDelaySignOption() {
	// Unlike most options in this class, the delay sign option has no short-key fallback. Only the
	// prefixed key is read, and 0 is returned when it is unset. Values are not range-checked here.
	return getProperties().getPropertyInt("welroren.secarchive.delaysignoption", 0);
}
 
	/**
	 * Returns a flag indicating if the batch must be committed automatically.
	 * <br> Default is true.
	 */
  public boolean isAutoCommit()
  { return isTrue(
      new String[] {"welroren.secarchive.autocommit",
                    "autocommit"},
      true); }

	/**
	 * Returns the estimated number of milliseconds needed for one signing operation.
	 * <br> Default is 800.
	 */
  public int getMillisPerSigEstimate()
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.millispersigestimate",
          getProperties().getPropertyInt(
              "millispersigestimate", 800)); }

	/**
	 * Returns flag indicating if the document hash value should be returned
     * instead of the signature.
	 */
  public boolean isReturnDocHashInsteadOfSig()
  { return isTrue(
      new String[] {"welroren.secarchive.returndochashinsteadofsig",
                    "returndochashinsteadofsig"},
      false); }

  /**
   * Returns a flag indicating if the augmented signature should be returned
   * instead of the signature.
   * <br> Default is true.
   */
  public boolean isReturnAugmentedSigInsteadOfSig()
  { return isTrue("welroren.secarchive.returnaugmentedsiginsteadofsig", true); }
  
  /**
   * Returns a flag indicating that an .ors file is to be written.
   * <br> Default is true.
   */
  public boolean isWriteOrsFile()
  { return isTrue(
      new String[] {"welroren.secarchive.writeorsfile",
                    "writeorsfile"},
      true); }

  /**
   * Returns a flag specifying if signatures are to be verified after signing.
   * <br> Default is false.
   */
  public boolean isVerifyAfterSign()
  { return isTrue(
      new String[] {"welroren.secarchive.verifyaftersign",
                    "verifyaftersign"},
        false); }

  /** Returns a boolean flag specifying whether the certificate is checked for being allowed to sign.
    */
  public boolean isCheckPermissionToSign() {
	// Only the prefixed key is read, with no short-key alternative. With the default of false, the
	// permission-to-sign check stays off unless it is enabled explicitly.
	return isTrue("welroren.secarchive.checkpermissiontosign", false); 
	}
  

  /**
   * Returns a flag indicating if the signature hash value should be returned
   * instead of the OCSP-augmented signature.
   */
  public boolean isReturnSigHashInsteadOfOcsp()
  { return isTrue(
      new String[] {"welroren.secarchive.returnsighashinsteadofocsp",
                    "returnsighashinsteadofocsp"},
      false); }
  
  /**
   * Returns a flag specifying if signatures should be stored at signature verification.
   * Default is false.
   */
  public boolean isStoreSignaturesAtVerify()
  { return isTrue(
      new String[] {"welroren.secarchive.storesignaturesatverify",
                    "storesignaturesatverify"},
      false); }
  
  
  /**
   * Returns a flag specifying if documents should be stored at signature verification.
   * Default is false.
   */
  public boolean isStoreDocumentsAtVerify()
  { return isTrue(
      new String[] {"welroren.secarchive.storedocumentsatverify",
                    "storedocumentsatverify"},
      false); }
  
  /**
   * Returns the path to the properties file for the secpki API.
   * Default is "secpki.properties".
   */
  public String getSecPkiProperties()
  { return getProperties().getProperty(
      "welroren.secarchive.secpkiproperties", 
      getProperties().getProperty("secpkiproperties", "secpki.properties")); }

  /**
   * Returns a flag specifying if attribute certificates are to be compared.
   * Default is false.
   */
  public boolean isCompareAttributeCerts()
  { return isTrue(
      new String[] {"welroren.secarchive.compareattributecerts",
                    "compareattributecerts"},
      false); }

  /**
   * Returns a flag specifying if signature verification requires the signer certificate to be a qualified certificate.
   * Default is false.
   */
  public boolean isRequireQualifiedCert()
  { return isTrue(
      new String[] {"welroren.secarchive.requirequalifiedcert",
                    "requirequalifiedcert"},
      false); }

  /**
   * Returns a flag specifying if signature verification will check if the signer certificates have set the "NonRepudiation" extension bit in the KeyUsage extension.
   * Default is false.
   */
  public boolean isRequireNonRepudiationFlag()
  { return isTrue(
      new String[] {"welroren.secarchive.requirenonrepudiationflag",
                    "requirenonrepudiationflag"},
      false); }

  /**
   * Returns a flag specifying if timestamps should be inserted into verified signatures.
   * Default is false.
   */
  public boolean isInsertTimestampsIntoVerifiedSigs() {
  	// Only the prefixed key is consulted. Timestamps are therefore inserted into verified
  	// signatures only when that exact key is set to true; the default is false.
  	return isTrue("welroren.secarchive.inserttimestampsintoverifiedsigs", false);
  }
  
  /**
   * Returns a flag specifying if pseudonymous certificates may be used.
   * Default is false.
   */
  public boolean isAllowPseudonym()
  { return isTrue(
      new String[] {"welroren.secarchive.allowpseudonym",
                    "allowpseudonym"},
      false); }
  
  /**
   * Returns the maximum allowed age of a signature. Default is 0.
   */
  public int getAllowedSignatureMaxAge() 
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.allowedsignaturemaxage",
          getProperties().getPropertyInt(
              "allowedsignaturemaxage", 0)); }
  
  /**
   * Returns the tolerance for signing times in the future. Default is 0.
   */
  public int getSignatureFutureAgeTolerance() 
  { return getProperties().
      getPropertyInt(
          "welroren.secarchive.signaturefutureagetolerance",
          getProperties().getPropertyInt(
              "signaturefutureagetolerance", 0)); }
  
  /**
   * Returns a flag specifying if the suitability of signature algorithms is enforced.
   * Default is true.
   */
  public boolean isEnforceAlgSuitability()
  { return isTrue(
      new String[] {"welroren.secarchive.enforcealgsuitability",
                    "enforcealgsuitability"},
      true); }
   
  /**
   * Returns the directory all documents are to be written to.
   * @return String property value of parameter 'writealldocstodir' or NULL
    */
  public String getWriteAllDocsToDir()
  { return getProperties().
      getProperty(
          "welroren.secarchive.writealldocstodir", 
      getProperties().getProperty("writealldocstodir")); }

  
  /**
   * Returns a boolean flag specifying whether to return if the signature was canceled.
   * <br> Default is false.
   */
  public boolean isReturnIfSignatureWasCanceled()
  { return isTrue(
      new String[] {"welroren.secarchive.returnifsignaturewascanceled",
                    "welroren.secarchive.returnifsignaturewascancelled"},
     false); }
  
 
  /** Returns the file sorting criterion.
    * <br>Default is -1.
    */
  public int getSortFilesCriterion()
  { return getProperties().
          getPropertyInt(
              "welroren.secarchive.sortfilescriterion", -1); }

  /** Returns the directory sorting criterion.
    * <br>Default is -1.
   */
  public int getSortDirsCriterion()
  { return getProperties().
          getPropertyInt(
              "welroren.secarchive.sortdirscriterion", -1); }

  /** Returns the caller name for the debug result path
    * or the caller name 'APP_VERIFY_REQUESTOR' as default.
    */
  public String getDebugResultPathCaller()
  { return getProperties().
      getProperty(
        "welroren.secarchive.debugresultpath.caller",
        getProperties().getProperty("debugresultpath.caller", 
                                    "APP_VERIFY_REQUESTOR")); }
  
  /** Returns the PIN to access the debug result path.
    */
  public String getDebugResultPathPin()
  { return getProperties().
      getProperty(
          "welroren.secarchive.debugresultpath.pin", 
          getProperties().getProperty("debugresultpath.pin", 
                                      "123456")); }
  
  /** Returns true if the VBG mode is enabled. Default is false.
    */
  public boolean isVbgMode()
   { return isTrue("welroren.secarchive.vbgmode", false); }

  /**Returns the path of the debug result dir path stored in the properties file,
    * if defined, otherwise NULL.
    */
  public String getDebugResultPath()
  { return getProperties().
      getProperty(
          "welroren.secarchive.debugresultpath",
          getProperties().getProperty("debugresultpath")); }

  /** Returns a boolean flag specifying that a number should
    * be shown before the document name, e.g. <tt>1: 197.tiff</tt>.
    * <br> Default is true.
    */
  public boolean isShowNrBeforeDocName() {
	  // Both the prefixed and the short key are passed, so either spelling in the configuration
	  // file is recognised. The default here is true, so the number before the document name is
	  // shown unless it is switched off. This differs from the page-number label below, which
	  // defaults to false.
	  return isTrue(
	      new String[] {"welroren.secarchive.shownrbeforedocname",
	                    "shownrbeforedocname"},
	     true);
  }

  /** Returns a boolean flag specifying that the document pages are labeled with page numbers.
    * <br> Default is false.
    */
  public boolean isLabelDocumentPagNr() {
	  // The key spells "pagnr", not "pagenr". A configuration entry must use this exact spelling
	  // in either the prefixed or the short form, or the default of false applies.
	  return isTrue(
	      new String[] {"welroren.secarchive.labeldocumentpagnr",
	                    "labeldocumentpagnr"},
	      false); }

  /**  Returns a boolean flag indicating that a second dialog be shown in case
    * of an image deviation.
    * <br> Default is <code>true</code>.
    */
  public boolean isImageDeviationShowSecondDialog()
   { return isTrue("welroren.secarchive.imagedeviation.showseconddialog", true); }
   
  /** Returns the font size of the document table.
    * <br> Default is 12.
    */
  public int getTableFontSize()
  {  return getProperties().getPropertyInt
      ("welroren.secarchive.tablefontsize", 12); }

  /** Returns the dialog color.
    * <br> Default is RGB (0, 51, 102).
    */
  public Color getDialogColor()
  { return getProperties().getPropertyColor
      ("welroren.secarchive.dialogcolor", new Color(0, 51, 102)); }
  
  /** Returns the height of the button 'select'. 
    * <br> Default is 34 pixel.
    */
  public int getSelectButtonHeight()
  { return getProperties().getPropertyInt
     ("welroren.secarchive.selectbuttonheight", 34); }
  
  /** Returns a flag specifying whether the cancel button reads 'cancel'.
    * <br> Default is true.
    */
  public boolean isCancelButtonReadsCancel()
  {return isTrue
    ("welroren.secarchive.cancelbuttonreadscancel", true); }
  
  /** Returns a flag specifying that the select button is to be
    * disabled while signing.
    * <br> Default is false.
    */
  public boolean isDisableSelectWhenSigning()
  {return isTrue
    ("welroren.secarchive.disableselectwhensigning", false); }

  /** Returns flag specifying if the first and last document be shown only.
    * <br> Default is false.
    */
  public boolean isFirstAndLastDocumentOnly()
  {return isTrue
    ("welroren.secarchive.firstandlastdocumentonly", false); }
  
  /** Returns flag specifying if the error messages include the deletion.
    * <br> Default is false.
    */
  public boolean isErrorMessageIncludesDeletion()
  {return isTrue
    ("welroren.secarchive.errormessageincludesdeletion",false); }

  /** Returns the flag of property 'calldocumentdocument'.
    * <br> Default is true.
    */
  public boolean isCallDocumentDocument()
  {return isTrue
    ("welroren.secarchive.calldocumentdocument", true); }
  
  /** Returns whether the first and last document must be checked additionally.
    * <br> Default is false.
    */
  public boolean isMustCheckFirstAndLastDocumentAdditionally()
  { return isTrue
    ("welroren.secarchive.mustcheckfirstandlastdocumentadditionally", 
    			false); }

	/**
	   * Returns true, if page selection is enabled.
	   * <br> Default is false.
	 */
  public boolean isPageSelection()
  { return isTrue(
      "welroren.secarchive.ispageselection", 
      false); }

  /**
   * Returns the receiver email address.
   */
  public String getEmailReceiver()
  { return getProperties().
         getProperty(
             "secsignerapi.email.receiver"); }

  /**
   * Returns the sender email address.
   */
  public String getEmailSender()
  { return getProperties().getProperty("secsignerapi.email.sender"); }

  /** Returns the SMTP server configured as 'secsignerapi.email.sendto'.
    */
  public SmtpHostPort getSendToSmtpServer()
  { return getGeneralSmtpServer("secsignerapi.email.sendto"); }

  /**
   * Returns true, if the process should stop after signing.
   * <br> Default is false.
   */
  public boolean isStopAfterSigning()
  { return isTrue(
      "welroren.secarchive.stopaftersigning",
      false); }

  /**
   * Returns true if the semaphore file should be restored
   * if signing was canceled or false if not.
   * <br> Default is true.
   */
  public boolean isRestoreSemaphoreIfCanceled()
  { return isTrue(
      new String[] {"welroren.secarchive.restoresemaphoreifcanceled",
                    "welroren.secarchive.restoresemaphoreifcancelled"},
      true); }
 
  /** Returns true, if streams are to be yielded to the SecSigner.
    * <br> Default is false.
    */
  public boolean isYieldStreamsToSecSigner()
  { return isTrue(
      "welroren.secarchive.yieldstreamstosecsigner",
      false); }
  
  /** Returns the resource jar file name.
    * <br>See {@link #getResourceJarName(boolean) }.
    */
  @Override
  public String getResourceJarName()
   throws IOException {
  	// The no-argument form always passes true to the one-argument overload. Callers that need the
  	// other variant must call that overload directly, because no property in this class selects
  	// it.
  	return getResourceJarName(true); 
  }
  
  
  /**
   * Returns true if the page selection is controlled by keyboard.
   * <br> Default is false.
   */ 
  public boolean isKeyboardControlsPageSelection() { 
   	// Only the prefixed key is read and there is no short-key fallback. Keyboard control of page
   	// selection stays off unless the key is set to true.
   	return isTrue("welroren.secarchive.keyboardcontrolspageselection", false);
  }
   
   /**Returns a flag specifying if the signature is written to a temporary file first.
    * <br> Default is false.
    */
    public boolean isTempSignatureFileFirst() { 
    	// Only the prefixed key is read, and the default is false. Writing the signature to a
    	// temporary file first is therefore enabled only by an explicit setting.
    	return isTrue("welroren.secarchive.tempsignaturefilefirst",false);
    }
   
}

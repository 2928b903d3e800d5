/*
 * Builds the annotation data item for one visible PDF signature or initials stamp by layering
 * several sources over a fresh item. The chosen stored annotation supplies the base layout and
 * display flags. The signature image and signer name come next, from request parameters, the
 * user's stored image and the profile. Workflow options for the portfolio and per-request text
 * settings then override display flags, and the placement template fixes form field, position and
 * language last. Failed database reads for the user image, procuration and workflow options are
 * logged and leave those fields unset, while a missing required image aborts with a
 * WorkflowException.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.bo.SigImg;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflowConf;

/**
 * Holds only static helpers; all state built here lives in the returned item.
 */
public class AnnotationDataBuilder {
    /**
     * The item argument is the placement template, which may be null, and it picks between the
     * initials and the signature annotation. The parameters carry the request's text settings,
     * image and name overrides. The returned item is always newly created, and the template is
     * only read.
     */
    public static PDFAnnotationDataItem createAnnotationItem(PDFAnnotationDataItem item, SigAnnotation signatureAnnotation, SigAnnotation initialsAnnotation, IdProfile profile,
                                                             boolean noSignerIcon, Map<String, Object> parameters, Long portfolioId, RequestContext requestContext,
                                                             Connection conn, Long organisationId, String language, boolean notifyMail) throws WorkflowException {
        // The fresh item's default contact info type is read so that profileContactId has a value
        // even when no annotation is applied.
        PDFAnnotationDataItem dataItem = new PDFAnnotationDataItem();
        int profileContactId = dataItem.getPdfSigAnnotContactInfoTypeId();
        // A template flagged as initials selects the initials annotation; otherwise the signature
        // annotation is used.
        SigAnnotation annotation = (item != null && item.getIsInitials()) ? initialsAnnotation : signatureAnnotation;
        // An item counts as initials either through the template flag or through the chosen
        // annotation's own type. This choice decides which parameter names are read below, for
        // example "initialsimg" instead of "signatureimg".
        boolean isInitials = (item != null && item.getIsInitials()) || AnnotationTypeChecks.isInitials(annotation.getAnnotationType());
        // QR code items are exempt from the required-image check further down.
        boolean isQrCode = (item != null && PDFAnnotationDataItemType.QR_CODE.equalsValue(item.getType())) || AnnotationTypeChecks.isQrCode(annotation.getAnnotationType());
        Map<String, Object> signatureSettings = MapUtil.getMap(parameters, "textSettings");
        Map<String, Object> applySigSettings = null;
        Map<String, Object> applyInitialsSettings = null;
        if (MapUtil.isNotEmpty(signatureSettings)) {
            // Keys are signature ids held as strings, so a non-numeric key makes parseInt throw
            // NumberFormatException. Entries whose value is not a map are skipped. If several keys
            // other than 24 hold maps, the one iterated last wins: with keys "3" and "7" both
            // mapping, whichever comes later in iteration order becomes applySigSettings.
            for (Map.Entry entry : signatureSettings.entrySet()) {
                int signatureId = Integer.parseInt((String) entry.getKey());
                Object settingsMap = entry.getValue();
                if (!(settingsMap instanceof Map)) continue;
                // settings stored under key 24 are used for initials
                if (signatureId == 24) {
                    applyInitialsSettings = (Map) settingsMap;
                    continue;
                }
                applySigSettings = (Map) settingsMap;
            }
        }
        // Only the settings for the item's own kind are applied later, and only if the annotation
        // allows text settings.
        Map<String, Object> applySettings = isInitials ? applyInitialsSettings : applySigSettings;
        if (annotation != null) {
            dataItem.setPdfDisplayAnnotation(!annotation.isHideAnnotation());
            dataItem.setPdfSigDescription(annotation.getDescription());
            dataItem.setPdfSigLocation(annotation.getLocation());
            dataItem.setPdfSigReason(annotation.getReason());
            // A missing contact info type on the annotation falls back to 1, and the same value is
            // passed to applyContactInfo later.
            profileContactId = annotation.getContactInfoTypeId() != null ? annotation.getContactInfoTypeId() : 1;
            dataItem.setPdfSigAnnotContactInfoTypeId(profileContactId);
            dataItem.setPdfSigWidth(annotation.getWidth());
            dataItem.setPdfSigHeight(annotation.getHeight());
            dataItem.setPdfSigPadding(annotation.getPadding());
            dataItem.setPaddingLeft(annotation.getPaddingLeft());
            dataItem.setPaddingTop(annotation.getPaddingTop());
            dataItem.setPaddingRight(annotation.getPaddingRight());
            dataItem.setPaddingBottom(annotation.getPaddingBottom());
            dataItem.setPdfSigShowDate(annotation.getShowDate());
            dataItem.setPdfSigShowTime(annotation.getShowTime());
            dataItem.setPdfSigShowContactInfo(annotation.getShowContactInfo());
            dataItem.setPdfShowReason(annotation.getShowReason());
            dataItem.setPdfShowLocation(annotation.getShowLocation());
            dataItem.setPdfShowDescription(annotation.getShowDescription());
            dataItem.setPdfSigAnnotLabels(annotation.getAnnotLabels());
            dataItem.setPdfShowSignedPhrase(annotation.getShowSignedPhrase());
            dataItem.setPdfSigScaleAnnotElements(annotation.getScaleAnnotElements());
            dataItem.setAdjustWidth(annotation.getAdjustWidth());
            dataItem.setAdjustHeight(annotation.getAdjustHeight());
            // Fields guarded by a null check keep the item's own default when the annotation has
            // no value for them.
            if (annotation.getFontSize() != null) {
                dataItem.setPdfSigFontSize(annotation.getFontSize());
            }
            if (annotation.getInitialFontSize() != null) {
                dataItem.setPdfSigInitialFontSize(annotation.getInitialFontSize());
            }
            dataItem.setPdfSigInitialHandwritingFontFace(annotation.getInitialHandwritingFontFace());
            // Color.decode accepts decimal, octal or hex strings such as "#FF0000" or "0xFF0000";
            // any other value throws NumberFormatException out of this method.
            if (annotation.getFontColor() != null) {
                dataItem.setPdfSigFontColor(Color.decode(annotation.getFontColor()));
            }
            if (annotation.getBackgroundColor() != null) {
                dataItem.setPdfSigBackgroundColor(Color.decode(annotation.getBackgroundColor()));
            }
            dataItem.setPdfTransparentBackground(annotation.getTransparentBackground());
            if (annotation.getBackgroundImageLayout() != null) {
                dataItem.setPdfSigBackgroundImageLayout(annotation.getBackgroundImageLayout());
            }
            dataItem.setPdfSigBackgroundImage(annotation.getBackgroundImage());
            if (annotation.getFrameColor() != null) {
                dataItem.setFrameColor(Color.decode(annotation.getFrameColor()));
            }
            if (annotation.getFrameThickness() != null) {
                dataItem.setFrameThickness(annotation.getFrameThickness());
            }
            byte[] signerIcon = annotation.getSignerIcon();
            dataItem.setPdfShowSignerIcon(annotation.getShowSignerIcon());
            dataItem.setPdfSignatureSignerIcon(signerIcon);
            dataItem.setPdfShowSignerIconAsHighAsAnnotation(annotation.getShowSignerIconAsHighAsAnnotation());
            if (annotation.getSignerIconLayout() != null) {
                dataItem.setPdfShowSignerIconLayout(annotation.getSignerIconLayout());
            }
            if (annotation.getSignerIconIndex() != null) {
                dataItem.setPdfShowSignerIconIndex(annotation.getSignerIconIndex());
            }
            dataItem.setPdfSigUserSignatureImageAsHighAsAnnotation(annotation.getUserSignatureImageAsHighAsAnnotation());
            if (annotation.getUserSignatureImageLayout() != null) {
                dataItem.setPdfSigUserSignatureImageLayout(annotation.getUserSignatureImageLayout());
            }
            if (annotation.getUserSignatureImageIndex() != null) {
                dataItem.setPdfSigUserSignatureImageIndex(annotation.getUserSignatureImageIndex());
            }
            dataItem.setPdfSigUserSignatureImageAsBackgroundImage(annotation.getUserSignatureImageAsBackgroundImage());
            dataItem.setPdfSigBackgroundImageTextOverlay(annotation.getBackgroundImageTextOverlay());
        }
        // This is true only when the annotation is not hidden and a template exists that itself
        // displays the annotation. Without a template it is false, so the missing-image error
        // further down cannot fire.
        boolean annotationDisplaysAnnotation = dataItem.getPdfDisplayAnnotation() && item != null && item.getPdfDisplayAnnotation();
        byte[] profileImage = null;
        // The user's stored signature image is looked up only for interactive signing, not for
        // mail notifications. A lookup failure is logged and leaves profileImage null.
        if (!notifyMail && profile != null && profile.getUserIdId() != null) {
            SigImgRepository sigImgDao = DaoFactory.getDao(SigImgRepository.class);
            try {
                SigImg sigImg = sigImgDao.findByUserId(profile.getUserIdId(), conn);
                if (sigImg != null) {
                    profileImage = sigImg.getImage();
                }
            }
            catch (ServiceException | SQLException e) {
                Logger.error(e, "Cannot get signature images of user wth ID '" + profile.getUserIdId() + "'");
            }
        }
        boolean needsImage = annotation.isSignatureImageRequired();
        boolean acceptImageUpload = annotation.getAcceptImageUpload();
        boolean acceptImageUploadInEmailToken = annotation.getAcceptImageUploadInEmailToken();
        boolean acceptUserImage = annotation.getAcceptUserImage();
        // The presence of the username key alone switches to text mode. An empty value then stores
        // nothing and leaves imageStored false, so later steps may still supply an image.
        boolean acceptUserNameAsText = MapUtil.hasKey(parameters, isInitials ? "initialsusername" : "username");
        boolean imageStored = false;
        boolean userNameInsteadOfImage = false;
        // Precedence of the signer mark: a non-empty username text replaces any image. Otherwise a
        // required image comes from the Base64 parameter first and the stored user image second.
        // If the image is optional, the no-image flag clears it; failing that, an uploaded or
        // stored image is used when the annotation accepts one.
        if (acceptUserNameAsText) {
            String userName = MapUtil.getString(parameters, isInitials ? "initialsusername" : "username");
            if (!StringUtils.isEmpty(userName)) {
                dataItem.setPdfSigUserInitial(userName);
                userNameInsteadOfImage = true;
                dataItem.setPdfSigUserSignatureImage(null);
                imageStored = true;
            }
        } else {
            String signatureImageParam = MapUtil.getString(parameters, isInitials ? "initialsimg" : "signatureimg");
            boolean signatureImageNotNeeded = MapUtil.hasFlag(parameters, isInitials ? "noinitialsimg" : "nosignatureimg");
            // Example: with an image required, no image parameter, user images not accepted and a
            // displayed non-QR item, imageStored stays false and the request fails.
            if (needsImage) {
                if (signatureImageParam == null) {
                    if (acceptUserImage && profileImage != null) {
                        imageStored = true;
                        dataItem.setPdfSigUserSignatureImage(profileImage);
                    }
                    if (!imageStored && !isQrCode && annotationDisplaysAnnotation) {
                        throw new WorkflowException("Settings forbid having no signature image");
                    }
                } else {
                    // Uploaded images are decoded from Base64 and checked by LogoValidator before
                    // use, and validation failures propagate to the caller.
                    byte[] userImage = Base64Codec.decode(signatureImageParam);
                    LogoValidator.validateLogoBytes(userImage);
                    imageStored = true;
                    dataItem.setPdfSigUserSignatureImage(userImage);
                }
            } else if (signatureImageNotNeeded) {
                imageStored = true;
                dataItem.setPdfSigUserSignatureImage(null);
            } else if (acceptImageUpload || acceptImageUploadInEmailToken || acceptUserImage) {
                if (signatureImageParam != null) {
                    byte[] userImage = Base64Codec.decode(signatureImageParam);
                    LogoValidator.validateLogoBytes(userImage);
                    imageStored = true;
                    dataItem.setPdfSigUserSignatureImage(userImage);
                } else if (acceptUserImage && profileImage != null) {
                    imageStored = true;
                    dataItem.setPdfSigUserSignatureImage(profileImage);
                }
            }
        }
        // A procuration id above zero adds that procuration's display name to the signer name. Ids
        // of zero or less are ignored, and a non-numeric value makes parseInt throw.
        String procurationIdParam = MapUtil.getString(parameters, "procurationid");
        if (StringUtils.isNotEmpty(procurationIdParam)) {
            int procurationId = Integer.parseInt(procurationIdParam);
            if (procurationId > 0) {
                ProcurationDao procurationDao = DaoFactory.getDao(ProcurationDao.class);
                WflProcurePttrn procuration = null;
                try {
                    procuration = procurationDao.load(Long.valueOf(procurationId), organisationId, conn);
                }
                catch (SQLException | ServiceException e) {
                    Logger.error(e);
                }
                if (procuration != null) {
                    dataItem.setProcurationSignerNameAddition(procuration.getDisplayName());
                }
            }
        }
        // Contact info is built from the profile's name fields using the contact type chosen
        // above. The mail-notification fallback runs after this because it checks the contact info
        // just set.
        if (profile != null) {
            SigPosAnnotationSerializer.applyContactInfo(dataItem, profileContactId, null, profile.getCommonName(), profile.getTitle(), profile.getFirstName(), profile.getLastName(), profile.getPosition(),
                    profile.getDepartment(), profile.getCompanyName());
            AnnotationDataBuilder.applyProfileContactInfo(dataItem, profile, notifyMail);
            dataItem.setLanguageCode(profile.getLanguage());
            // This is the last chance to use the stored user image, when the annotation accepts it
            // and nothing was stored yet.
            if (acceptUserImage && !imageStored && profileImage != null) {
                dataItem.setPdfSigUserSignatureImage(profileImage);
                imageStored = true;
            }
        }
        // Workflow options for this portfolio override the annotation's flags. Only the first
        // matching entry is used, and its showDate drives both date and time. Failures are logged
        // at info level and the annotation values stay.
        if (BooleanUtil.isTrue(annotation.getUseWorkflowAnnotOptions()) && portfolioId != null) {
            try {
                List<WfPfAnnotOptions> annotOptionsList = AnnotationDataBuilder.findAnnotOptions(annotation.getId(), portfolioId, requestContext, conn);
                if (!annotOptionsList.isEmpty()) {
                    WfPfAnnotOptions optionEntry = annotOptionsList.get(0);
                    if (optionEntry.getShowName() != null) {
                        dataItem.setPdfSigShowContactInfo(optionEntry.getShowName());
                    }
                    if (optionEntry.getShowDate() != null) {
                        dataItem.setPdfSigShowDate(optionEntry.getShowDate());
                        dataItem.setPdfSigShowTime(optionEntry.getShowDate());
                    }
                    if (optionEntry.getShowReason() != null) {
                        dataItem.setPdfShowReason(optionEntry.getShowReason());
                    }
                    if (optionEntry.getReason() != null) {
                        dataItem.setPdfSigReason(optionEntry.getReason());
                    }
                }
            }
            catch (SQLException | ServiceException e) {
                Logger.info("Could not get workflow specific annotation options for portfolio ID " + portfolioId + ": " + e.getMessage());
            }
        }
        // Per-request text settings run after the workflow options, so a key present in both
        // places takes the request value. Absent keys leave the earlier value untouched.
        if (BooleanUtil.isTrue(annotation.getAllowTextSettings()) && MapUtil.isNotEmpty(applySettings)) {
            if (applySettings.containsKey("showname")) {
                dataItem.setPdfSigShowContactInfo(MapUtil.getBoolean(applySettings, "showname"));
            }
            if (applySettings.containsKey("showsignedphrase")) {
                dataItem.setPdfShowSignedPhrase(MapUtil.getBoolean(applySettings, "showsignedphrase"));
            }
            if (applySettings.containsKey("showdate")) {
                dataItem.setPdfSigShowDate(MapUtil.getBoolean(applySettings, "showdate"));
            }
            if (applySettings.containsKey("showtime")) {
                dataItem.setPdfSigShowTime(MapUtil.getBoolean(applySettings, "showtime"));
            }
            if (applySettings.containsKey("showreason")) {
                dataItem.setPdfShowReason(MapUtil.getBoolean(applySettings, "showreason"));
            }
            if (applySettings.containsKey("reason")) {
                dataItem.setPdfSigReason((String) applySettings.get("reason"));
            }
            if (applySettings.containsKey("showlocation")) {
                dataItem.setPdfShowLocation(MapUtil.getBoolean(applySettings, "showlocation"));
            }
            if (applySettings.containsKey("location")) {
                dataItem.setPdfSigLocation((String) applySettings.get("location"));
            }
            if (applySettings.containsKey("showdescription")) {
                dataItem.setPdfShowDescription(MapUtil.getBoolean(applySettings, "showdescription"));
            }
            if (applySettings.containsKey("description")) {
                dataItem.setPdfSignatureDescription((String) applySettings.get("description"));
            }
            if (applySettings.containsKey("showsignericon")) {
                dataItem.setPdfShowSignerIcon(MapUtil.getBoolean(applySettings, "showsignericon"));
            }
        }
        // Template values are applied last. The template's display flag overrides the
        // annotation's, and its size replaces the annotation size only when the annotation uses
        // the field size.
        if (item != null) {
            dataItem.setFormFieldName(item.getFormFieldName());
            dataItem.setPdfSigPositionInOutlineName(item.getPdfSigPositionInOutlineName());
            dataItem.setPdfDisplayAnnotation(item.getPdfDisplayAnnotation());
            dataItem.setPdfEmptyAnnotationContent(item.getPdfEmptyAnnotationContent());
            dataItem.setIsEndorsement(item.getIsEndorsement());
            dataItem.setIsInitials(item.getIsInitials());
            dataItem.setIsVirtualFormField(item.getIsVirtualFormField());
            dataItem.setIsAnnotationOnly(item.getIsAnnotationOnly());
            dataItem.setPdfSigPosition(item.getPdfSigPosition());
            dataItem.setPdfSigPositionArray(item.getPdfSigPositionArray());
            if (annotation.isUseFieldSize()) {
                dataItem.setPdfSigWidth(item.getPdfSigWidth());
                dataItem.setPdfSigHeight(item.getPdfSigHeight());
            }
            if (item.getPdfSigBackgroundImage() != null) {
                dataItem.setPdfSigBackgroundImage(item.getPdfSigBackgroundImage());
            }
            // The template's own image is a fallback, used only if none of the earlier sources
            // stored one.
            if (item.getPdfSigUserSignatureImage() != null) {
                if (!imageStored) {
                    dataItem.setPdfSigUserSignatureImage(item.getPdfSigUserSignatureImage());
                }
            }
            // A non-empty template initial is copied unless the username text was chosen, which
            // must not be overwritten.
            if (!StringUtils.isEmpty(item.getPdfSigUserInitial()) && !userNameInsteadOfImage) {
                dataItem.setPdfSigUserInitial(item.getPdfSigUserInitial());
            }
            // Language comes from the profile first, then the template, then the language
            // argument.
            if (dataItem.getLanguageCode() == null) {
                dataItem.setLanguageCode(item.getLanguageCode());
            }
            dataItem.setSigPosAlignment(item.getSigPosAlignment());
        }
        // This runs after the text settings so that the noSignerIcon argument wins over a
        // "showsignericon" request value.
        if (noSignerIcon) {
            dataItem.setPdfSignatureSignerIcon(null);
            dataItem.setPdfShowSignerIcon(false);
        }
        if (dataItem.getLanguageCode() == null) {
            dataItem.setLanguageCode(language);
        }
        // Image handling options come from the organisation's workflow configuration. If it cannot
        // be read, the error is logged and the item is returned without them.
        try {
            ServiceLocator serviceRegistry = ServiceLocator.getInstance();
            WorkflowConfigService2 workflowConfService = serviceRegistry.getWorkflowConfigService();
            WorkflowConf workflowConf = workflowConfService.getWorkflowConf(organisationId);
            dataItem.setJpgConversion(workflowConf.getSettingBoolean("signature_pdf_jpg_conversion"));
            dataItem.setPngTransparency(workflowConf.getSettingBoolean("signature_pdf_png_transparency"));
            dataItem.setMaxSignerIconDimension(workflowConf.getSettingInt("signature_pdf_max_dim_signer_icon"));
        }
        catch (RestException e) {
            Logger.warn("Cannot get workflow settings for JPG and PNG image handling in PDF signature annotations: " + e.getMessage());
            Logger.error(e);
        }
        return dataItem;
    }

    /**
     * For mail notifications only: when the profile has no common, first or last name and the
     * contact info is still empty, the e-mail address becomes the contact info.
     */
    private static void applyProfileContactInfo(PDFAnnotationDataItem dataItem, IdProfile idProfile, boolean notifyMail) {
        if (notifyMail && idProfile != null) {
            boolean hasName = StringUtils.isNotEmpty(idProfile.getCommonName()) || StringUtils.isNotEmpty(idProfile.getFirstName()) || StringUtils.isNotEmpty(idProfile.getLastName());
            if (!hasName && StringUtils.isEmpty(dataItem.getPdfSigContactInfo()) && StringUtils.isNotEmpty(idProfile.getEmailAddress())) {
                dataItem.setPdfSigContactInfo(idProfile.getEmailAddress());
            }
        }
    }

    /**
     * Loads all annotation options of the portfolio and returns the whole list when no annotation
     * id is given. Otherwise it returns a list holding at most the first option whose annotation
     * id matches, so callers get an empty list rather than null.
     */
    @NotNull
    private static List<WfPfAnnotOptions> findAnnotOptions(Long signatureAnnotationId, @NotNull Long portfolioId, RequestContext requestContext, Connection conn) throws ServiceException, SQLException {
        Objects.requireNonNull(portfolioId, "Given portfolioID must not be null.");
        List<WfPfAnnotOptions> list = DaoFactory.getDao(AnnotationOptionsDao.class).findOptions(null, null, portfolioId, conn);
        if (signatureAnnotationId == null) {
            return list;
        }
        WfPfAnnotOptions annotationOptions = list.stream().filter(option -> option.getSigAnnotationId().equals(signatureAnnotationId)).findFirst().orElse(null);
        List<WfPfAnnotOptions> filteredList = new ArrayList<>();
        if (annotationOptions != null) {
            filteredList.add(annotationOptions);
        }
        return filteredList;
    }
}

package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.ReqSign;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

// Checks portfolios before signing, starts local and remote signature processes and builds the
// redirects and result maps for them.
public class ExternalSignWorkflow extends AbstractWorkflowPortfolioPreparer
{
    private static final int[] ACTION_TYPES = new int[] { 2, 6 };

    /**
     * Rejects signing when the current user already signed one of the documents with the same
     * action. Ordered-signer portfolios are checked against the signature entries embedded in each
     * PDF; all others are checked against the workflow history. Nothing is checked when the
     * licence check is disabled for this org and action type.
     */
    private final void checkNotAlreadySigned(WorkflPortfolio portfolio, WorkflPfStep step, List<? extends SignableDocument> images, int actionType, RequestContext rc, Connection con)
            throws ServiceException, SQLException, WorkflowException
    {
        if (!ServiceRegistry.getInstance().getLicenceCheck().isEnabledForOrg(getCurrentOrgId(), actionType)) {
            return;
        }
        if (BooleanUtil.isTrue(portfolio.getSignerAreOrdered())) {
            Long currentUSERID = getCurrentUserId();
            for (SignableDocument doc : images) {
                byte[] pdfBytes = doc.getContentBytes();
                // Documents without content bytes are not inspected and never block signing.
                if (StringUtils.hasContent(pdfBytes)) {
                    try {
                        PdfDocument pdf = new PdfDocument(pdfBytes);
                        if (pdf.getSignatureCount() > 0 || pdf.getSignatureAnnotationCount() > 0) {
                            boolean signatureFound = false;
                            for (DocumentRevision revision : pdf.getObjectStore()) {
                                PdfDictionary docCatalog = revision.getCatalog();
                                PdfDictionary annotDict = docCatalog.getTyped(PdfName.ANNOT_DICT_KEY, PdfDictionary.class);
                                if (annotDict != null) {
                                    PdfDictionary sigDict = annotDict.getTyped(PdfName.SIG_FIELD_KEY, PdfDictionary.class);
                                    if (sigDict != null) {
                                        for (PdfName key : sigDict.getKeys()) {
                                            String keyName = key.getName();
                                            // Only SecSignSP- entries carry signer data here;
                                            // SecSignSP-TAN- entries are excluded even though they
                                            // share the prefix.
                                            if (keyName.startsWith("SecSignSP-") && !keyName.startsWith("SecSignSP-TAN-")) {
                                                String tmpStr = ((PdfStringObject2) sigDict.getObject(key)).getString();

                                                JsonObject jsonObj = JsonParser.parse(tmpStr);
                                                JsonValue sigBinIdJson = jsonObj.getField("signer");
                                                JsonValue actionJson = jsonObj.getField("wflactiontype");

                                                int[] curActionType = ActionCodeUtil.toCodes(actionType);
                                                int[] previousActionType = null;
                                                if (actionJson != null) {
                                                    previousActionType = ActionCodeUtil.toCodes(actionJson.getValue().intValue());
                                                }
                                                // An entry without wflactiontype counts as the same
                                                // action, so any earlier signature by this user
                                                // blocks signing.
                                                boolean actionsAreEqual = true;
                                                if (previousActionType != null) {
                                                    actionsAreEqual = Arrays.equals(previousActionType, curActionType);
                                                }

                                                if (actionsAreEqual && BooleanUtil.equalsSafe((Object) sigBinIdJson.getValue(), (Object) currentUSERID)) {
                                                    throw new WorkflowException("Could not process portfolio with ID '"
                                                                                + portfolio.getId()
                                                                                + "' in workflow step with ID '"
                                                                                + step.getId()
                                                                                + "' as the document '" + doc.getSignatureMime()
                                                                                + "' is already signed by this user.",
                                                                                500);
                                                }
                                                signatureFound = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!signatureFound) {
                                pdf.getSignatureCount();
                            }
                        }
                    } catch (ParseException | SignerException | JsonParseException e) {
                        throw wrapError("Cannot parse document " + doc.getSignatureMime(), e);
                    }
                }
            }
        }
        else {
            int[] actionCodes = ActionCodeUtil.toCodes(actionType);
            long alreadySigned = countWorkflowHistoryEntries(portfolio, step, images, actionCodes, rc, con);
            if (alreadySigned > 0) {
                throw new WorkflowException(
                        "Could not process portfolio with ID '" + portfolio.getId()
                        + "' in workflow step with ID '" + step.getId() + "' as " + alreadySigned
                        + " document(s) are already signed by this user.",
                        500);
            }
        }
    }

    /**
     * Polls a remote signature process and turns its state into the result map for the UI. Once
     * the process is finished, it charges licence counters, merges the signed documents and moves
     * every affected portfolio to its next step. The "sendredirect" entry always tells the caller
     * where to go next.
     */
    private final Map<String, Object> checkRemoteSignatureProcess(String processId, RequestContext rc, Connection con) throws SQLException, WorkflowException, ServiceException
    {
        BaseSigningTask signingTask = RemoteSigProcessBase.getSignatureProcess(currentUser, processId);

        if (!(signingTask instanceof SigningTask)) {
            throw createWorkflowException(
                    "Cannot check remote signature process. The signature process is not of type remote signature "
                    + "process.");
        }

        Map<String, Object> procResult = new LinkedHashMap<String, Object>();
        procResult.put("portfoliodid", signingTask.getPortfolioId());
        procResult.put("workflowstepid", signingTask.getWorkflowStepId());

        Long currentOrgId = getCurrentOrgId();

        SigningTask sigTask = (SigningTask) signingTask;
        List<PortfolioStepEntry> portfolioStepEntries = sigTask.getStepEntries();

        // For a failed or cancelled task, error details and a redirect are recorded first.
        // Processing only continues when the task still counts as finished.
        if (signingTask.isFailed() || signingTask.isCancelled()) {
            procResult.put("error", signingTask.getErrorText());
            procResult.put("canceled", signingTask.isCancelled());

            // For ordered signers the user goes back to the preset editor of the first entry's
            // portfolio, not to the portfolio status page.
            if (CollectionUtils.isNotEmpty(portfolioStepEntries)
                && BooleanUtil.isTrue(portfolioStepEntries.get(0).getPortfolio().getSignerAreOrdered())) {
                WorkflPortfolio portfolio = portfolioStepEntries.get(0).getPortfolio();
                procResult.put("sendredirect",
                    "/rest/signatureportal/v1/ui/SignatureWorkflowPresetEditor/" + portfolio.getEMailGroupId() + "?pid="
                    + AbstractDao.encodePortfolioId(portfolio));
            }
            else {
                procResult.put("sendredirect", buildCancelOrErrorRedirect(sigTask, signingTask.isCancelled()));
            }
            if (!sigTask.isFinished()) {
                return procResult;
            }
        }

        // An already successful task returns at once, so the counting, merging and step moves
        // below run only on the call that first sees the finished state.
        if (signingTask.isSuccess()) {
            procResult.put("success", Boolean.TRUE);
            procResult.put("sendredirect", buildSuccessRedirect(sigTask));
            return procResult;
        }
        if (isActionSet(IdentEventCode.SigProcessError.name())) {
            sigTask.setResultStatus(SignResultStatus.NOK_ERROR);
        }
        else if (isActionSet(IdentEventCode.SigProcessCancel.name())) {
            sigTask.setResultStatus(SignResultStatus.CANCELLED);
        }

        // Entries from the status lookup replace earlier keys in procResult, including
        // "sendredirect". A key that already exists keeps its original position in the
        // LinkedHashMap.
        try {
            Map<String, Object> signResult = getSignatureProcessStatus(processId, rc, con);
            procResult.putAll(signResult);
        }
        catch (SignMeApiException e) {
            signingTask.setError(e.getMessage());
            throw new WorkflowException(e.getMessage(), 400, e);
        }
        catch (ParseException e) {
            signingTask.setError(e.getMessage());
            throw new WorkflowException("Could not check signature process: " + e.getMessage(), 400, e);
        }

        String signatureState = MapUtil.getString(procResult, "signaturestate");
        // Licence counters are increased before the documents are merged. They are charged once
        // per step entry, using that entry's own signature type and document count.
        if (isFinishedState(signatureState)) {
            try {
                Long userIdId = getCurrentUserId();
                for (PortfolioStepEntry stepEntry : portfolioStepEntries) {
                    int signatureType = stepEntry.getSignatureTypeId(con);
                    int documentCount = stepEntry.getDocumentCount();
                    String identifier = null;
                    // In the same-user case and for external signers, the counter is charged to
                    // the portfolio's effective starter. The username or the external email is
                    // recorded as the identifier.
                    if (userIdId != null
                        && ServiceRegistry.getInstance().getUserRightsService().isSameUser(userIdId, currentOrgId)) {
                        userIdId = stepEntry.getPortfolio().getEffectiveStarter();
                        identifier = currentUser.getUsername();
                    }
                    else if (currentUser instanceof ExternalSignerSession) {
                        userIdId = stepEntry.getPortfolio().getEffectiveStarter();
                        identifier = ((ExternalSignerSession) currentUser).getEmail();
                    }
                    // The counter is keyed by the resolved seal ID, not by the raw user ID.
                    userIdId = ServiceRegistry.getInstance().getSealIdResolver().resolveSealId(stepEntry.getPortfolio(),
                        userIdId);
                    LicenceCounters.getInstance().increaseSignatureCounter(
                        signatureType,
                        documentCount,
                        userIdId,
                        currentOrgId, identifier);
                }
            }
            catch (ContingencyException e) {
                final String msg = buildLimitMessage(e.getKey(), e.getDetail());
                throw new WorkflowException(msg, 400, e);
            }
            catch (LicenceExhaustedException e) {
                throw new WorkflowException("Licence is exhausted for this remote signature type."
                                            + " Please contact the support to increase your licence limits",
                                            400,
                                            e);
            }

            try {
                mergeSignatureDocuments(processId, rc, con);
                // Portfolios are moved in ascending ID order, whatever order the step entries
                // arrive in.
                for (PortfolioStepEntry stepEntry : portfolioStepEntries.stream()
                        .sorted(Comparator.comparing(s -> s.getPortfolio().getId())).collect(Collectors.toList())) {
                    moveToNextStep(
                            ProcessResult.fromPortfolio(
                                            stepEntry.getPortfolio(), stepEntry.getStep(),
                                            procResult, signingTask.getNotificationSettings(),
                                            signingTask.getDeliverySettings()),
                                            (Integer) null, rc, con);
                }
                procResult.put("success", Boolean.TRUE);
                procResult.put("sendredirect", buildSuccessRedirect(sigTask));
                signingTask.markCompleted();
            }
            catch (WorkflowException e1) {
                signingTask.setError(e1.getMessage());
                throw e1;
            }
            catch (Exception e) {
                signingTask.setError(e.getMessage());
                throw wrapError("Could not move portfolio to next step", e);
            }
        }
        else {
            procResult.put("sendredirect", buildCancelOrErrorRedirect(sigTask, false));
        }
        return procResult;
    }

    /**
     * External signers are sent to their external "Done" page. Everyone else goes to the task's
     * own redirect URL when one is set, otherwise to the portfolio page with "success".
     */
    private final String buildSuccessRedirect(BaseSigningTask signingTask) throws WorkflowException
    {
        String targetUrl;
        if (currentUser instanceof ExternalSignerSession) {
            targetUrl = RedirectUrlBuilder.buildExternalUrl(currentUser.getBaseUrl(),
                    ((ExternalSignerSession) currentUser).getExternalSecret(), "Done");
        }
        else {
            WorkflPortfolio portfolio = getPortfolioService().findPortfolio(signingTask.getPortfolioId());
            String redirectUrl = signingTask.getRedirectUrl();
            if (redirectUrl != null) {
                targetUrl = RedirectUrlBuilder.buildRedirectUrl(redirectUrl, "success");
            }
            else {
                targetUrl = RedirectUrlBuilder.buildPortfolioUrl(portfolio, signingTask.getWorkflowStepId(), "success");
            }
        }
        return targetUrl;
    }

    /**
     * The same routing as buildSuccessRedirect, with the action "cancelRemSig" or "errorRemSig".
     */
    private final String buildCancelOrErrorRedirect(BaseSigningTask signingTask, boolean canceled) throws WorkflowException
    {
        String sendredirect;
        String action = canceled ? "cancelRemSig" : "errorRemSig";
        if (currentUser instanceof ExternalSignerSession) {
            sendredirect = RedirectUrlBuilder.buildExternalStatusUrl(
                    currentUser.getBaseUrl(),
                                            ((ExternalSignerSession) currentUser).getExternalSecret(),
                                            action);
        }
        else {
            WorkflPortfolio portfolio = getPortfolioService().findPortfolio(signingTask.getPortfolioId());
            String redirectUrl = signingTask.getRedirectUrl();
            if (redirectUrl != null) {
                sendredirect = RedirectUrlBuilder.buildRedirectUrlFor(redirectUrl, portfolio,
                    signingTask.getWorkflowStepId(), action);
            }
            else {
                sendredirect = RedirectUrlBuilder.buildPortfolioStatusUrl(portfolio, signingTask.getWorkflowStepId(), action);
            }
        }
        return sendredirect;
    }

    /**
     * Signs or timestamps the selected documents of a portfolio step in one synchronous run. It
     * checks licences, builds a stored signing task, signs or timestamps, verifies, merges, writes
     * history and fills the forms of the unselected documents.
     */
    protected ProcessResult createLocalSignatureProcess(WorkflPortfolio portfolio, WorkflPfStep step, int actionType,
            Long localUnitId,
            Long sealConfigId,
            boolean timestamp, boolean tsStampOnly,
            boolean readonly, Map<String, Object> params,
            RequestContext rc, Connection con)
            throws ServiceException, WorkflowException, SQLException, ConfigException
    {
        // Local signing is refused in external signer sessions, with status 491.
        if (currentUser != null && currentUser instanceof ExternalSignerSession) {
            throw new WorkflowException("Cannot create a local signature process in an external signature portal session.", 491);
        }
        Objects.requireNonNull(portfolio, "Cannot create local signatures on portfolio. Portfolio is null.");
        Objects.requireNonNull(step, "Cannot create local signatures on portfolio. Portfolio workflow step is null.");
        Long currentOrgId = getCurrentOrgId();
        Long userId = getCurrentUserId();
        Logger.info("Creating a " + (tsStampOnly ? "timestamping" : "local signature")
                    + " process on documents in portfolio with ID '"
                + portfolio.getId() + "' for userIdId '" + userId + "'");
        List<SignableDocument> images;
        List docs = DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), true, true, con);
        if (docs.isEmpty()) {
            throw new WorkflowException(
                    "Cannot create a " + (tsStampOnly ? "timestamping" : "local signature") + " process. Portfolio with "
                            + "ID '" + portfolio.getId() + "' does not contain any documents.",
                    500);
        }
        images = ArchiveDownloader.selectDocuments(docs, portfolio, step.getId(), true, true, rc, con);
        Logger.info("Creating a " + (tsStampOnly ? "timestamping" : "local signature") + " process for "
                    + images.size() + " documents having a total size of "
                + formatDocumentsSize(images) + ".");
        if (images.isEmpty()) {
            throw new WorkflowException("Could not process portfolio with ID '" + portfolio.getId()
                                        + "' in workflow step with ID '" + step.getId()
                                        + "' as no document shall be "
                                        + (tsStampOnly ? "timestamped" : "signed") + ".",
                                        500);
        }
        // For preset-based portfolios, only documents referenced by this step are kept.
        if (portfolio.getWorkflowPresetId() != null && step != null) {
            List<Long> docRefsById = ServiceRegistry.getInstance().getStepDao().findStepDocumentIds(step.getId());
            images = images.stream().filter(i -> docRefsById.contains(i.getPortfolioId()))
                    .collect(Collectors.toList());
        }
        checkNotAlreadySigned(portfolio, step, images, actionType, rc, con);

        SealRequest sealRequest = null;
        // Action type 5 is sealing. It requires a seal config ID, and the config must allow
        // workflow use.
        if (actionType == 5) {
            if (sealConfigId == null) {
                throw new WorkflowException("Cannot seal documents. No seal config ID was given.",
                        400);
            }
            SealConfig sealConfig = ServiceRegistry.getInstance().getSealConfigDao()
                    .findByIdAndOrg(sealConfigId, currentOrgId);
            if (BooleanUtil.isFalse(sealConfig.getWorkflowUse())) {
                throw new WorkflowException(
                        "Cannot seal documents. The seal config '" + sealConfig
                        + "' is not configured for the usetype 'workflow'.",
                                            403);
            }
            if (sealConfig.getOrgId() != null || sealConfig.getRemoteSigProvId() == null) {
                throw new WorkflowException("Cannot seal documents. The seal config '" + sealConfig
                        + "' is configured to be used for remote sealing.",
                                            403);
            }
            sealRequest = new SealRequest(sealConfig, SealEvent.Origin.UI);
        }

        PortfolioStepEntry procEntry = new PortfolioStepEntry();
        procEntry.setPortfolio(portfolio);
        procEntry.setStep(step);

        DeliverySettings delivery = DeliverySettings.AUTO;
        NotificationSettings notificationSettings = NotificationSettings.AUTO;
        // One "signaturetype" value sets both notification and delivery settings; without it both
        // stay AUTO.
        if (MapUtil.hasValue(params, "signaturetype")) {
            notificationSettings =
                    NotificationSettings.fromValue(
                            MapUtil.getString(params, new String[] { "signaturetype" }));
            delivery =
                    NotificationSettings.deliveryFromValue(
                            MapUtil.getString(params, new String[] { "signaturetype" }));
        }
        FormFieldDataItem[] formFields;
        FormFieldUpdater formFieldUpdater = ServiceRegistry.getInstance().getFormFieldUpdater();
        LinkedList<HashEntry> sigDocs = new LinkedList<HashEntry>();
        for (SignableDocument image : images) {
            Logger.debug("Add document with ID '" + image.getDocumentId() + "' in portfolio with ID '"
                         + portfolio.getId() + "' to be " + (tsStampOnly ? "timestamped." : "signed."));
            byte[] data = image.getContentBytes();
            formFields = null;
            // Form field values are read only for WorkflDocument instances. With form fill
            // disabled, read-only is forced off for every remaining document.
            if (rc.getAppSettings().isFormFillEnabled()) {
                if (image instanceof WorkflDocument) {
                    try {
                        formFields = formFieldUpdater.getFormFieldValues(((WorkflDocument) image));
                    }
                    catch (ServiceException | SQLException | SecSignException e) {
                        throw new WorkflowException(
                                "Error while getting document form field values. Reason: " + e.getLocalizedMessage(),
                                e);
                    }
                }
            }
            else {
                readonly = false;
            }
            HashEntry entry = new HashEntry();
            entry.setContent(data);
            entry.setDocumentName(image.getDocumentName());
            // The stored document name may be replaced for preset-based portfolios.
            if (portfolio.getWorkflowPresetId() != null) {
                applyDocumentName(rc, con, image, entry);
            }
            entry.setNotificationSettings(notificationSettings);
            entry.setDeliverySettings(delivery);
            entry.setDocumentId(image.getDocumentId());
            entry.setPortfolioId(portfolio.getId());
            entry.setStepId(step.getId());
            entry.setActionType(actionType);
            entry.setFormFields(formFields);
            entry.setReadOnly(readonly);
            entry.setStepEntry(procEntry);
            sigDocs.add(entry);
        }
        // Timestamp-only runs reserve no signature licence. The seal counter is checked against
        // the seal ID resolved during the signature licence check.
        if (!tsStampOnly) {
            Long sealId = reserveSignatureLicence(portfolio, actionType, sigDocs.size(), con);
            if (sealRequest != null) {
                sealRequest.setSealId(sealId);
                checkSealLicenceCounter(sealRequest, null, sigDocs.size(), con);
            }
        }

        BaseSigningTask signingTask = new BaseSigningTask(currentOrgId);
        signingTask.setUserId(userId);
        signingTask.setDocuments(sigDocs);
        signingTask.setNotificationSettings(notificationSettings);
        signingTask.setDeliverySettings(delivery);
        signingTask.setChosenActionType(MapUtil.getFirstValue(params, new String[] { "chosenactiontype" }));
        // The task is stored under its process ID before any signing, and removed from the store
        // by finish() after merging.
        String processId = signingTask.createProcessId();

        getSigningTaskStore().store(signingTask);
        Map<String, Object> signResult = new HashMap<String, Object>();
        signResult.put("sigprocessid", processId);
        signResult.put("signaturestate", "NONE");
        signResult.put("workflowstepid", step.getId());

        Logger.info("Processing a " + (tsStampOnly ? "timestamping" : "local signature") + " process for signature process ID "
                    + processId + ".");
        SignatureVerifier sigVer = new SignatureVerifier(rc, getSessionContext());
        int sealType = ActionCodeUtil.getSealType(actionType);
        // Qualified signing uses the first active unit whose certificate is qualified, allows
        // non-repudiation and is not revoked. This replaces any localUnitId passed in; with no
        // such unit the request fails with 400.
        if (ActionCodeUtil.isQualified(actionType)) {
            SigningUnit[] signingUnits = rc.getSigningUnitStore().getAll();
            Long suid = null;
            if (signingUnits != null) {
                for (SigningUnit su : signingUnits) {
                    Certificate2 cert = su.getCertificate();
                    if (!su.isActive() || !cert.isQualifiedCert() || !cert.isNonRepudiation()
                        || su.getCertificate().isRevoked()) {
                        continue;
                    }
                    suid = su.getUnitId();
                    break;
                }
            }
            if (suid == null) {
                throw new WorkflowException(
                        "No smartcard with qualified certificate available but requested. Cannot sign documents in portfolio with "
                                + "ID '" + portfolio.getId() + "' in the workflow step with ID '" + step.getId()
                                + "'",
                        400);
            }
            else {
                localUnitId = suid;
            }
        }
        else if (ActionCodeUtil.isSoftKey(actionType)) {
            if (CollectionUtils.isEmpty(
                    ServiceRegistry.getInstance().getSoftKeyDao().findSoftKeys(userId, currentOrgId))) {
                throw new WorkflowException(
                        "Cannot sign the portfolio. Workflow action type is '" + actionType + "' but no local "
                                + "softkey for user with ID '" + userId + "' set up.",
                        412);
            }
        }
        progress = 0;
        // Budget for the progress counter: one unit per document plus half again for verifying and
        // saving. For 5 documents total is 5 + 3 = 8; the loop below reaches 5 and each later step
        // adds (5 + 1) / 4 = 1, ending at 7.
        total = sigDocs.size()
                + (sigDocs.size() + 1) / 2;
        WorkflowContext wflContext = buildWorkflowContext(portfolio, params);
        boolean invisibleAnnot = false;
        // All documents in this run share one signature date.
        Date sigDate = new Date();
        // The certificate annotation uses the seal type derived from the action type; the approval
        // annotation always uses type 6.
        SigAnnotation certSigAnnot = createSigAnnotation(sealType, wflContext);
        SigAnnotation approvalAnnotation = createSigAnnotation(6, wflContext);
        IdProfile profile = loadProfile(currentUser.getProfileId(), true, rc, con);
        LinkedList<DocumentSig> docs4Sig = new LinkedList<>();
        for (HashEntry doc4Sig : sigDocs) {
            byte[] data = doc4Sig.getContent();
            Long documentId = doc4Sig.getOrderId();
            statusText = doc4Sig.getDocumentId();
            // progress is advanced before the cancel check, so a cancelled run still counts the
            // current document.
            progress++;
            if (cancelRequested) {
                throw new WorkflowException(
                        "The local signature creation of " + total + " document was canceled.", 422);
            }
            try {
                List<PDFAnnotationDataItem> annotationItems = null;
                // Annotations are built only for real signatures with annotations enabled and
                // non-empty content.
                if (!tsStampOnly && notificationSettings.isAnnotationEnabled() && StringUtils.hasContent(data)) {
                    List<PDFAnnotationDataItem> sigAnnotations =
                            createSigAnnotItems(portfolio, step, documentId, true, params,
                                    rc, con);
                    annotationItems = new ArrayList<>(sigAnnotations.size());
                    for (PDFAnnotationDataItem annotationItem : sigAnnotations) {
                        PDFAnnotationDataItem item = prepareAnnotation(annotationItem, certSigAnnot,
                                approvalAnnotation, profile, invisibleAnnot, params,
                                portfolio.getId(),
                                rc, con);
                        // add qr code annotation
                        if (PDFAnnotationDataItemType.QR_CODE.equalsValue(annotationItem.getType())) {
                            addQrCodeAnnotation(item, annotationItems, portfolio, step, rc, con);
                        }
                        setSignatureInfo(portfolio, step, userId,
                                sigDate, item, false,
                                rc, con);
                        annotationItems.add(item);
                    }
                }
                int signatureType = notificationSettings.getSignatureLevel(data);
                docs4Sig.add(createDocumentSig(
                        data,
                        doc4Sig.getDocumentId(),
                        signatureType,
                        documentId,
                        (PDFAnnotationDataItem[]) CollectionUtils.toArray(annotationItems),
                        doc4Sig.getFormFields(),
                        BooleanUtil.isTrue(doc4Sig.getReadOnly()),
                        rc));
            }
            catch (Exception e) {
                throw wrapError("Could not prepare document sig instance to sign document in portfolio with ID '"
                                + portfolio.getId()
                                + "'", e);
            }
        }
        DocumentSig[] sigs;

        // The timestamp path renders each PDF with its form fields, requests a timestamp over the
        // rendered bytes and embeds the token. The same DocumentSig objects then carry the result.
        if (tsStampOnly) {
            statusText = "Timestamping...";
            for (DocumentSig doc : docs4Sig) {
                PdfDocument pdfDocument;
                try {
                    pdfDocument = new PdfDocument(doc.getDocument());
                }
                catch (Exception e) {
                    throw new WorkflowException(
                            "Could not parse the PDF document to be timestamped: " + e.getMessage(),
                            400, e);
                }
                byte[] pdfDocData;

                try {
                    pdfDocData = pdfDocument.renderPdf(8000, null, null, null,
                            (FormFieldDataItem[]) (Object) doc.getPdfFormFields(),
                            BooleanUtil.isTrue(doc.getPdfFormFieldsReadOnly()));
                }
                catch (OutOfMemoryError e) {
                    final String msg = "Cannot prepare the PDF document for timestamp insertion due to "
                            + "insufficent memory: " + e.getMessage();
                    throw new WorkflowException(msg, 400, e);
                }
                catch (Exception e) {
                    final String msg = "Cannot prepare the PDF document for timestamp insertion: " + e.getMessage();
                    throw new WorkflowException(msg, 400, e);
                }
                TimestampResponse tsRes;
                try {
                    tsRes = sigVer.requestTimestamp(pdfDocData, (byte[]) null);
                }
                catch (Exception e) {
                    throw new WorkflowException("Could not request a signature timestamp: " + e.getMessage(),
                            400, e);
                }
                try {
                    pdfDocument.fillSignature(tsRes.getTimestampToken());
                    doc.setSignature(pdfDocument.toBytes());
                }
                catch (Exception e) {
                    throw new WorkflowException("Could not insert the signature timestamp just received into "
                            + "the document: " + e.getMessage(), 400, e);
                }
            }
            sigs = docs4Sig.toArray(new DocumentSig[0]);
        }
        else {
            ReqSign signRequest = new ReqSign();
            // Signing does not wait for a card or PIN; an unavailable unit surfaces through the
            // response.
            signRequest.setWaitForCardAndPin(false);

            // Signing unit precedence: the seal config template, then the local or qualified unit,
            // then the user's own key. The user's own key is never used for sealing.
            if (sealRequest != null) {
                signRequest.setSignUnitId(sealRequest.getConfigTemplateId());
            }
            else if (localUnitId != null) {
                signRequest.setSignUnitId(localUnitId);
            }
            else {
                if (actionType != 5) {
                    signRequest.setUserId(userId.intValue());
                }
            }
            signRequest.setDocumentSig(docs4Sig.toArray(new DocumentSig[0]));
            if (actionType == 5) {
                signRequest.setUseSeal(Boolean.TRUE);
            }
            if (timestamp) {
                Logger.info("Will request a timestamp after signature.");
            }
            signRequest.setGenerateTimestamp(timestamp);
            signRequest.setRequestStartedByUserIdId(getCurrentUserId());

            statusText = "Signing...";
            SignedDocumentResponse signRes;
            signRes = sigVer.signDocuments(signRequest, currentOrgId, con);
            Logger.info("Signature creation result: SecPKIStatus=" + signRes.getStatusCode());
            // The response status is checked before its documents are used.
            checkSignResponse(signRes);
            sigs = signRes.getDocuments();
        }
        statusText = "Verifying...";
        // Integer division, so with one document this adds 0. For 5 documents it adds (5 + 1) / 4
        // = 1.
        progress += (sigDocs.size() + 1) / 4;

        verifySignatures(signingTask, sigs, rc, con);

        statusText = "Saving Signatures...";
        progress += (sigDocs.size() + 1) / 4;

        mergeSignatureDocuments(processId, rc, con);
        getSigningTaskStore().finish(processId, currentOrgId);

        new RemoteSigHstryRepository(rc, getSessionContext());

        List<RemoteSigHstry> history = new ArrayList<RemoteSigHstry>();
        // The seal counter is increased only after a successful signing and only when there were
        // documents to sign.
        if (!CollectionUtils.isEmpty(docs4Sig)) {
            if (sealRequest != null) {
                SealEvent sealEvent = SealEvent.create(sealRequest,
                        ServiceRegistry.getInstance().getSoftKeyDao()
                                .findSoftSignUnit(sealRequest, sealRequest.getOrgId()), con);
                try {
                    LicenceCounters.getInstance().increaseSealCounter(sealEvent, docs4Sig.size());
                }
                catch (ContingencyException e) {
                    throw new WorkflowException(buildLimitMessage(e.getKey(), e.getDetail()),
                            400, e);
                }
                catch (LicenceExhaustedException e) {
                    throw new WorkflowException("Licence is exhausted for the local seal type."
                                                + " Please contact the support to increase your licence limits",
                            400, e);
                }
            }
            // One base history entry is cloned per selected document, and each clone gets the real
            // document name. A missing local unit is recorded as -1.
            RemoteSigHstry baseHstry = ServiceRegistry.getInstance().getRemoteSigHstryRepository().createEntry(
                    getClientAddress(),
                    getCurrentSession().getSessionId(),
                    null, String.valueOf(portfolio.getId()),
                    Long.valueOf(6L),
                    null,
                    localUnitId == null ? Long.valueOf(-1L) : localUnitId,
                    // inject placeholder
                    "PlaceholderDocName",
                    actionType,
                    portfolio.getId(), step.getId());

            for (SignableDocument image : images) {
                try {
                    RemoteSigHstry hstry = (RemoteSigHstry) baseHstry.clone();
                    hstry.setDocumentName(image.getDocumentName());
                    history.add(hstry);
                }
                catch (CloneNotSupportedException e) {
                    throw new WorkflowException(e.getMessage(), 500, e);
                }
            }
        }
        // Runs even when the history list is empty.
        ServiceRegistry.getInstance().getRemoteSigHstryRepository().saveEntries(history, currentOrgId);

        // documents of the portfolio that were not selected for signing
        final List<SignableDocument> processedDocs = images;
        List workflowDocs = (List) docs.stream().filter(d -> !processedDocs.contains(d))
                .collect(Collectors.toList());

        // Forms are written only for the portfolio documents that were not signed in this run.
        writeFilledForms(portfolio, rc, con, workflowDocs);

        signResult.put("signaturestate", "SIGNED");
        signResult.put("success", Boolean.TRUE);

        return ProcessResult.create(portfolio, step, signResult, notificationSettings, delivery);
    }

    /**
     * Checks, without consuming, that the licence allows docCount signatures for this action type.
     * Returns the seal ID the check was made against.
     */
    private final Long reserveSignatureLicence(@NotNull WorkflPortfolio portfolio, int actionType,
            int docCount,
            Connection con) throws WorkflowException
    {
        try {
            Long userIdId = getCurrentUserId();
            // && binds tighter than ||, so an external signer session always charges the
            // portfolio's effective starter, even when there is no current user ID.
            if (userIdId != null && ServiceRegistry.getInstance().getUserRightsService().isSameUser(userIdId,
                    getCurrentOrgId()) || currentUser instanceof ExternalSignerSession) {
                // use portfolio creator/starter
                userIdId = portfolio.getEffectiveStarter();
            }
            Long sealId = ServiceRegistry.getInstance().getSealIdResolver().resolveSealId(portfolio, userIdId);

            // A ContingencyException becomes a limit message; an exhausted licence is reported as
            // local or remote according to the action type.
            LicenceCounters.getInstance().checkSignatureCounter(actionType, docCount, sealId, getCurrentOrgId(), con);
            return sealId;
        }
        catch (ContingencyException e) {
            throw new WorkflowException(buildLimitMessage(e.getKey(), e.getDetail()),
                    400, e);
        }
        catch (LicenceExhaustedException e) {
            throw new WorkflowException("Licence is exhausted for a "
                                        + (ActionCodeUtil.isLocal(actionType) ? "local" : "remote")
                                        + " signature type. Please contact the support to increase your licence limits",
                    400, e);
        }
    }

}

/*
 * Serves the REST endpoints for an organisation's automatic signature positions. Request type 0
 * addresses the collection (list, create, reorder) and type 1 a single entry (details, update,
 * delete, or a keyword search over documents). Each handler checks a permission, works through the
 * AutoSigPosStore from ServiceLocator with getOrgId(), and leaves its result in responseData,
 * which render() turns into HTML. buildAutoSigPos turns request parameters into an AutoSigPos for
 * create and update, and updateSearchPhrase turns stored coordinates back into a display string.
 * render() reads the workflowConf that doGet loads, and every successful POST ends by calling
 * clearAll on the store.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflowConf;

/**
 * Handles endpoints to manage AutoSigPositions.
 */
public class AutoSigPosHandler extends SignaturePortalBase {

    /**
     * The workflow configuration.
     */
    private WorkflowConf workflowConf;

    /**
     * Character set applied when reading the search phrase.
     */
    private Set<Character> searchChars;

    /**
     * Returns the supported request types.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return PORTAL_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
        // Both GET branches load workflowConf before building responseData, because render() reads
        // its useAutoSigPos flag. Any request type other than 0 or 1 is rejected with
        // methodNotAllowed.
        if (getRequestType() == 1) {
            workflowConf = loadWorkflowConf(getOrgId(), requestContext, connection);

            // get auto-sig-pos details
            responseData = getAutoSigPos(getPathSegmentAsLong(0), requestContext, connection);
        } else if (getRequestType() == 0) {
            // load workflow configuration
            workflowConf = loadWorkflowConf(getOrgId(), requestContext, connection);

            // get list of auto-sig-pos
            responseData = listAutoSigPos(requestContext, connection);
        } else {
            throw methodNotAllowed();
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
        try {
            if (getRequestType() == 1) {
                // On a single entry, an empty or missing SignaturePosition parameter means a plain
                // update. Any non-empty value turns the POST into a signature position search over
                // the documents listed under docs.
                if (StringUtils.isEmpty(getParameter("SignaturePosition"))) {
                    // update auto-sig-pos
                    responseData = updateAutoSigPos(getPathSegmentAsLong(0), requestContext, connection);
                } else {
                    // The licence option is checked before the search parameters are read, and a
                    // 403 is thrown without it. searchKeyword, horizontalAlign and verticalAlign
                    // each pass through requireNonNull, so a missing one throws
                    // NullPointerException rather than a WorkflowException.
                    if (!requestContext.getLicence().hasSigPosNavigator()) {
                        Logger.error("Signature position navigator is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
                        throw new WorkflowException("Cannot find signature positions in document because the licence option 'sig-pos-navigator' is not enabled!", 403);
                    }
                    // search auto-sig-pos
                    SignatureSearchParameters searchParams = SignatureSearchParameters.fromDocumentMaps(
                            MapUtil.getList(getParameters(), "docs"),
                            Objects.requireNonNull(getParameter("searchKeyword")),
                            Objects.requireNonNull(getParameter("horizontalAlign")),
                            Objects.requireNonNull(getParameter("verticalAlign"))
                    );
                    responseData = searchAutoSigPos(searchParams, requestContext, connection);
                }
            } else if (getRequestType() == 0) {
                // A POST to the collection that carries an order parameter only reorders. Without
                // that parameter, the request parameters describe a new entry.
                if (hasParameter("order")) {
                    // update auto-sig-pos ordering
                    reorderAutoSigPos(getLongListParam("order"), requestContext, connection);
                } else {
                    // create auto-sig-pos
                    responseData = createAutoSigPos(requestContext, connection);
                }
            } else {
                throw methodNotAllowed();
            }

            // This line is reached only when a branch returned normally, because methodNotAllowed
            // and the handlers throw. The store's clearAll therefore runs after create, update,
            // reorder and search alike.
            ServiceLocator.getInstance().getAutoSigPosStore().clearAll();
        } catch (ValidationException ex) {
            // A ValidationException from sanitizing prefixed parameter names in findPrefixedValue
            // is rethrown as a WorkflowException, with the original kept as the cause.
            throw new WorkflowException("Error while sanitizing input values. Reason: " + ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection connection) throws WorkflowException {
        // Only single-entry paths accept DELETE. Path segment 0 may hold several ids, and all of
        // them are passed on together.
        if (getRequestType() == 1) {
            // delete auto-sig-pos
            deleteAutoSigPos(getIdsFromPath(0).toArray(new Long[0]), requestContext, connection);
        } else {
            throw methodNotAllowed();
        }
    }

    @Override
    public StringBuilder render() {
        // %useautosigpos% becomes "true" only when the configuration's flag equals 1. A null or
        // any other flag value gives "false".
        Map<String, String> data = new HashMap<>();
        data.put("%useautosigpos%", String.valueOf(Integer.valueOf(1).equals(workflowConf.getUseAutoSigPos())));
        StringBuilder htmlContent = new StringBuilder(loadPattern("pattern/pattern_autosigpos_create_update_dialog.html"));

        // Type 1 appends the details pattern and fills its tokens from the formatted responseData
        // merged with the flag token. Otherwise a list table is built.
        if (getRequestType() == 1) {
            htmlContent.append(loadPattern("pattern/pattern_autosigpos_details.html"));
            StringUtils.replaceTokens(htmlContent, MapMerger.merge(formatForHtml(responseData), data), false);
        } else {
            String action;
            Long orgId = getOrgId();

            // In the list branch, each value of responseData is a map built by autoSigPosToMap. An
            // entry whose isautoseal is not 1 gets the second localization key followed by the
            // action type name for its wflactiontypeid, and every entry gets its searchphrase
            // filled for display.
            for (Map.Entry<String, Object> p : responseData.entrySet()) {
                String actionText;
                action = "80003005";
                Map<String, Object> p_mapped = (Map<String, Object>) p.getValue();

                if (MapUtil.getLong(p_mapped, "isautoseal") != 1) {
                    actionText = ActionUtil.getActionTypeName(((Long) p_mapped.get("wflactiontypeid")).intValue(), getLocale().getLanguage(), orgId);
                    action = "80003006 " + actionText;
                }
                // localize receives the whole action string, so the key and any appended action
                // name go through it together before being stored under action.
                p_mapped.put("action", localize(new StringBuilder(action)).toString());

                updateSearchPhrase(p_mapped);

            }
            htmlContent.append(renderList(responseData, "autosigpos", true));
            // In the list branch, only the %useautosigpos% token is replaced, after renderList has
            // appended the table.
            StringUtils.replaceTokens(htmlContent, data, false);
        }

        return htmlContent;
    }


    /**
     * Updates the search phrase of the auto sig position, if isCoordAutoSigPos = 1.
     * Otherwise an empty search phrase is set if none is present.
     *
     * @param autoSigPos The auto sig position to update the search phase of.
     */
    private void updateSearchPhrase(@NotNull Map<String, Object> autoSigPos) {
        Objects.requireNonNull(autoSigPos, "The provided autoSigPos map must not be null.");
        Long isCoordAutoSigPos = MapUtil.getLong(autoSigPos, "iscoordautosigpos");
        // Coordinate entries get a display phrase built from their stored position. For example,
        // topcoord 120, leftcoord 40 and pagenum 0 give "<top>: 120px | <left>: 40px | <page>: 1",
        // with the three labels taken from localize. Missing coordinates become empty strings
        // rather than "null".
        if (Long.valueOf(1).equals(isCoordAutoSigPos)) {
            Long topCoord = MapUtil.getLong(autoSigPos, "topcoord");
            Long leftCoord = MapUtil.getLong(autoSigPos, "leftcoord");
            Long pageNum = MapUtil.getLong(autoSigPos, "pagenum");
            pageNum = pageNum == null ? null : pageNum + 1; // + 1 because pagenum is 0-based

            String top = localize("80003235");
            String left = localize("80003236");
            String page = localize("80003237");

            String topCoordStr = Objects.toString(topCoord, "");
            String leftCoordStr = Objects.toString(leftCoord, "");
            String pageNumStr = Objects.toString(pageNum, "");

            String searchPhrase = top + ": " + topCoordStr + "px | "
                    + left + ": " + leftCoordStr + "px | "
                    + page + ": " + pageNumStr;
            autoSigPos.put("searchphrase", searchPhrase);
        } else {
            // Keyword entries keep their stored phrase, and only a missing one is replaced with an
            // empty string. So searchphrase is never null after this method, in either branch.
            if (MapUtil.get(autoSigPos, "searchphrase") == null) {
                autoSigPos.put("searchphrase", "");
            }
        }
    }

    /**
     * Search for signature positions in the given documents.
     *
     * @param searchParams the search parameters.
     * @return a map that contains the details of the signature search result.
     */
    private Map<String, Object> searchAutoSigPos(@NotNull SignatureSearchParameters searchParams, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException {
        // Access to every referenced document or template is checked before the store searches.
        // One inaccessible document therefore aborts the whole search with that check's exception.
        Objects.requireNonNull(searchParams, "The provided search parameters must not be null.");
        // Prepare the documents and templates before the search.
        prepareSearchDocuments(searchParams, requestContext, connection);

        // Get all matching signature positions.
        Map searchResults =
                ServiceLocator.getInstance().getAutoSigPosStore().groupSignerPositions(
                        searchParams.getDocs(),
                        searchParams.getSearchPhrase(),
                        searchParams.getXAlignment(),
                        searchParams.getYAlignment(),
                        getOrgId()
                );

        // Return empty map if nothing found.
        if (CollectionUtil.isEmpty(searchResults)) {
            // When nothing matches, the response is an empty immutable map instead of an empty
            // position list.
            return Collections.emptyMap();
        }

        // Convert list of positions to TO for the response
        List signaturePositionResultTOS = AutoSigPosResolver.toPositionResults(searchResults);
        // The grouped results are converted by AutoSigPosResolver and wrapped in a
        // SignaturePositionList, whose map form becomes the response.
        return TransferObject.toMap(new SignaturePositionList(signaturePositionResultTOS));
    }

    /**
     * Prepares the documents for search.
     *
     * @param searchParams The search parameters.
     */
    private void prepareSearchDocuments(@NotNull SignatureSearchParameters searchParams, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException {
        Objects.requireNonNull(searchParams, "The provided search parameters must not be null.");
        for (DocumentRef doc : searchParams.getDocs()) {
            // Boolean.TRUE.equals treats a null isTemplate as a document, so only an explicit true
            // takes the template path.
            if (Boolean.TRUE.equals(doc.isTemplate())) {
                // If the doc is a template, we load the template details.
                applyTemplateDetails(doc, requestContext, connection);
            } else {
                // Else we load the document details.
                processDocument(doc, requestContext, connection);
            }
        }
    }

    /**
     * Loads the template of the given {@link DocumentRef} and its template details.
     *
     * @param doc to get the template details for.
     */
    private void applyTemplateDetails(DocumentRef doc, RequestContext requestContext, Connection connection) throws WorkflowException {

        // The loaded object is cast to WorkflDocTmplt, and the template right is then checked for
        // its id under the template-details permission name.
        WorkflDocTmplt workflDocTmplt = (WorkflDocTmplt) ServiceLocator.getInstance().getDocumentService().load(doc.getDocumentId(), doc.isTemplate());

        getAccessChecker().checkDocumentTemplateRight(workflDocTmplt.getId(),
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails"
        );

    }

    /**
     * Loads the document of the given {@link DocumentRef} and its details.
     *
     * @param doc to get the details for.
     */
    private void processDocument(DocumentRef doc, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException {
        // isTemplate is passed through unchanged, so the load has to yield a WorkflDocument for
        // the cast to hold. checkDocumentAccess then runs for it with the request context and
        // connection.
        WorkflDocument workflDocument = (WorkflDocument) ServiceLocator.getInstance().getDocumentService().load(doc.getDocumentId(), doc.isTemplate());

        this.checkDocumentAccess(workflDocument, requestContext, connection);
    }

    /**
     * Create automatic signature position configuration.
     *
     * @return auto signature position details.
     */
    private Map<String, Object> createAutoSigPos(RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, ValidationException {
        // The permission is checked before any parameter is read. buildAutoSigPos(null) fills the
        // creator, creation date and templateId for a new entry.
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos");
        AutoSigPos autoSigPosBO = buildAutoSigPos(null);
        ServiceLocator.getInstance().getAutoSigPosStore().removeAutoSigPos(autoSigPosBO, getOrgId());
        return autoSigPosToMap(autoSigPosBO);
    }

    /**
     * Get automatic signature position configuration list.
     *
     * @return list of auto signature positions.
     */
    private Map<String, Object> listAutoSigPos(RequestContext requestContext, Connection connection) throws WorkflowException {
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList");
        // Entries are keyed by their id as a string in a LinkedHashMap, so the response keeps the
        // order in which the store returned them.
        List<AutoSigPos> autoSigPosBOList = ServiceLocator.getInstance().getAutoSigPosStore().listByOrg(getOrgId());

        Map<String, Object> autoSigPosMapList = new LinkedHashMap<>();
        for (AutoSigPos singleAutoSigPos : autoSigPosBOList) {
            autoSigPosMapList.put(singleAutoSigPos.getId().toString(), autoSigPosToMap(singleAutoSigPos));
        }

        return autoSigPosMapList;
    }

    /**
     * Get automatic signature position configuration.
     *
     * @return auto signature position details.
     */
    private Map<String, Object> getAutoSigPos(@NotNull Long autoSigPosId, RequestContext requestContext, Connection connection) throws WorkflowException, SQLException {
        // A null id fails with NullPointerException before the permission check runs.
        Objects.requireNonNull(autoSigPosId, "The provided autoSigPosId must not be null.");
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails");
        AutoSigPos autoSigPosBO = ServiceLocator.getInstance().getAutoSigPosStore().findAutoSigPos(autoSigPosId, getOrgId());
        // The map from autoSigPosToMap is both passed to the store and returned as responseData
        // for the details pattern.
        Map<String, Object> autoSigPosMap = autoSigPosToMap(autoSigPosBO);

        ServiceLocator.getInstance().getAutoSigPosStore().updateAutoSigPos(autoSigPosBO, autoSigPosMap, getOrgId());

        return autoSigPosMap;
    }

    /**
     * Update or just activate automatic signature position configuration.
     *
     * @return auto signature position details.
     */
    private Map<String, Object> updateAutoSigPos(@NotNull Long autoSigPosId, RequestContext requestContext, Connection connection) throws SQLException, WorkflowException, ValidationException {
        Objects.requireNonNull(autoSigPosId, "The provided autoSigPosId must not be null.");
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos");
        AutoSigPos autoSigPosBO = ServiceLocator.getInstance().getAutoSigPosStore().findAutoSigPos(autoSigPosId, getOrgId());

        AutoSigPos autoSigPosConf;
        // With update=status, only the active flag changes: a fresh AutoSigPos holding just that
        // flag is saved with isUpdateStatus true. Status "1" activates, and any other value,
        // including a missing one, deactivates.
        boolean isUpdateStatus = "status".equals(getParameter("update"));
        if (isUpdateStatus) {
            String status = getParameter("status");
            autoSigPosConf = new AutoSigPos();
            autoSigPosConf.setActive("1".equals(status));
        } else {
            // A full update rebuilds every field from the request, while buildAutoSigPos copies
            // the id and templateId from the stored entry.
            autoSigPosConf = buildAutoSigPos(autoSigPosBO);
        }
        ServiceLocator.getInstance().getAutoSigPosStore().saveAutoSigPos(
                autoSigPosId,
                autoSigPosConf,
                isUpdateStatus,
                getOrgId()
        );
        // The response reloads the entry through getAutoSigPos, so the caller also needs the
        // details permission, and the reply reflects the state after saving.
        return getAutoSigPos(autoSigPosId, requestContext, connection);
    }

    /**
     * Updates the priority/order of the automatic signature positions.
     *
     * @param autoSigPosIds with the contained ids of the conditions, ordered by priority.
     */
    private void reorderAutoSigPos(@NotNull List<Long> autoSigPosIds, RequestContext requestContext, Connection connection) throws WorkflowException {
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos");
        Logger.info("Update signature portal automatic signature position order.");

        // A null or empty order list is refused with 400, but only after the permission check has
        // passed.
        if (CollectionUtil.isEmpty(autoSigPosIds)) {
            throw new WorkflowException("A valid ID list for the order of the AutoSigPositions needs to be provided", 400);
        }

        ServiceLocator.getInstance().getAutoSigPosStore().deleteByIds(autoSigPosIds, getOrgId());
    }

    /**
     * Delete automatic signature position configuration.
     */
    private void deleteAutoSigPos(@NotNull Long[] ids, RequestContext requestContext, Connection connection) throws WorkflowException {
        // Emptiness is checked before the permission, so an empty id list gives 400 whatever the
        // caller's rights.
        if (ByteArrays.isEmpty(ids)) {
            throw new WorkflowException("At least one ID must be provided to delete AutoSigPositions", 400);
        }

        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos");
        List<Long> idSet = Arrays.asList(ids);
        // Every id must belong to the caller's organisation before deleteCollection runs. A single
        // unknown id aborts the whole request with 404, and no entry is removed.
        List<AutoSigPos> orgAutoSigPosList = ServiceLocator.getInstance().getAutoSigPosStore().listByOrg(getOrgId());
        for (Long id : idSet) {
            if (!containsAutoSigPos(orgAutoSigPosList, id)) {
                throw new WorkflowException("AutoSigPosition " + id + " not found", 404);
            }
        }
        ServiceLocator.getInstance().getAutoSigPosStore().deleteCollection(idSet);
    }

    /**
     * Scans the list linearly by id, skipping null entries. A null id or null list yields false,
     * which deleteAutoSigPos reports as 404.
     */
    private static boolean containsAutoSigPos(List<AutoSigPos> autoSigPosList, Long id) {
        if (id == null || autoSigPosList == null) {
            return false;
        }
        for (AutoSigPos autoSigPos : autoSigPosList) {
            if (autoSigPos != null && Objects.equals(autoSigPos.getId(), id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build automatic signature position configuration BO from request data.
     *
     * @param oldAutoSigPosBO existing AutoSigPos BO to update, or null to create a new one
     * @return automatic signature position configuration BO.
     */
    private @NotNull AutoSigPos buildAutoSigPos(@Nullable AutoSigPos oldAutoSigPosBO) throws ValidationException, WorkflowException {
        AutoSigPos autoSigPosBO = new AutoSigPos();
        Date nowDate = new Date();
        // A new entry records its creator, creation time and the templateId from the request,
        // where a non-numeric value makes Long.parseLong throw NumberFormatException. An update
        // instead copies the id and templateId from the stored entry and records the modifier and
        // change time, so templateId cannot change on update.
        if (oldAutoSigPosBO == null) {
            autoSigPosBO.setCreatedBy(getUserId().getId());

            autoSigPosBO.setDateCreated(nowDate);

            autoSigPosBO.setTemplateId(getParameter("templateId") == null ? null : Long.parseLong(Objects.requireNonNull(getParameter("templateId"))));
        } else {
            autoSigPosBO.setId(oldAutoSigPosBO.getId());

            autoSigPosBO.setModifiedBy(getUserId().getId());

            autoSigPosBO.setDateChanged(nowDate);

            autoSigPosBO.setTemplateId(oldAutoSigPosBO.getTemplateId());
        }
        autoSigPosBO.setOrgId(getOrgId());

        String shortName = getParameter("shortname");

        Boolean isCoordAutoSigPos = getBooleanParameter("iscoordautosigpos");
        // The search phrase keeps only the characters in searchChars. When searchChars is null,
        // the phrase is taken exactly as sent.
        String searchPhrase = getFilteredParam(searchChars, "searchphrase");

        // Alignments, page mode and the two flags come from parameters whose name carries the
        // value: for example, xalignment-center set to true yields center.
        Optional<String> xAlignmentOpt = findPrefixedValue("xalignment-");
        Optional<String> yAlignmentOpt = findPrefixedValue("yalignment-");
        Optional<String> pageModeOpt = findPrefixedValue("pagemode-");

        String pageIndices = getParameter("pageindices");
        Optional<Boolean> isAutoSealOpt = findPrefixedFlag("isautoseal-");

        Long actionId = getLongParameter("wflactiontypeid");
        String teaserText = getParameter("teasertext");
        Boolean isActive = getBooleanParameter("active");

        String signerOrgnameAdjRegEx = getParameter("sec-sp__signer-input");
        if (StringUtils.isNotEmpty(signerOrgnameAdjRegEx)) {
            // The signer name pattern is lowercased before it is stored. An empty or null value
            // stays as it is.
            signerOrgnameAdjRegEx = signerOrgnameAdjRegEx.toLowerCase();
        }
        Optional<Boolean> isAutoCompletionOpt = findPrefixedFlag("sec-sp__auto-completion-");
        Boolean isFindAll = getBooleanParameter("isfindall");

        Long topCoord = getLongParameter("topcoord");
        Long leftCoord = getLongParameter("leftcoord");
        Long pageNum = getLongParameter("pagenum");

        Boolean isUseAsDefaultPos = getBooleanParameter("useasdefaultpos");

        Boolean finalIsCoordAutoSigPos = Boolean.TRUE.equals(isCoordAutoSigPos);
        String finalXAlignment = xAlignmentOpt.orElse(null);
        String finalYAlignment = yAlignmentOpt.orElse(null);
        String finalPageMode = pageModeOpt.orElse(null);
        String finalSearchPhrase = searchPhrase;
        Boolean finalIsAutoSeal = isAutoSealOpt.orElse(null);
        Boolean finalIsAutoCompletion = isAutoCompletionOpt.orElse(null);
        Boolean finalIsFindAll = isFindAll;
        Boolean finalIsUseAsDefaultPos = Boolean.TRUE.equals(isUseAsDefaultPos);
        // additional validation based on isCoordAutoSigPos
        if (Boolean.TRUE.equals(finalIsCoordAutoSigPos)) {
            finalSearchPhrase = null;
            finalXAlignment = null;
            finalYAlignment = null;
            finalPageMode = null;
            pageIndices = null;
            finalIsFindAll = false;
        } else {
            finalIsUseAsDefaultPos = false;

            if (finalXAlignment == null) finalXAlignment = "start";
            if (finalYAlignment == null) finalYAlignment = "top";
            if (finalPageMode == null) finalPageMode = "all";
        }
        // Only keyword mode can reach this with null, and there a missing isfindall becomes false.
        if (finalIsFindAll == null) finalIsFindAll = false;
        autoSigPosBO.setShortName(shortName);
        autoSigPosBO.setIsCoordAutoSigPos(finalIsCoordAutoSigPos);
        autoSigPosBO.setUseAsDefaultPos(finalIsUseAsDefaultPos);
        autoSigPosBO.setSearchPhrase(finalSearchPhrase);
        autoSigPosBO.setXAlignment(finalXAlignment);
        autoSigPosBO.setYAlignment(finalYAlignment);
        autoSigPosBO.setPageMode(finalPageMode);
        autoSigPosBO.setPageIndices(pageIndices);
        autoSigPosBO.setAutoSeal(finalIsAutoSeal);
        autoSigPosBO.setWflActionTypeId(actionId);
        autoSigPosBO.setTeaserText(teaserText);
        autoSigPosBO.setActive(isActive);

        autoSigPosBO.setSignerName(signerOrgnameAdjRegEx);
        autoSigPosBO.setIsAutoCompletion(finalIsAutoCompletion);
        autoSigPosBO.setFindAll(finalIsFindAll);
        autoSigPosBO.setTopCoord(topCoord);
        autoSigPosBO.setLeftCoord(leftCoord);
        // Request page numbers count from 1 and are stored from 0: pagenum 3 is stored as 2, which
        // matches the +1 in updateSearchPhrase.
        if (pageNum != null) {
            autoSigPosBO.setPageNum(pageNum - 1);
        } else {
            autoSigPosBO.setPageNum((Long) null);
        }

        // collect the fields without a value so they get reset
        List<String> fieldsToReset = new ArrayList<>();
        // Only these eleven properties can be listed. In coordinate mode, searchPhrase,
        // xAlignment, yAlignment, pageMode and pageIndices are always listed, while shortName, the
        // signer name and the Boolean flags are never listed even when null.
        if (finalSearchPhrase == null) {
            fieldsToReset.add("searchPhrase");
        }
        if (finalXAlignment == null) {
            fieldsToReset.add("xAlignment");
        }
        if (finalYAlignment == null) {
            fieldsToReset.add("yAlignment");
        }
        if (finalPageMode == null) {
            fieldsToReset.add("pageMode");
        }
        if (actionId == null) {
            fieldsToReset.add("wflActionTypeId");
        }
        if (pageIndices == null) {
            fieldsToReset.add("pageIndices");
        }
        if (teaserText == null) {
            fieldsToReset.add("teaserText");
        }

        if (topCoord == null) {
            fieldsToReset.add("topCoord");
        }
        if (leftCoord == null) {
            fieldsToReset.add("leftCoord");
        }
        if (pageNum == null) {
            fieldsToReset.add("pageNum");
        }

        // setNullColumns is called only when at least one property was collected, so a fully
        // filled request never sets it.
        if (!fieldsToReset.isEmpty()) {
            autoSigPosBO.setNullColumns(fieldsToReset.toArray(new String[0]));
        }

        return autoSigPosBO;
    }


    /** @return the parameter with only the allowed characters kept; all of it when no set is given */
    private String getFilteredParam(@Nullable Set<Character> allowed, @NotNull String name) {
        // Characters are kept in the order sent, so allowed {a, b} turns "abcab" into "abab". A
        // missing parameter stays null instead of becoming empty.
        String value = getParameter(name);
        if (value == null || allowed == null) {
            return value;
        }
        StringBuilder filtered = new StringBuilder();
        value.chars().filter(c -> allowed.contains((char) c)).forEach(c -> filtered.append((char) c));
        return filtered.toString();
    }

    /**
     * Scans all parameters in the map's iteration order and returns the first one whose name
     * starts with the prefix, whose value is true, and whose suffix survives
     * EmailAddressValidator.sanitize. A value that is not a Boolean makes the cast throw, and a
     * null from sanitize moves on to the next matching name.
     */
    private Optional<String> findPrefixedValue(String prefix) throws ValidationException {
        for (Map.Entry<String, Object> entry : getParameters().entrySet()) {
            String paramName = entry.getKey();
            if (paramName != null && paramName.startsWith(prefix)) {
                if ((boolean) entry.getValue()) {
                    String value = paramName.substring(prefix.length());
                    value = EmailAddressValidator.sanitize(value);
                    if (value != null) {
                        return Optional.of(value);
                    }
                }
            }
        }
        return Optional.empty();
    }

    private Optional<Boolean> findPrefixedFlag(String prefix) throws ValidationException {
        // The suffix is parsed with Boolean.valueOf, so isautoseal-true gives true and any other
        // suffix gives false. No matching parameter gives an empty Optional, which callers turn
        // into null.
        return findPrefixedValue(prefix).map(Boolean::valueOf);
    }


}

/*
 * Works out where signatures go in a PDF, either from stored automatic signature position records
 * or from ad hoc parameter maps, and also builds positioned form fields and lists of keyword
 * occurrences. Records are turned into string-keyed maps. Each map is parsed into an
 * AutoSigParams, either in search-phrase form or in stored form with signer and template checks.
 * findSignaturePositions then turns each map into a SignaturePositionMethod registered with a
 * PdfSigPosFinder: methods for modes first, last and custom are registered on their pages at once,
 * while methods for mode all are collected and searched after the loop. Coordinate records skip
 * the text search and become positions directly from their page number and left/top values, sized
 * by the configured annotation. Results are grouped by auto signature position id, and the public
 * entry points keep that map, flatten it, or pick one entry.
 */
package welroren.secsignerext;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowContext;

/**
 * Resolves automatic signature positions.
 */
public final class AutoSigPosResolver {

    /**
     * Resolves automatic signature positions.
     *
     * @param autoSigPosList     The list of resolved AutoSigPos data
     * @param signableDocument   The signable document
     * @param autoSignatureMap   The parameters map
     * @param autoSigRequest     Optional auto signature request
     * @param orgId              The organization id
     * @param signerProperties   The signer properties
     * @param signerTemplateId   The signer template id
     * @param requestContext     The request context
     * @param connection         The connection
     * @return The resolved auto signature position or null
     * @throws WorkflowException If an error occurs
     */
    public static AutoSignaturePosition resolveAutoSigPos(List<AutoSigPos> autoSigPosList,
                                                          SignableDocument signableDocument,
                                                          Map<String, Object> autoSignatureMap,
                                                          AutoSigRequest autoSigRequest, Long orgId,
                                                          Map<String, Object> signerProperties, Long signerTemplateId,
                                                          RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, WorkflowException {
        byte[] pdfContent;
        // Any failure while reading the content, not only an I/O error, is wrapped in a
        // WorkflowException that names the document ID, so callers see one exception type.
        try {
            pdfContent = signableDocument.getContentBytes();
        } catch (Exception ex) {
            throw new WorkflowException("Could not read the workflow document with ID " + signableDocument.getId() + " to " +
                    "get the auto signature parameters: " + ex.getMessage(), ex);
        }

        // Keeps records whose template is unset or equals the signer template, then keeps only
        // those whose active flag is exactly TRUE, so a null active flag drops the record. The
        // surviving records are converted to maps for the map-based overload.
        List<Map<String, Object>> autoSigPosMaps = AutoSigPosConverter.toMaps(autoSigPosList.stream()
                .filter(autoSigPos -> autoSigPos.getTemplateId() == null || Objects.equals(autoSigPos.getTemplateId(), signerTemplateId))
                .collect(Collectors.toList()).stream()
                .filter(autoSigPos -> Boolean.TRUE
                        .equals(autoSigPos.getActive()))
                .collect(Collectors.toList()));
        // The single request becomes a one-element list even when it is null. Because the other
        // overload lines requests up with keyword maps by index, its size overrides survive only
        // when the first map is a keyword map and it is the only keyword map. Otherwise the list
        // sizes differ and the overrides are dropped with a warning.
        List<AutoSigRequest> autoSigRequestList = Collections.singletonList(autoSigRequest);

        // The workflow context is loaded by the document's context id and the org. It later
        // selects the configured annotation sizes through the signature config.
        final WorkflowContextDao workflowContextDao = new WorkflowContextDao(requestContext, null);
        WorkflowContext workflowContext = workflowContextDao.load(signableDocument.getContextId(), orgId, connection);

        // signerProperties goes into the slot that the other overload treats as the full signing
        // data. Its "signers" entry therefore drives the signer-name check in validateAutoSigPos,
        // and signerTemplateId drives the template check.
        final Map<Long, AutoSignaturePosition> results = resolveAutoSigPos(pdfContent, signableDocument.getDocumentName(),
                autoSigPosMaps, autoSigRequestList, workflowContext, orgId, signerProperties, signerTemplateId, connection);
        // The results are a HashMap keyed by position id. With several resolved positions, the one
        // returned is whichever entry the map iterates first, not the first record in the input
        // list. An empty map yields null.
        return results.values().stream().findFirst().orElse(null);
    }

    /**
     * Resolves automatic signature positions.
     *
     * @param pdfContent         The PDF content
     * @param documentName       The document name
     * @param autoSignatureMaps  The parameters maps
     * @param autoSigRequestList The auto signature requests
     * @param workflowContext    The workflow context
     * @param orgId              The organization id
     * @param autoSignatureMap   The parameters map
     * @param signerTemplateId   The signer template id
     * @param connection         The connection
     * @return The resolved auto signature positions
     * @throws WorkflowException If an error occurs
     */
    public static Map<Long, AutoSignaturePosition> resolveAutoSigPos(byte[] pdfContent,
                                                                     String documentName,
                                                                     List<Map<String, Object>> autoSignatureMaps,
                                                                     List<AutoSigRequest> autoSigRequestList,
                                                                     WorkflowContext workflowContext,
                                                                     Long orgId,
                                                                     Map<String, Object> autoSignatureMap,
                                                                     Long signerTemplateId,
                                                                     Connection connection)
            throws WorkflowException {
        // Checking the bytes before parsing means non-PDF content fails with status 500 and a
        // plain message, instead of a parser error.
        if (!StringUtils.isPdf(pdfContent)) {
            throw new WorkflowException("Workflow document does not contain a PDF.", 500);
        }

        PdfDocument pdfDocument;
        try {
            // Parse and signer errors from the PDF library are both reported as one
            // WorkflowException with status 500, keeping the cause.
            pdfDocument = new PdfDocument(pdfContent);
        } catch (ParseException | SignerException e) {
            throw new WorkflowException("Internal parse or PDF exception", 500, e);
        }

        // The PDF is parsed before this check, so invalid content still fails even when there are
        // no maps. Valid content with no maps returns an empty map.
        if (CollectionUtil.isEmpty(autoSignatureMaps)) {
            return Collections.emptyMap();
        } else {
            final List<Map<String, Object>> signatureMaps = new ArrayList<>();
            final List<Map<String, Object>> coordinateAutoSignatureMaps = new ArrayList<>();
            // This list collects, in order, the requests whose index matches a keyword map.
            // Position j of the request list then lines up with position j of signatureMaps, as
            // findSignaturePositions expects, because it indexes both with the same counter. It
            // stays null when no requests were given.
            List<AutoSigRequest> sortedAutoSigRequests = CollectionUtil.isNotEmpty(autoSigRequestList) ? new ArrayList<>() : null;

            final int size = autoSignatureMaps.size();
            for (int i = 0; i < size; i++) {
                final Map<String, Object> autoSignatureMap1 = autoSignatureMaps.get(i);
                // Coordinate maps are parsed only for the checks parseAutoSigParams makes. A
                // stored map, one with autosigposid or shortname, is checked against the signer
                // and template and may throw. A map with neither key must carry searchphrase and
                // pagemode, or it throws too.
                if (isCoordinateMap(autoSignatureMap1)) {
                    parseAutoSigParams(autoSignatureMap1, autoSignatureMap, signerTemplateId);
                    coordinateAutoSignatureMaps.add(autoSignatureMap1);
                } else {
                    signatureMaps.add(autoSignatureMap1);
                    // Requests past the end of the request list are not copied. That leaves the
                    // two lists unequal and trips the alignment check below.
                    if (sortedAutoSigRequests != null && i < autoSigRequestList.size()) {
                        sortedAutoSigRequests.add(autoSigRequestList.get(i));
                    }
                }
            }

            // Example: maps [keyword, coordinate, keyword] with requests [r0, r1, r2] give two
            // keyword maps and requests [r0, r2], which align. With only [r0], the sizes are 2 and
            // 1, so all overrides are discarded and default annotation sizes apply.
            if (sortedAutoSigRequests != null && sortedAutoSigRequests.size() != signatureMaps.size()) {
                Logger.warn("Ignoring signature size overrides because keyword signature positions and size override list are not aligned.");
                sortedAutoSigRequests = null;
            }

            // Process signature placements based on search phrases
            Map<Long, List<AutoSignaturePosition>> pdfSignaturePositions = AutoSigPosResolver.findSignaturePositions(pdfDocument, documentName, signatureMaps, sortedAutoSigRequests, workflowContext, orgId, false, autoSignatureMap, signerTemplateId, connection);
            // Only the first found position for each id is kept. The search above runs with
            // checkAllPages false, so each mode-all phrase contributes just its method's preview
            // result rather than every match.
            Map<Long, AutoSignaturePosition> positionsKeywordBased = new HashMap<>();
            pdfSignaturePositions.forEach((aLong, autoSignaturePositions) -> {
                if (CollectionUtil.isNotEmpty(autoSignaturePositions)) {
                    positionsKeywordBased.put(aLong, autoSignaturePositions.get(0));
                }
            });

            // Handle coordinate signature placements
            final List<AutoSigPos> coordinateAutoSigPosList = toCoordinateAutoSigPosList(coordinateAutoSignatureMaps);
            // Coordinate positions are put into the same map after the keyword ones. A coordinate
            // entry with the same id therefore replaces the keyword entry, and an entry with a
            // null id lands under the null key.
            final List<AutoSignaturePosition> autoSignaturePositions = resolveCoordinatePositions(pdfDocument, workflowContext, orgId, coordinateAutoSigPosList);
            for (AutoSignaturePosition autoSignaturePosition : autoSignaturePositions) {
                positionsKeywordBased.put(autoSignaturePosition.getAutoSigPosId(), autoSignaturePosition);
            }

            return positionsKeywordBased;
        }
    }

    /**
     * A map counts as a coordinate map only when the flag under either the lower-case or the
     * camel-case key reads as true. A null map or a missing flag makes it a keyword map.
     */
    private static boolean isCoordinateMap(final @Nullable Map<String, Object> autoSignatureMap) {
        if (autoSignatureMap == null) {
            return false;
        }
        return BooleanUtil.isTrue(MapUtil.getBoolean(autoSignatureMap, "iscoordautosigpos", "isCoordAutoSigPos"));
    }

    /**
     * Converts coordinate AutoSigPos maps into AutoSigPos objects.
     *
     * @param coordinateAutoSignatureMaps The coordinate AutoSigPos maps
     * @return The AutoSigPos objects
     */
    @NotNull
    private static List<AutoSigPos> toCoordinateAutoSigPosList(final @Nullable List<Map<String, Object>> coordinateAutoSignatureMaps) {
        // A null or empty input gives an empty list. Null maps inside the list are dropped, so the
        // output can be shorter than the input.
        if (CollectionUtil.isEmpty(coordinateAutoSignatureMaps)) {
            return Collections.emptyList();
        }

        return coordinateAutoSignatureMaps.stream()
                .filter(Objects::nonNull)
                .map(AutoSigPosResolver::toAutoSigPos)
                .collect(Collectors.toList());
    }

    /**
     * Converts a coordinate AutoSigPos map into an AutoSigPos object.
     *
     * @param map The coordinate AutoSigPos map
     * @return The AutoSigPos object
     */
    @NotNull
    private static AutoSigPos toAutoSigPos(final @NotNull Map<String, Object> map) {
        // Copies the coordinate fields from either spelling of each key. The id can come from any
        // of "autosigposid", "id" or "autoSigPosId". The result is always marked as a coordinate
        // record. Template id and active flag are not copied, so these records are not filtered
        // again downstream.
        Objects.requireNonNull(map, "The coordinateAutoSignatureMap must not be null.");

        final AutoSigPos autoSigPos = new AutoSigPos();
        autoSigPos.setId(MapUtil.getLong(map, "autosigposid", "id", "autoSigPosId"));
        autoSigPos.setIsCoordAutoSigPos(Boolean.TRUE);
        autoSigPos.setTopCoord(MapUtil.getLong(map, "topcoord", "topCoord"));
        autoSigPos.setLeftCoord(MapUtil.getLong(map, "leftcoord", "leftCoord"));
        autoSigPos.setPageNum(MapUtil.getLong(map, "pagenum", "pageNum"));
        autoSigPos.setUseAsDefaultPos(MapUtil.getBoolean(map, "useasdefaultpos", "useAsDefaultPos"));
        autoSigPos.setWflActionTypeId(MapUtil.getLong(map, "wflactiontypeid", "wflActionTypeId"));
        autoSigPos.setAutoSeal(MapUtil.getBoolean(map, "isautoseal", "isAutoSeal"));
        autoSigPos.setIsAutoCompletion(MapUtil.getBoolean(map, "isautocompletion", "isAutoCompletion"));
        autoSigPos.setSignerName(MapUtil.getString(map, "signername", "signerName"));
        autoSigPos.setTeaserText(MapUtil.getString(map, "teasertext", "teaserText"));
        autoSigPos.setTeaserText(MapUtil.getString(map, "teasertext", "teaserText"));
        return autoSigPos;
    }

    /**
     * Resolve the best signature placements for the auto signature positions.
     *
     * @param autoSigPos          The auto signature positions
     * @param pdfDocument         The PDF document
     * @param documentName        The document name
     * @param workflowContext     The workflow context
     * @param orgId               The organization id
     * @param signerTemplateId    The signer template id
     * @param connection          The connection
     * @return The signature position results
     * @throws WorkflowException If an error occurs
     */
    public static List<AutoSignaturePosition> resolveAutoSigPositions(final List<AutoSigPos> autoSigPos,
                                                                      final PdfDocument pdfDocument,
                                                                      final String documentName,
                                                                      final WorkflowContext workflowContext,
                                                                      final Long orgId,
                                                                      final Long signerTemplateId,
                                                                      final Connection connection)
            throws WorkflowException {

        // Applies the same filter as the first overload: template unset or equal to the signer
        // template, then active flag exactly TRUE.
        final List<AutoSigPos> filteredAutoSigPosList = autoSigPos.stream()
                .filter(autoSigPos1 -> autoSigPos1.getTemplateId() == null ||
                        Objects.equals(autoSigPos1.getTemplateId(), signerTemplateId))
                .collect(Collectors.toList()).stream()
                .filter(autoSigPos1 -> Boolean.TRUE.equals(autoSigPos1.getActive()))
                .collect(Collectors.toList());

        // The split compares the coordinate flag with exact Boolean values. A record whose flag is
        // null lands in neither list and produces no position.
        final List<AutoSigPos> filteredAutoSigPosListKeyword = filteredAutoSigPosList.stream()
                .filter(autoSigPos1 -> Boolean.FALSE.equals(autoSigPos1.getIsCoordAutoSigPos()))
                .collect(Collectors.toList());

        final List<AutoSigPos> filteredAutoSigPosListCoordinates = filteredAutoSigPosList.stream()
                .filter(autoSigPos1 -> Boolean.TRUE.equals(autoSigPos1.getIsCoordAutoSigPos()))
                .collect(Collectors.toList());


        // Keyword records are resolved twice over disjoint subsets. Records with findAll FALSE
        // give one preview per phrase, and records with findAll TRUE are searched on every page. A
        // null findAll is in neither subset.
        final List<AutoSignaturePosition> signaturePositionsKeywordBased = resolveKeywordPositions(filteredAutoSigPosListKeyword, pdfDocument, documentName, workflowContext, orgId, connection);
        final List<AutoSignaturePosition> incompleteSignaturePositionsKeywordBased = resolveIncompleteKeywordPositions(filteredAutoSigPosListKeyword, pdfDocument, documentName, workflowContext, orgId, connection);
        // The result order is complete keyword positions, then find-all keyword positions, then
        // coordinate positions. Within each keyword group the order follows HashMap iteration over
        // ids.
        final List<AutoSignaturePosition> signaturePositions = new ArrayList<>(signaturePositionsKeywordBased);
        signaturePositions.addAll(incompleteSignaturePositionsKeywordBased);
        final List<AutoSignaturePosition> signaturePositionsCoordinateBased = resolveCoordinatePositions(pdfDocument, workflowContext, orgId, filteredAutoSigPosListCoordinates);
        signaturePositions.addAll(signaturePositionsCoordinateBased);

        return signaturePositions;
    }

    /**
     * Resolves the automatic signature positions based on coordinates.
     *
     * @param pdfDocument              The PDF document
     * @param workflowContext          The workflow context
     * @param orgId                    The organization id
     * @param coordinateAutoSigPosList The coordinate auto signature positions
     * @return The auto signature positions
     * @throws WorkflowException If an error occurs
     */
    @NotNull
    private static List<AutoSignaturePosition> resolveCoordinatePositions(final @NotNull PdfDocument pdfDocument,
                                                                          final @Nullable WorkflowContext workflowContext,
                                                                          final @NotNull Long orgId,
                                                                          final @NotNull List<AutoSigPos> coordinateAutoSigPosList)
            throws WorkflowException {
        // Only the document, the org and the list are required. workflowContext may be null and is
        // passed on to the annotation lookup as given.
        Objects.requireNonNull(pdfDocument, "The pdfDocument must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        Objects.requireNonNull(coordinateAutoSigPosList, "The coordinateAutoSigPosList must not be null.");

        final List<AutoSignaturePosition> results = new ArrayList<>();
        // The counter advances for every entry, skipped ones included, so the label set below
        // carries the entry's 1-based place in the input list. For example, the third entry is
        // labelled "Coord-AutoSigPos: 3" even when the first two were skipped.
        int i = 0;
        for (AutoSigPos coordinateAutoSigPos : coordinateAutoSigPosList) {
            i++;
            Long pageNum = coordinateAutoSigPos.getPageNum();
            Long leftCoord = coordinateAutoSigPos.getLeftCoord();
            Long topCoord = coordinateAutoSigPos.getTopCoord();
            // All three values are needed to place a box. A missing one logs a warning and skips
            // only this entry, instead of failing the whole batch.
            if (pageNum == null || leftCoord == null || topCoord == null) {
                Logger.warn("Skipping coordinate AutoSigPos because pageNum/leftCoord/topCoord is missing. " +
                        "autoSigPosId: " + coordinateAutoSigPos.getId());
                continue;
            }

            int page = pageNum.intValue();
            // The stored page number is handed to getPage unchanged. A null page is treated as out
            // of range and the entry is skipped.
            PdfPage pdfPage = pdfDocument.getPage(page);
            if (pdfPage == null) {
                Logger.warn("Skipping coordinate AutoSigPos because page index is out of bounds. " +
                        "autoSigPosId: " + coordinateAutoSigPos.getId() + " pageNum: " + page);
                continue;
            }

            // Page width and height are cast to int, so a dimension below 1 truncates to 0 or less
            // and the entry is skipped.
            int pageWidth = (int) pdfPage.getWidth();
            int pageHeight = (int) pdfPage.getHeight();
            if (pageWidth <= 0 || pageHeight <= 0) {
                Logger.warn("Skipping coordinate AutoSigPos because rendered page width/height is invalid. " +
                        "autoSigPosId: " + coordinateAutoSigPos.getId() + " pageNum: " + page);
                continue;
            }

            Long signaturePositionType = coordinateAutoSigPos.getWflActionTypeId();
            // The fallback value 2 is used only to choose the annotation size. The position below
            // still receives the record's own action type id, which may be null.
            if (signaturePositionType == null) {
                Logger.warn("Workflow action type id unknown for coordinate AutoSigPos. Defaulting to simple signature annotation style");
                signaturePositionType = 2L;
            }

            // The configured annotation for this action code, workflow context and org supplies
            // the box width and height. The record supplies only the top-left corner.
            final int actionCode = ActionCodeUtil.toActionCode(signaturePositionType.intValue());
            final SigAnnotation signatureAnnotation = ServiceLocator.getInstance().getSignatureConfigUtil().getAnnotation(actionCode, workflowContext, orgId);
            final int width = signatureAnnotation.getWidth();
            final int height = signatureAnnotation.getHeight();

            final PageTextIndex pageTextIndex = new PageTextIndex(page, pageWidth, pageHeight);
            // Example: leftCoord 50 and topCoord 700 with an annotation of 200 by 80 give a
            // rectangle at x 50, y 700 with width 200 and height 80 on the stored page.
            final Rectangle bounds = new Rectangle(leftCoord.intValue(), topCoord.intValue(), width, height);
            final AutoSignaturePosition signaturePosition = new AutoSignaturePosition(pageTextIndex, bounds, 1000.0f,  HorizontalAlignment.START, VerticalAlignment.TOP);
            // Each coordinate record yields exactly one position, so its order is always 0.
            signaturePosition.setOrder(0L);
            signaturePosition.setAutoCompletion(coordinateAutoSigPos.getIsAutoCompletion());
            signaturePosition.setAutoSeal(true);
            signaturePosition.setSignerName(coordinateAutoSigPos.getSignerName());
            signaturePosition.setAutoSigPosId(coordinateAutoSigPos.getId());
            signaturePosition.setWorkflowActionTypeId(coordinateAutoSigPos.getWflActionTypeId());
            signaturePosition.setAutoSeal(coordinateAutoSigPos.isAutoSeal());
            signaturePosition.setTeaserText(coordinateAutoSigPos.getTeaserText());
            // No text search runs for coordinate entries. The phrase only marks the position with
            // its place in the input list.
            signaturePosition.setSearchPhrase("Coord-AutoSigPos: " + i);
            signaturePosition.setAutoCompletion(coordinateAutoSigPos.getIsAutoCompletion());
            signaturePosition.setCoordinateAutoSigPos(Boolean.TRUE);
            signaturePosition.setUseAsDefaultPos(coordinateAutoSigPos.getUseAsDefaultPos());
            results.add(signaturePosition);
        }

        return results;
    }

    /**
     * Resolve the best signature placements for the provided list of auto signature positions based on the search phrase.
     *
     * @param autoSigPos      The list of auto signature positions
     * @param pdfDocument     The PDF document
     * @param documentName    The document name
     * @param workflowContext The workflow context
     * @return The list of auto signature positions
     * @throws WorkflowException If an error occurs
     */
    @NotNull
    private static List<AutoSignaturePosition> resolveKeywordPositions(final @NotNull List<AutoSigPos> autoSigPos,
                                                                       final @NotNull PdfDocument pdfDocument,
                                                                       final @NotNull String documentName,
                                                                       final @Nullable WorkflowContext workflowContext,
                                                                       final @NotNull Long orgId,
                                                                       final Connection connection)
            throws WorkflowException {
        // Document, name and org are required, but an empty record list returns before any search.
        Objects.requireNonNull(pdfDocument, "PDF document cannot be null.");
        Objects.requireNonNull(documentName, "DocumentName cannot be null.");
        Objects.requireNonNull(orgId, "OrgId cannot be null.");

        if (CollectionUtil.isEmpty(autoSigPos)) {
            return Collections.emptyList();
        }

        // Only records whose findAll is exactly FALSE are searched here. With checkAllPages false,
        // each mode-all phrase yields at most its method's preview result.
        final List<AutoSigPos> completeAutoSigPosList = autoSigPos.stream()
                .filter(autoSigPos1 -> Boolean.FALSE.equals(autoSigPos1.getFindAll()))
                .collect(Collectors.toList());
        final List<Map<String, Object>> autoSigPosMaps = AutoSigPosConverter.toMaps(completeAutoSigPosList);
        // No requests and an empty all-data map are passed, so there are no size overrides and no
        // signer-name check. A null template id means a template-keyword record passes validation
        // only if its own template id is also null.
        final Map<Long, List<AutoSignaturePosition>> signaturePositions = findSignaturePositions(pdfDocument, documentName,
                autoSigPosMaps, null, workflowContext, orgId, false, Collections.emptyMap(), null, connection);
        return flattenPositions(signaturePositions);
    }

    /**
     * Resolve the signature placements for the auto signature positions flagged as incomplete, searching all pages.
     *
     * @param autoSigPos      The list of auto signature positions
     * @param pdfDocument     The PDF document
     * @param documentName    The document name
     * @param workflowContext The workflow context
     * @param orgId           The organization id
     * @return The incomplete auto signature positions
     * @throws WorkflowException If an error occurs
     */
    @NotNull
    private static List<AutoSignaturePosition> resolveIncompleteKeywordPositions(final @NotNull List<AutoSigPos> autoSigPos,
                                                                                 final @NotNull PdfDocument pdfDocument,
                                                                                 final @NotNull String documentName,
                                                                                 final @Nullable WorkflowContext workflowContext,
                                                                                 final @NotNull Long orgId,
                                                                                 final Connection connection)
            throws WorkflowException {
        Objects.requireNonNull(pdfDocument, "PDF document cannot be null.");
        Objects.requireNonNull(documentName, "DocumentName cannot be null.");
        Objects.requireNonNull(orgId, "OrgId cannot be null.");

        if (CollectionUtil.isEmpty(autoSigPos)) {
            return Collections.emptyList();
        }

        // Only records whose findAll is exactly TRUE are searched here, with checkAllPages true.
        // Every match of each mode-all phrase on every page is returned, and the matches of one
        // phrase are numbered 0, 1, 2 in the order the finder returns them.
        final List<AutoSigPos> incompleteAutoSigPosList = autoSigPos.stream()
                .filter(autoSigPos1 -> Boolean.TRUE.equals(autoSigPos1.getFindAll()))
                .collect(Collectors.toList());
        final List<Map<String, Object>> autoSigPosMaps = AutoSigPosConverter.toMaps(incompleteAutoSigPosList);
        final Map<Long, List<AutoSignaturePosition>> signaturePositions = findSignaturePositions(pdfDocument, documentName,
                autoSigPosMaps, null, workflowContext, orgId, true, Collections.emptyMap(), null, connection);
        return flattenPositions(signaturePositions);
    }

    /**
     * Resolve the auto signature positions based on the search phrase.
     *
     * @param pdfDocument     The pdf document
     * @param documentName    The document name
     * @param searchPhrase    The search phrase
     * @param actionTypeId    The action type id
     * @param xAlignment      The x alignment
     * @param yAlignment      The y alignment
     * @param workflowContext The workflow context
     * @param orgId           The organization id
     * @param connection      The connection
     * @return The signature position list
     * @throws WorkflowException If an error occurs
     */
    public static @NotNull List<AutoSignaturePosition> resolveSearchPhrasePlacement(final @NotNull PdfDocument pdfDocument,
                                                                                    final @NotNull String documentName,
                                                                                    final @NotNull String searchPhrase,
                                                                                    final @NotNull Long actionTypeId,
                                                                                    final @NotNull String xAlignment,
                                                                                    final @NotNull String yAlignment,
                                                                                    final @Nullable WorkflowContext workflowContext,
                                                                                    final @NotNull Long orgId,
                                                                                    final @Nullable Long signerTemplateId,
                                                                                    final boolean checkAllPages,
                                                                                    final Connection connection)
            throws WorkflowException {
        Objects.requireNonNull(pdfDocument, "The pdfDocument must not be null.");
        Objects.requireNonNull(documentName, "The documentName must not be null.");
        Objects.requireNonNull(actionTypeId, "The actionTypeId must not be null.");
        Objects.requireNonNull(searchPhrase, "The searchPhrase must not be null.");
        Objects.requireNonNull(xAlignment, "The xAlignment must not be null.");
        Objects.requireNonNull(yAlignment, "The yAlignment must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        // The keys are lower-case to match the parser. Having no autosigposid or shortname sends
        // this map to the search-phrase parser, which requires searchphrase and pagemode. Mode all
        // defers the phrase to the search after the loop, where checkAllPages chooses every match
        // or only the preview.
        final Map<String, Object> prePlacement = new HashMap<>();
        prePlacement.put("isautoseal", Boolean.FALSE);
        prePlacement.put("pagemode", "all");
        prePlacement.put("searchphrase", searchPhrase);
        prePlacement.put("wflactiontypeid", actionTypeId);
        prePlacement.put("xalignment", xAlignment);
        prePlacement.put("yalignment", yAlignment);
        final List<Map<String, Object>> prePlacements = new ArrayList<>();
        prePlacements.add(prePlacement);
        // The map has no autosigposid, so every position found is grouped under the null key
        // before flattening.
        return flattenPositions(
                findSignaturePositions(pdfDocument, documentName, prePlacements, null, workflowContext, orgId,
                        checkAllPages, Collections.emptyMap(), null, connection)
        );
    }

    /**
     * Resolve the best signature placements for the provided list of auto signature positions.
     *
     * @param autoSigPos      The list of auto signature positions
     * @param pdfDocument     The PDF document
     * @param documentName    The document name
     * @param workflowContext The workflow context
     * @return The list of auto signature positions
     * @throws WorkflowException If an error occurs
     */
    public static List<AutoSignaturePosition> resolveAutoSigPositionsUnfiltered(final List<AutoSigPos> autoSigPos,
                                                                                final PdfDocument pdfDocument,
                                                                                final String documentName,
                                                                                final WorkflowContext workflowContext,
                                                                                final Long orgId,
                                                                                final Long signerTemplateId,
                                                                                final Connection connection)
            throws WorkflowException {

        // No template or active filtering and no coordinate split happen here. Every record,
        // coordinate ones included, goes through the text search, with one preview per mode-all
        // phrase.
        final List<Map<String, Object>> autoSigPositionMaps = AutoSigPosConverter.toMaps(autoSigPos);
        final Map<Long, List<AutoSignaturePosition>> signaturePositions = findSignaturePositions(pdfDocument, documentName,
                autoSigPositionMaps, null, workflowContext, orgId, false,
                Collections.emptyMap(), null, connection);
        return flattenPositions(signaturePositions);
    }

    /**
     * Finds all automatic signature positions that the searchPhrase (or the value in autoSignatureMap.get("searchphrase")) occurs in the PDF document.
     *
     * @param pdfDocument                 The PDF document to search in
     * @param documentName                The name of the document
     * @param autoSignatureMapList        A list of maps that contain the search phrase and other parameters
     * @param autoSigRequestList          A list of AutoSigRequest objects matching autoSigPosParams
     * @param workflowContext             The workflow context related to the document
     * @param orgId                       The organization ID
     * @param checkAllPages               Whether to check all pages for the search phrase
     * @param autoSignatureMapListAllData The full auto signature map data, potentially all information required for placing the signature in the document (if it should not be done during parsing of autoSigPosId)
     * @param signerTemplateId            The ID of the signer template
     * @param connection                  The connection to the database
     * @return A mapping from the autoSigPosId to the list of the found signature positions
     * @throws WorkflowException If an error occurs while processing the document
     */
    public static @NotNull Map<Long, List<AutoSignaturePosition>> findSignaturePositions(final @NotNull PdfDocument pdfDocument,
                                                                                         final @NotNull String documentName,
                                                                                         final @Nullable List<Map<String, Object>> autoSignatureMapList,
                                                                                         final @Nullable List<AutoSigRequest> autoSigRequestList,
                                                                                         final @Nullable WorkflowContext workflowContext,
                                                                                         final @NotNull Long orgId,
                                                                                         final boolean checkAllPages,
                                                                                         final @Nullable Map<String, Object> autoSignatureMapListAllData,
                                                                                         final @Nullable Long signerTemplateId,
                                                                                         final Connection connection)
            throws WorkflowException {
        // Only the document, name and org are required. Null or empty map lists return an empty
        // map before a finder is created.
        Objects.requireNonNull(pdfDocument, "The pdfDocument must not be null.");
        Objects.requireNonNull(documentName, "The documentName must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        // Check params
        if (CollectionUtil.isEmpty(autoSignatureMapList)) {
            return Collections.emptyMap();
        }

        // Get the signature position methods
        final PdfSigPosFinder pdfSigPosFinder = new PdfSigPosFinder(pdfDocument);
        // Mode-all methods are held here together with the map they came from. The search after
        // the loop can then copy that map's fields onto each position it finds. The map is keyed
        // by the method objects themselves.
        final Map<SignaturePositionMethod, Map<String, Object>> sigPosMethodMap = new HashMap<>();
        final int size = autoSignatureMapList.size();
        // Results are keyed by auto signature position id, each holding a list because one phrase
        // can match several times. A null id is an allowed HashMap key.
        final Map<Long, List<AutoSignaturePosition>> autoSignaturePositionMap = new HashMap<>();

        // The index i is shared with autoSigRequestList, so request i must belong to map i, and
        // the request list must be at least as long as the map list.
        for (int i = 0; i < size; i++) {
            final Map<String, Object> autoSignatureMap = autoSignatureMapList.get(i);

            // Empty maps are skipped here, while parseAutoSigParams would reject them with an
            // exception.
            if (MapUtil.isEmpty(autoSignatureMap)) {
                continue;
            }

            // autoSignatureMapListAllData and signerTemplateId are used only by the stored-record
            // checks. Search-phrase maps ignore them.
            final AutoSigParams autoSigParams = parseAutoSigParams(autoSignatureMap, autoSignatureMapListAllData, signerTemplateId);
            final String xAlignment = autoSigParams.getXAlignment();
            final String yAlignment = autoSigParams.getYAlignment();
            Long autoSigPosId = autoSigParams.getAutoSigPosId();
            final String searchPhrase = autoSigParams.getSearchPhrase();
            final String pageMode = autoSigParams.getPageMode();
            final Long workflowActionTypeIdPlaceholder = autoSigParams.getWorkflowActionTypeId();
            final String teaserText = autoSigParams.getTeaserText();
            boolean isTemplateKeyword = autoSigParams.isTemplateKeyword();

            final HorizontalAlignment horizontalAlignment = HorizontalAlignment.fromName(xAlignment);
            final VerticalAlignment verticalAlignment = VerticalAlignment.fromName(yAlignment);

            // The parser fills this value to pick the annotation style: 5 when auto seal is on,
            // otherwise the workflow action type id. When neither was set, style 2 is used.
            if (autoSigPosId == null) {
                Logger.warn("Workflow action type id unknown for defined automatic signature position. Defaulting to simple signature annotation style");
                autoSigPosId = 2L;
            }

            final int actionCode = ActionCodeUtil.toActionCode(autoSigPosId.intValue());
            final SigAnnotation signatureAnnotation = ServiceLocator.getInstance().getSignatureConfigUtil().getAnnotation(actionCode, workflowContext, orgId);
            // The configured annotation size is the default box. It may be replaced below by a
            // request's explicit width or height.
            double signatureWidth = signatureAnnotation.getWidth().intValue();
            double signatureHeight = signatureAnnotation.getHeight().intValue();

            // Example: an annotation of 180 by 60 with a request width of 240 and a height of 0.5
            // gives 240 by 60, because the height's absolute value is not above 1. A width of -240
            // would also be taken, since only the absolute value is tested.
            if (CollectionUtil.isNotEmpty(autoSigRequestList)) {
                final AutoSigRequest autoSigRequest = autoSigRequestList.get(i);
                if (autoSigRequest != null) {
                    if (autoSigRequest.getWidth() != null) {
                        double requestedWidth = autoSigRequest.getWidth().doubleValue();
                        if (Math.abs(requestedWidth) > 1d) {
                            signatureWidth = requestedWidth;
                        }
                    }
                    if (autoSigRequest.getHeight() != null) {
                        double requestedHeight = autoSigRequest.getHeight().doubleValue();
                        if (Math.abs(requestedHeight) > 1d) {
                            signatureHeight = requestedHeight;
                        }
                    }
                }
            }

            final SignaturePositionMethod signaturePositionMethod = new SignaturePositionMethod(searchPhrase);
            // The method carries the phrase together with the box size and alignment, and the
            // finder uses it for this map's placement.
            signaturePositionMethod.setPlacement(signatureWidth, signatureHeight, horizontalAlignment, verticalAlignment);

            // Set anchor
            final Long anchorPage = (Long) autoSignatureMap.get("anchorPage");
            final Long anchorTop = (Long) autoSignatureMap.get("anchorTop");
            final Long anchorLeft = (Long) autoSignatureMap.get("anchorLeft");
            final Long anchorWidth = (Long) autoSignatureMap.get("anchorWidth");
            final Long anchorHeight = (Long) autoSignatureMap.get("anchorHeight");
            final Long templatePageWidth = (Long) autoSignatureMap.get("templatePageWidth");
            final Long templatePageHeight = (Long) autoSignatureMap.get("templatePageHeight");
            final Boolean isTemplateKeywordResolved = (Boolean) autoSignatureMap.get("isTemplateKeyword");

            // The anchor is set only when isTemplateKeyword is TRUE. All seven anchor values must
            // then be present, since unboxing a missing one throws NullPointerException.
            if (isTemplateKeywordResolved != null && isTemplateKeywordResolved) {
                signaturePositionMethod.setAnchor(
                        anchorPage.longValue(),
                        anchorTop.longValue(),
                        anchorLeft.longValue(),
                        anchorWidth.longValue(),
                        anchorHeight.longValue(),
                        templatePageWidth.longValue(),
                        templatePageHeight.longValue(),
                        true
                );
            }

            // Add method to page(s)
            try {
                // pageMode must be non-null here. The search-phrase parser guarantees this, while
                // stored maps take "pagemode" as given. The comparison ignores case, so "ALL" and
                // "all" behave the same.
                if (pageMode.equalsIgnoreCase("all")) {
                    // Mode all is not tied to a page yet. It is searched after the loop, once
                    // every method is known.
                    sigPosMethodMap.put(signaturePositionMethod, autoSignatureMap);
                } else if (pageMode.equalsIgnoreCase("first")) {
                    // Page indexes start at 0: first is 0 and last is the page count minus one,
                    // for example 4 in a five-page document.
                    pdfSigPosFinder.addMethodForPage(0, signaturePositionMethod);
                } else if (pageMode.equalsIgnoreCase("last")) {
                    pdfSigPosFinder.addMethodForPage(pdfDocument.getPageCount() - 1, signaturePositionMethod);
                } else if (pageMode.equalsIgnoreCase("custom")) {
                    // Custom mode reads the numbers under "pages". Before each throw the finder is
                    // finished, so every error path closes it just as the normal path does.
                    final List<Number> pages = MapUtil.getList(autoSignatureMap, "pages");
                    if (CollectionUtil.isEmpty(pages)) {
                        pdfSigPosFinder.finish();
                        throw new WorkflowException("The parameter 'pages' for auto signature is not provided or the list is empty");
                    }
                    pdfSigPosFinder.addMethodForPages(pages, signaturePositionMethod);
                } else {
                    pdfSigPosFinder.finish();
                    throw new WorkflowException("Unknown parameter value of the 'pagemode' for auto signature");
                }
            } catch (ParseException e) {
                // A ParseException while registering pages is wrapped with status 500, after the
                // finder is finished.
                pdfSigPosFinder.finish();
                throw new WorkflowException("Could not parse the PDF page", 500, e);
            }

            // Whatever result the method already holds is recorded now, whatever its page mode,
            // with its search phrase set from the parsed parameters.
            final AutoSignaturePosition result = (AutoSignaturePosition) signaturePositionMethod.getResult();
            if (result != null) {
                result.setAutoSeal(false);
                result.setSearchPhrase(searchPhrase);
                if (workflowActionTypeIdPlaceholder != null) {
                    result.setAutoSigPosId(workflowActionTypeIdPlaceholder);
                    result.setTeaserText(teaserText);
                    result.setTemplateKeyword(isTemplateKeyword);
                    result.setWorkflowActionTypeId(autoSigPosId);
                } else {
                    // The map's lower-case keys supply the id, teaser text, seal flag and action
                    // type. The seal flag read here replaces the false set just above.
                    result.setAutoSigPosId(MapUtil.getLong(autoSignatureMap, "autosigposid"));
                    result.setTeaserText(MapUtil.getString(autoSignatureMap, "teasertext"));
                    result.setAutoSeal(MapUtil.getBoolean(autoSignatureMap, "isautoseal"));
                    result.setWorkflowActionTypeId(MapUtil.getLong(autoSignatureMap, "wflactiontypeid"));
                }
                // The list is created when it is missing or empty, then the result is appended, so
                // several matches under one id pile up in call order.
                if (CollectionUtil.isEmpty(autoSignaturePositionMap.get(result.getAutoSigPosId()))) {
                    autoSignaturePositionMap.put(result.getAutoSigPosId(), new ArrayList<>());
                }
                autoSignaturePositionMap.get(result.getAutoSigPosId()).add(result);
            }
        }

        // Find signature positions
        if (MapUtil.isNotEmpty(sigPosMethodMap)) {
            // The count logged is the finder's page count, and the methods are listed through
            // their own string form.
            Logger.info("[AUTO-SIG-POS] Find best signature position in " + pdfSigPosFinder.getPageCount() +
                    " rendered pages for methods " + sigPosMethodMap.keySet() + ".");
            final long startTime = System.currentTimeMillis();

            // The finder receives the complete set of mode-all methods before either search runs.
            pdfSigPosFinder.setMethods(sigPosMethodMap.keySet());
            // When checkAllPages is true, every match is returned, numbered 0, 1, 2 per method.
            // When it is false, only each method's existing result is returned, with order 0.
            if (checkAllPages) {
                searchAllPages(sigPosMethodMap, pdfSigPosFinder, autoSignaturePositionMap);
            } else {
                applyPreviewPositions(sigPosMethodMap, autoSignaturePositionMap);
            }

            Logger.info("[AUTO-SIG-POS] Found best signature positions in " +
                    (System.currentTimeMillis() - startTime) + "ms.");

            logSignaturePositions(autoSignaturePositionMap, sigPosMethodMap);
        }

        // On the normal path, finish runs once at the end, after all results have been read from
        // the methods.
        pdfSigPosFinder.finish();
        return autoSignaturePositionMap;
    }

    private static void logSignaturePositions(Map<Long, List<AutoSignaturePosition>> autoSignaturePositionMap, Map<SignaturePositionMethod, Map<String, Object>> sigPosMethodMap) {
        // Logs either a single none-found line or a total followed by each id's list. Pages are
        // logged 1-based from the 0-based page index, so index 0 prints as page 1.
        if (autoSignaturePositionMap.isEmpty()) {
            Logger.info("[AUTO-SIG-POS] No signature positions found for methods " + sigPosMethodMap.keySet());
        } else {
            // The total is summed over all lists; for example, lists of 2 and 3 positions log 5.
            final int size = autoSignaturePositionMap.values().stream().mapToInt(List::size).sum();
            Logger.info("[AUTO-SIG-POS] Found " + size + " signature positions for methods " +
                    sigPosMethodMap.keySet());
            for (List<AutoSignaturePosition> autoSignaturePositionList : autoSignaturePositionMap.values()) {
                if (autoSignaturePositionList.isEmpty()) {
                    Logger.info("[AUTO-SIG-POS] Found empty signature position list \u2013 skipping.");
                    continue;
                }

                // The first position's phrase is used as the label for the whole list.
                String searchPhrase = autoSignaturePositionList.get(0).getSearchPhrase();
                Logger.info("[AUTO-SIG-POS] Found " + autoSignaturePositionList.size() + " signature positions for " +
                        "searchphrase \"" + searchPhrase + "\"");
                for (AutoSignaturePosition autoSignaturePosition : autoSignaturePositionList) {
                    int page = autoSignaturePosition.getPageIndex() + 1;
                    double x = autoSignaturePosition.getPosition().getX();
                    double y = autoSignaturePosition.getPosition().getY();
                    Logger.info("[AUTO-SIG-POS] Signature position for \"" + searchPhrase + "\" at page " + page +
                            " at position (" + x + ", " + y + ')');
                }
            }
        }
    }

    /**
     * Check all pages (and specified position coordinates) of the PDF document for the signature position (and the given search phrase).
     *
     * @param sigPosMethodMapToCheckAllPages The signature position method map for specified page numbers
     * @param pdfSigPosFinder                The used PDF signature position finder
     * @param result                         A mapping from the autoSigPosID to the list of the found signature positions
     * @throws WorkflowException If an error occurs
     */
    private static void searchAllPages(final @NotNull Map<SignaturePositionMethod, Map<String, Object>> sigPosMethodMapToCheckAllPages,
                                       final @NotNull PdfSigPosFinder pdfSigPosFinder,
                                       final @NotNull Map<Long, List<AutoSignaturePosition>> result)
            throws WorkflowException {
        Objects.requireNonNull(pdfSigPosFinder, "The pdfSigPosFinder must not be null.");
        Objects.requireNonNull(result, "The result mapping autoSigPosIDs to the found signature positions " +
                "in the document must not be null.");

        // An empty map is rejected, although the only call site already guards against it. The
        // message names null but also covers empty.
        if (CollectionUtil.isEmpty(sigPosMethodMapToCheckAllPages)) {
            throw new WorkflowException("The sigPosMethodMapToCheckAllPages must not be null.");
        }

        try {
            for (Map.Entry<SignaturePositionMethod, Map<String, Object>> signaturePositionMethodEntry : sigPosMethodMapToCheckAllPages.entrySet()) {
                final SignaturePositionMethod signaturePositionMethod = signaturePositionMethodEntry.getKey();
                final Map<String, Object> autoSignatureMap = signaturePositionMethodEntry.getValue();

                // Each mode-all method is searched on its own across the finder's pages. A
                // ParseException stops the whole search and is wrapped.
                final List<SigPosPreview> positions = pdfSigPosFinder.findPositions(signaturePositionMethod);
                addPreviewPositions(positions, autoSignatureMap, result);
            }
        } catch (ParseException e) {
            throw new WorkflowException("Error during search for signature positions.", e);
        }
    }

    /**
     * Resolves the "preview" AutoSignaturePosition for the signature position method and the pre-set first signature position coordinates.
     *
     * @param sigPosMethodMapForFirstAutoSigPos The signature position method map for checking the first signature position
     * @param result                         A mapping from the autoSigPosID to the list of the found signature positions
     * @throws WorkflowException If an error occurs
     */
    private static void applyPreviewPositions(final @NotNull Map<SignaturePositionMethod, Map<String, Object>> sigPosMethodMapForFirstAutoSigPos,
                                              final Map<Long, List<AutoSignaturePosition>> result)
            throws WorkflowException {
        Objects.requireNonNull(result, "The result mapping autoSigPosIDs to the found signature positions " +
                "in the document must not be null.");

        // As in searchAllPages, an empty map is rejected with the same message.
        if (CollectionUtil.isEmpty(sigPosMethodMapForFirstAutoSigPos)) {
            throw new WorkflowException("The sigPosMethodMapToCheckAllPages must not be null.");
        }

        for (Map.Entry<SignaturePositionMethod, Map<String, Object>> signaturePositionMethodEntry : sigPosMethodMapForFirstAutoSigPos.entrySet()) {
            final SignaturePositionMethod signaturePositionMethod = signaturePositionMethodEntry.getKey();
            final Map<String, Object> autoSignatureMap = signaturePositionMethodEntry.getValue();

            // Only the result the method already holds is used. A null result, or one that is not
            // an AutoSignaturePosition, adds nothing for that method.
            final SigPosPreview firstAutoSigPos = signaturePositionMethod.getResult();
            if (!(firstAutoSigPos instanceof AutoSignaturePosition)) {
                continue;
            }

            addPosition((AutoSignaturePosition) firstAutoSigPos, autoSignatureMap, result);
        }
    }

    /**
     * Each preview is cast to AutoSignaturePosition, so the finder must return that type. The
     * order counter numbers one method's matches from 0 in the order returned; three matches get
     * orders 0, 1 and 2.
     */
    private static void addPreviewPositions(final @NotNull List<SigPosPreview> sigPosPreviews,
                                            final @NotNull Map<String, Object> autoSignatureMap,
                                            final @NotNull Map<Long, List<AutoSignaturePosition>> result) {
        Objects.requireNonNull(sigPosPreviews, "The sigPosPreviews must not be null.");
        Objects.requireNonNull(autoSignatureMap, "The autoSignatureMap must not be null.");
        Objects.requireNonNull(result, "The result mapping autoSigPosIDs to the found signature positions " +
                "in the document must not be null.");

        long order = 0;
        for (SigPosPreview sigPosPreview : sigPosPreviews) {
            final AutoSignaturePosition position = (AutoSignaturePosition) sigPosPreview;
            applyAutoSignatureMap(position, autoSignatureMap, order);
            // Grouping happens after the map's values are applied, so the list is chosen by the id
            // read from the source map.
            if (CollectionUtil.isEmpty(result.get(position.getAutoSigPosId()))) {
                result.put(position.getAutoSigPosId(), new ArrayList<>());
            }
            result.get(position.getAutoSigPosId()).add(position);
            order++;
        }
    }

    /**
     * Does the same as a one-element preview list, with order fixed at 0, for the single-result
     * path.
     */
    private static void addPosition(final @NotNull AutoSignaturePosition pdfAutoSigPosPosition,
                                    final @NotNull Map<String, Object> autoSignatureMap,
                                    final @NotNull Map<Long, List<AutoSignaturePosition>> result) {
        Objects.requireNonNull(pdfAutoSigPosPosition, "The pdfAutoSigPosPosition must not be null.");
        Objects.requireNonNull(autoSignatureMap, "The autoSignatureMap must not be null.");
        Objects.requireNonNull(result, "The result mapping autoSigPosIDs to the found signature positions " +
                "in the document must not be null.");

        applyAutoSignatureMap(pdfAutoSigPosPosition, autoSignatureMap, 0L);
        if (CollectionUtil.isEmpty(result.get(pdfAutoSigPosPosition.getAutoSigPosId()))) {
            result.put(pdfAutoSigPosPosition.getAutoSigPosId(), new ArrayList<>());
        }
        result.get(pdfAutoSigPosPosition.getAutoSigPosId()).add(pdfAutoSigPosPosition);
    }

    /**
     * Overwrites the position's metadata from its source map, replacing any values set in the loop
     * of findSignaturePositions. Keys are lower-case except signerFirstName and signerLastName.
     * When the map has no "autosigposid", as with search-phrase maps, the id becomes null and the
     * position is grouped under the null key.
     */
    private static void applyAutoSignatureMap(final @NotNull AutoSignaturePosition pdfAutoSigPosPosition,
                                              final @NotNull Map<String, Object> autoSignatureMap,
                                              final @Nullable Long order) {
        Objects.requireNonNull(pdfAutoSigPosPosition, "The pdfAutoSigPosPosition must not be null.");
        Objects.requireNonNull(autoSignatureMap, "The autoSignatureMap must not be null.");

        pdfAutoSigPosPosition.setAutoSigPosId(MapUtil.getLong(autoSignatureMap, "autosigposid"));
        pdfAutoSigPosPosition.setSearchPhrase(MapUtil.getString(autoSignatureMap, "searchphrase"));
        pdfAutoSigPosPosition.setOrder(order);
        pdfAutoSigPosPosition.setAutoSeal(false);
        pdfAutoSigPosPosition.setTeaserText(MapUtil.getString(autoSignatureMap, "teasertext"));
        // The seal flag read from the map replaces the false set above, so the map decides the
        // final value.
        pdfAutoSigPosPosition.setAutoSeal(MapUtil.getBoolean(autoSignatureMap, "isautoseal"));
        pdfAutoSigPosPosition.setWorkflowActionTypeId(MapUtil.getLong(autoSignatureMap, "wflactiontypeid"));
        pdfAutoSigPosPosition.setSignerName(MapUtil.getString(autoSignatureMap, "signername"));
        pdfAutoSigPosPosition.setWorkflowStepId(MapUtil.getLong(autoSignatureMap, "workflowstepid"));
        pdfAutoSigPosPosition.setSignerFirstName(MapUtil.getString(autoSignatureMap, "signerFirstName"));
        pdfAutoSigPosPosition.setSignerLastName(MapUtil.getString(autoSignatureMap, "signerLastName"));
        pdfAutoSigPosPosition.setAutoCompletion(MapUtil.getBoolean(autoSignatureMap, "isautocompletion"));
    }

    /**
     * Flatten a map of lists of AutoSignaturePositions into a single list.
     *
     * @param sigPosMap The map of lists of AutoSignaturePositions
     * @return The flattened list of AutoSignaturePositions
     */
    private static @NotNull List<AutoSignaturePosition> flattenPositions(final @Nullable Map<Long, List<AutoSignaturePosition>> sigPosMap) {
        // A null or empty map gives an empty list, and ids with empty lists are dropped. Output
        // order follows the map's iteration, with each id's positions kept together.
        if (CollectionUtil.isEmpty(sigPosMap)) {
            return Collections.emptyList();
        }

        return sigPosMap.entrySet().stream()
                .filter(entry -> CollectionUtil.isNotEmpty(entry.getValue()))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toList());
    }

    /**
     * Create the list of pdf form fields for the given form template.
     *
     * @param template  The form template
     * @param pdfBlob   The PDF document
     * @param fieldData The form field data
     * @param language  The language
     * @return The list of pdf form fields
     * @throws SignerException   If an error occurs
     * @throws WorkflowException If an error occurs
     * @throws ServiceException  If an error occurs
     */
    public static List<PositionedFormField> createFormFields(
            final FormTemplate template,
            final PdfDocument pdfBlob,
            final Map<Integer, String> fieldData,
            final String language)
            throws SignerException, WorkflowException, ServiceException {

        // Each template field becomes either a text field or a checkbox on its page. Field data is
        // looked up by the field's index, and a missing entry gives a null value.
        final List<PositionedFormField> pdfFormFields = new ArrayList<>();

        for (FormTemplate.Field field : template.getFields()) {
            final FormFieldType fieldType = field.getFormFieldType();
            // The template's page number is handed to getPage unchanged.
            final PdfPage page = pdfBlob.getPage(field.getPageNumber().intValue());

            final String fieldDataValue = fieldData.get(field.getIndex());
            // The datatype name is turned into a code and compared with equals. A null or
            // unrecognised code matches neither branch and falls through to the exception.
            final Integer fieldDataType = AttributeDatatype.fromName(fieldType.getDatatype());

            PositionedFormField pdfFormField;
            try {
                if (AttributeDatatype.TEXT.equals(fieldDataType) || AttributeDatatype.MULTILINE.equals(fieldDataType)) {
                    boolean isMultiline = false;
                    if (AttributeDatatype.MULTILINE.equals(fieldDataType)) {
                        isMultiline = true;
                    }

                    // The rectangle's y is the page height minus the field's top, which flips a
                    // top-based offset into the page's bottom-based coordinates. Example: on a
                    // page 842 high, a text field with top 100 gets y 742.
                    pdfFormField = new TextFieldItem(
                            field.getName(),
                            fieldDataValue,
                            field.getPageNumber(),
                            new FloatRectangle(field.getX().intValue(), page.getHeight() - field.getTop().intValue(),
                                    field.getWidth().intValue(), field.getHeight().intValue()),
                            isMultiline);
                    pdfFormField.setBorderWidth(0);
                } else if (AttributeDatatype.CHECKBOX.equals(fieldDataType)) {
                    // Unlike text fields, checkboxes also subtract the height. With page height
                    // 842, top 100 and height 20, y is 722, the box's lower edge.
                    pdfFormField = new PdfCheckBoxField(
                            field.getName(),
                            Boolean.valueOf(fieldDataValue),
                            field.getPageNumber(),
                            new FloatRectangle(field.getX().intValue(), page.getHeight() - field.getTop().intValue() - field.getHeight().intValue(),
                                    field.getWidth().intValue(), field.getHeight().intValue()));
                    // A checkbox label is optional and is rendered in the requested language. Text
                    // fields get no label.
                    if (fieldType.getLabel() != null) {
                        pdfFormField.setLabel(fieldType.getLabel().render(language));
                    }
                    // Checkboxes get a border width of 1, while text fields are drawn with border
                    // width 0.
                    pdfFormField.setBorderWidth(1);
                } else {
                    throw new WorkflowException("Form field datatype '" + fieldType.getDatatype() + "' unknown");
                }
            } catch (SignerException | WorkflowException e) {
                // Both library and datatype errors are rewrapped with the field name and, when a
                // label exists, its rendered text.
                throw new WorkflowException("Error create pdf form field: name:'" + field.getName() +
                        "', label:'" + (fieldType.getLabel() != null ? fieldType.getLabel().render(language) : null) + "'", e);
            }

            pdfFormFields.add(pdfFormField);
        }

        return pdfFormFields;
    }

    /**
     * Convert a map of lists of AutoSignaturePositions into a list of SignaturePosition objects.
     *
     * @param positionMap The map of lists of AutoSignaturePositions
     * @return The list of SignaturePosition objects
     * @throws WorkflowException If an error occurs
     */
    @NotNull
    public static List<SignaturePosition> toPositionResults(
            final @NotNull Map<Long, List<AutoSignaturePosition>> positionMap)
            throws WorkflowException {

        // A null or empty map gives an empty list.
        if (CollectionUtil.isEmpty(positionMap)) {
            return Collections.emptyList();
        }

        final List<SignaturePosition> results = new ArrayList<>();
        for (Map.Entry<Long, List<AutoSignaturePosition>> entry : positionMap.entrySet()) {
            final Long autoSigPosId = entry.getKey();
            final List<AutoSignaturePosition> aspList = entry.getValue();
            for (AutoSignaturePosition autoSignaturePosition : aspList) {
                // Each position is paired with the map key it was stored under, one result per
                // position, in map iteration order.
                results.add(new SignaturePosition(autoSignaturePosition, autoSigPosId));
            }
        }
        return results;
    }

    /**
     * Get the auto signature parameters from the auto signature map.
     *
     * @param autoSignatureMap The auto signature map
     * @return The auto signature parameters
     * @throws WorkflowException If an error occurs
     */
    @NotNull
    private static AutoSigParams parseAutoSigParams(final @NotNull Map<String, Object> autoSignatureMap,
                                                    final @Nullable Map<String, Object> autoSignatureMapListAllData,
                                                    final @Nullable Long signerTemplateId)
            throws WorkflowException {
        // Null and empty maps are rejected here, so callers must filter them out first, as
        // findSignaturePositions does.
        if (CollectionUtil.isEmpty(autoSignatureMap)) {
            throw new WorkflowException("The provided map with automatic signature position information must not be null or empty");
        }

        // Objects.toString with a null default treats only a missing or null value as absent. Any
        // present value, even an empty string, sends the map to the stored-record parser.
        final String autoSigPosId = Objects.toString(autoSignatureMap.get("autosigposid"), null);
        final String shortName = Objects.toString(autoSignatureMap.get("shortname"), null);
        if (autoSigPosId != null || shortName != null) {
            return parseStoredAutoSigParams(autoSignatureMap, autoSignatureMapListAllData, signerTemplateId);
        } else {
            return parseSearchPhraseParams(autoSignatureMap);
        }
    }

    /**
     * Parse all relevant information from the autoSignatureMap and the corresponding
     * autoSignatureMapListAllData to get all information possibly necessary for the signature
     * placement.
     *
     * @param autoSignatureMap            The auto signature map
     * @param autoSignatureMapListAllData The auto signature map data (potentially) containing all
     *                                    information needed for the signature placement
     * @param signerTemplateId            The ID of the signer template
     * @return All relevant information parsed from the provided maps wrapped inside an AutoSigParams
     * object
     * @throws WorkflowException If the provided information is not sufficient to resolve
     *                           the signature placement
     */
    @NotNull
    private static AutoSigParams parseStoredAutoSigParams(final @NotNull Map<String, Object> autoSignatureMap,
                                                          final @Nullable Map<String, Object> autoSignatureMapListAllData,
                                                          final @Nullable Long signerTemplateId)
            throws WorkflowException {

        // At least one of the two values must be readable, or the map is rejected before any
        // record is built.
        final Long autoSigPosId = MapUtil.getLong(autoSignatureMap, "autosigposid");
        final String shortName = MapUtil.getString(autoSignatureMap, "shortname");
        if (autoSigPosId == null && shortName == null) {
            throw new WorkflowException("The provided autoSigPosId and shortName are " +
                    "null. At least one parameter is required.");
        }
        final AutoSigParams autoSigParams = new AutoSigParams();
        // The AutoSigPos only carries the map's values into validation. It is never stored or
        // returned.
        final AutoSigPos autoSigPos = new AutoSigPos();
        autoSigPos.setId(autoSigPosId);
        autoSigPos.setShortName(shortName);
        autoSigPos.setSignerName(MapUtil.getString(autoSignatureMap, "signername"));
        autoSigPos.setWorkflowStepId(MapUtil.getLong(autoSignatureMap, "workflowstepid"));
        autoSigPos.setIsTemplateKeyword(MapUtil.getBoolean(autoSignatureMap, "istemplatekeyword"));
        autoSigPos.setTemplateId(MapUtil.getLong(autoSignatureMap, "templateid"));
        autoSigPos.setSearchPhrase(MapUtil.getString(autoSignatureMap, "searchphrase"));
        autoSigPos.setPageMode(MapUtil.getString(autoSignatureMap, "pagemode"));
        autoSigPos.setYAlignment(MapUtil.getString(autoSignatureMap, "yalignment"));
        autoSigPos.setXAlignment(MapUtil.getString(autoSignatureMap, "xalignment"));
        autoSigPos.setTeaserText(MapUtil.getString(autoSignatureMap, "teasertext"));
        autoSigPos.setAutoSeal(MapUtil.getBoolean(autoSignatureMap, "isautoseal"));
        autoSigPos.setWflActionTypeId(MapUtil.getLong(autoSignatureMap, "wflactiontypeid"));

        // Validation runs before anything is copied, so a signer or template mismatch throws and
        // no parameters are returned.
        validateAutoSigPos(autoSigPos, autoSignatureMapListAllData, signerTemplateId);
        autoSigParams.setSearchPhrase(autoSigPos.getSearchPhrase());
        autoSigParams.setPageMode(autoSigPos.getPageMode());
        autoSigParams.setXAlignment(autoSigPos.getXAlignment());
        autoSigParams.setYAlignment(autoSigPos.getYAlignment());
        autoSigParams.setTeaserText(autoSigPos.getTeaserText());
        autoSigParams.setTemplateKeyword(Boolean.TRUE.equals(autoSigPos.getIsTemplateKeyword()));
        // Example: {isautoseal: true, wflactiontypeid: 3} gives 5, and {isautoseal: false,
        // wflactiontypeid: 3} gives 3. With neither set, the value stays null and
        // findSignaturePositions falls back to 2.
        if (autoSigPos.isAutoSeal()) {
            autoSigParams.setAutoSigPosId(5L);
        } else if (autoSigPos.getWflActionTypeId() != null) {
            autoSigParams.setAutoSigPosId(autoSigPos.getWflActionTypeId());
        }
        return autoSigParams;
    }

    private static void validateAutoSigPos(final @NotNull AutoSigPos autoSigPos,
                                           final @Nullable Map<String, Object> autoSignatureMapListAllData,
                                           final @Nullable Long signerTemplateId)
            throws WorkflowException {
        Objects.requireNonNull(autoSigPos, "The autoSigPos must not be null.");

        // The signer check runs only when the all-data map is non-empty and its "signers" list has
        // entries.
        if (!MapUtil.isEmpty(autoSignatureMapListAllData)) {
            MapUtil.getList(autoSignatureMapListAllData, "signers");
            final List<Map<String, Object>> signers = MapUtil.getList(autoSignatureMapListAllData, "signers");
            if (!CollectionUtil.isEmpty(signers)) {
                // Only the first signer is compared, and only when the position names a signer.
                // A first signer without a "name" entry does not match.
                final String signerName = (String) signers.get(0).get("name");
                // A blank signer name on the position accepts any signer. For example, a position
                // reserved for "A" throws when the first signer is named "B".
                if (StringUtils.isNotBlank(autoSigPos.getSignerName()) && !autoSigPos.getSignerName().equals(signerName)) {
                    throw new WorkflowException("The specified AutoSigPos is assigned reserved exclusively " +
                            "for a specific signer and cannot be used for this one. AutoSigPosID: " + autoSigPos.getId());
                }
            }
        }

        // Template-keyword records require their template id to equal the signer template id.
        // Objects.equals lets two nulls match. Records that are not template keywords skip this
        // check.
        if (Boolean.TRUE.equals(autoSigPos.getIsTemplateKeyword()) && !Objects.equals(autoSigPos.getTemplateId(),
                signerTemplateId)) {
            throw new WorkflowException("The specified AutoSigPos is assigned to a specific template. " +
                    "Only workflows that get started via this template can use this AutoSigPos. AutoSigPosID: " +
                    autoSigPos.getId());
        }
    }

    /**
     * Search-phrase maps must carry searchphrase and pagemode. Alignments are optional, and no
     * teaser text is read, so such maps leave teaser text null.
     */
    @NotNull
    private static AutoSigParams parseSearchPhraseParams(final @NotNull Map<String, Object> autoSignatureMap)
            throws WorkflowException {
        if (CollectionUtil.isEmpty(autoSignatureMap)) {
            throw new WorkflowException("The provided map with automatic signature position information must not be null or empty");
        }

        // Objects.toString turns a non-string value into its text; only a missing or null entry
        // counts as absent.
        final String searchPhrase = Objects.toString(autoSignatureMap.get("searchphrase"), null);
        if (searchPhrase == null) {
            throw new WorkflowException("The parameter 'searchPhrase' for auto signature is not provided");
        }
        final String pageMode = Objects.toString(autoSignatureMap.get("pagemode"), null);
        if (pageMode == null) {
            throw new WorkflowException("The parameter 'pagemode' for auto signature is not provided");
        }
        final AutoSigParams autoSigParams = new AutoSigParams();
        autoSigParams.setSearchPhrase(searchPhrase);
        autoSigParams.setPageMode(pageMode);
        autoSigParams.setXAlignment(MapUtil.getString(autoSignatureMap, "xalignment"));
        autoSigParams.setYAlignment(MapUtil.getString(autoSignatureMap, "yalignment"));
        // An auto seal flag gives 5, otherwise the action type is used. With neither, the value
        // stays null and downstream code uses 2.
        if (MapUtil.hasFlag(autoSignatureMap, "isautoseal")) {
            autoSigParams.setAutoSigPosId(5L);
        } else if (autoSignatureMap.get("wflactiontypeid") != null) {
            autoSigParams.setAutoSigPosId(MapUtil.getLong(autoSignatureMap, "wflactiontypeid"));
        }
        return autoSigParams;
    }

    /**
     * Resolve the searchphrase occurrences in the PDF document.
     *
     * @param pdfContent The PDF document
     * @param searchKeyword The search phrase
     * @return The list of searchphrase occurrences
     * @throws WorkflowException If an error occurs
     */
    public static List<Map<String, Object>> findKeywordOccurrences(byte[] pdfContent, @NotNull String searchKeyword)
            throws WorkflowException {

        // Check params
        Objects.requireNonNull(searchKeyword, "Keyword occurrences could not be processed. searchKeyword is null");

        PdfDocument pdf = null;
        try {
            // Unparseable content is reported with status 422, unlike the 500 used by the
            // placement paths.
            pdf = new PdfDocument(pdfContent);
        } catch (ParseException | SignerException e) {
            throw new WorkflowException("Error parsing the PDF document: " + e.getMessage(), 422, e);
        }

        // A finder is created just for this search and finished right after the matches are
        // collected.
        final PdfSigPosFinder pdfSigPosFinder = new PdfSigPosFinder(pdf);

        // search
        final Map<SignaturePositionMethod, Map<String, Object>> methodMap = PdfSigPosFinder.buildMethodMap(searchKeyword);
        final List<SigPosPreview> occurrences = pdfSigPosFinder.findMatches(methodMap.keySet(), true);
        // The finder is finished before annotation and mapping, so those steps work only on the
        // preview objects already returned. The occurrence list is then sorted with the finder's
        // comparator.
        pdfSigPosFinder.finish();
        PdfSigPosFinder.annotateMatches(searchKeyword, occurrences);

        // process results
        return occurrences.stream()
                .map(PdfSigPosFinder::toOccurrence)
                .sorted(PdfSigPosFinder::compareOccurrences)
                .collect(Collectors.toList());
    }


    /**
     * Container for automatic signature parameters.
     */
    private static class AutoSigParams {

        private Long workflowActionTypeId;
        private String searchPhrase;
        /**
         * Holds one of all, first, last or custom, compared ignoring case. Any other value is
         * rejected in findSignaturePositions.
         */
        private String pageMode;
        /**
         * The alignment names are passed to HorizontalAlignment.fromName and
         * VerticalAlignment.fromName when the method is built.
         */
        private String xAlignment;
        private String yAlignment;
        /**
         * Holds the value that chooses the annotation style in findSignaturePositions, either 5
         * for auto seal or the workflow action type id, not a position record id. A null value
         * lets the caller fall back to 2.
         */
        private Long autoSigPosId;
        private String teaserText;
        /**
         * False by default. Only stored-record parsing sets it, from the map's istemplatekeyword
         * flag.
         */
        private boolean isTemplateKeyword = false;

        /**
         * Constructor.
         */
        public AutoSigParams() {
            // Empty
        }

        public Long getWorkflowActionTypeId() {
            return workflowActionTypeId;
        }

        public String getSearchPhrase() {
            return searchPhrase;
        }

        public void setSearchPhrase(String searchPhrase) {
            this.searchPhrase = searchPhrase;
        }

        public String getPageMode() {
            return pageMode;
        }

        public void setPageMode(String pageMode) {
            this.pageMode = pageMode;
        }

        public String getXAlignment() {
            return xAlignment;
        }

        public void setXAlignment(String xAlignment) {
            this.xAlignment = xAlignment;
        }

        public String getYAlignment() {
            return yAlignment;
        }

        public void setYAlignment(String yAlignment) {
            this.yAlignment = yAlignment;
        }

        public Long getAutoSigPosId() {
            return autoSigPosId;
        }

        public void setAutoSigPosId(Long autoSigPosId) {
            this.autoSigPosId = autoSigPosId;
        }

        public String getTeaserText() {
            return teaserText;
        }

        public void setTeaserText(String teaserText) {
            this.teaserText = teaserText;
        }

        public boolean isTemplateKeyword() {
            return isTemplateKeyword;
        }

        public void setTemplateKeyword(boolean isTemplateKeyword) {
            this.isTemplateKeyword = isTemplateKeyword;
        }
    }
}

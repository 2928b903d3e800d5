/*
 * Manages automatic signature positions for an organisation and finds signature positions inside
 * PDF documents. Reads, reorders, inserts and deletes go through AutoSigPosDao, and DAO
 * SecSignExceptions are wrapped in WorkflowExceptions. saveAutoSigPos and removeAutoSigPos first
 * run checkShortnameUnique and checkDefaultPositionUnique, and ensureSignerExists when a signer is
 * named. They and deleteCollection then call clearAll after a successful write.
 * findSignerPositions reads and fills a cache of resolved positions through AutoSigPosResolver,
 * while groupSignerPositions loads each referenced document, parses it as a PDF and collects hits
 * by document id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Bound per request for the signature portal module, so the injected connection and session belong
 * to that request; the cache it uses is looked up with that session object as part of its key.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class AutoSigPosServiceImpl implements AutoSigPosStore {

    /**
     * Handed to AutoSigPosResolver in both position lookups; no query is run on it directly here.
     */
    @Injected
    private Connection connection;

    /**
     * Supplies the lifetime passed to findTemplate in updateAutoSigPos and takes part in the cache
     * lookup in getCache.
     */
    @Injected
    private ServerConfig session;

    @Injected
    private AutoSigPosDao autoSigPosDao;

    @Injected
    private WorkflowPortfolioService workflowPortfolioService;

    /**
     * Loads workflow steps and their signer templates for updateAutoSigPos.
     */
    @Injected
    private PortfolioStepService workflowStepDao;

    /**
     * Provides the merged profile whose first and last name are copied onto a newly inserted
     * position.
     */
    @Injected
    private IdProfileService userProfileService;

    /**
     * Used only to check that a named signer exists in the organisation.
     */
    @Injected
    private SecSignIdService2 userService;

    /**
     * Loads documents or templates by id in groupSignerPositions.
     */
    @Injected
    private DocumentService documentService;

    /**
     * Reads one position scoped to the organisation; checkShortnameUnique also uses it to compare
     * a stored shortname. A DAO failure becomes a WorkflowException carrying the id and the DAO
     * message.
     */
    @NotNull
    @Override
    public AutoSigPos findAutoSigPos(@NotNull final Long autoSigPosId, @NotNull final Long orgId) throws WorkflowException {
        Objects.requireNonNull(autoSigPosId, "The automatic signature position id must not be null.");
        Objects.requireNonNull(orgId, "The orgId id must not be null.");

        AutoSigPos autoSigPos;
        try {
            autoSigPos = this.autoSigPosDao.readAutoSigPos(autoSigPosId, orgId);
        } catch (SecSignException e) {
            throw new WorkflowException("AutoSigPosition for the specified autoSigPosId could not be read: autoSigPosId " + autoSigPosId + ": " + e.getMessage(), e);
        }

        return autoSigPos;
    }

    @NotNull
    @Override
    public List<AutoSigPos> listByWorkflowStep(@NotNull final Long workflowStepId) throws WorkflowException {
        Objects.requireNonNull(workflowStepId, "The workflowstepId must not be null.");

        // Declared as a raw List, so the DAO result is returned as List<AutoSigPos> without a type
        // check.
        List autoSigPos;
        try {
            autoSigPos = this.autoSigPosDao.listByWorkflowStep(workflowStepId);
        } catch (SecSignException e) {
            throw new WorkflowException("AutoSigPosition for the specified workflowstepId could not be read: workflowstepId " + workflowStepId + ": " + e.getMessage(), e);
        }

        return autoSigPos;
    }

    @NotNull
    @Override
    public List<AutoSigPos> listByIds(@NotNull final Set<Long> ids) throws WorkflowException {
        Objects.requireNonNull(ids, "The automatic signature position ids must not be null.");
        try {
            return this.autoSigPosDao.listByIds(ids);
        } catch (final SecSignException e) {
            throw new WorkflowException(
                "AutoSigPositions for the specified autoSigPosIds could not be read:" + e.getMessage(), e);
        }
    }

    @NotNull
    @Override
    public List<AutoSigPos> listByEnabled(final boolean enabled, @NotNull final Long orgId) throws WorkflowException {
        Objects.requireNonNull(orgId, "The orgId id must not be null.");
        try {
            return this.autoSigPosDao.listByEnabled(enabled, orgId);
        } catch (final SecSignException e) {
            throw new WorkflowException(
                "AutoSigPositions for the specified autoSigPosIds could not be read:" + e.getMessage(), e);
        }
    }

    @NotNull
    @Override
    public AutoSigPos findAutoSigPosByName(@NotNull final String shortname, @NotNull final Long orgId) throws WorkflowException {
        Objects.requireNonNull(shortname, "The automatic signature position ids must not be null.");
        Objects.requireNonNull(orgId, "The orgId id must not be null.");
        try {
            return this.autoSigPosDao.readByShortname(shortname, orgId);
        } catch (final SecSignException e) {
            throw new WorkflowException(
                "AutoSigPositions for the specified shortname could not be read. Shortname: " + shortname + " :" + e.getMessage(), e);
        }
    }

    /**
     * Unlike the other readers, a failure here carries status 400 and the templateId but not the
     * DAO message.
     */
    @NotNull
    @Override
    public List<AutoSigPos> listByTemplate(@NotNull final Long templateId) throws WorkflowException {
        Objects.requireNonNull(templateId, "Given templateId must not be null.");
        try {
            return this.autoSigPosDao.listByTemplateId(templateId);
        } catch (final SecSignException e) {
            throw new WorkflowException("Error when getting automatic signature positions from database with templateId: " + templateId, 400, e);
        }
    }

    /**
     * Updates an existing position by id. All checks run before the write, so a duplicate
     * shortname, a clashing default coordinate position or an unknown signer rejects the update
     * with nothing stored. The id is passed to both checks so the position does not collide with
     * its own stored record, and flush goes to the DAO unchanged.
     */
    @Override
    public void saveAutoSigPos(@NotNull final Long id, @NotNull final AutoSigPos autoSigPos, final boolean flush,
                               @NotNull final Long orgId)
        throws WorkflowException {

        Objects.requireNonNull(id, "The automatic signature position id must not be null.");
        Objects.requireNonNull(autoSigPos, "The automatic signature position must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        this.checkShortnameUnique(autoSigPos.getShortName(), id, orgId);
        this.checkDefaultPositionUnique(autoSigPos, id, orgId);
        if (!StringUtils.isEmpty(autoSigPos.getSignerName())) {
            this.ensureSignerExists(autoSigPos.getSignerName(), orgId);
        }
        try {
            this.autoSigPosDao.update(id, autoSigPos, flush);
        } catch (final SecSignException e) {
            throw new WorkflowException("Error during update of automatic signature position: " + e.getMessage(), e);
        }
        // Reached only after a successful update; clearing keeps findSignerPositions from
        // returning results computed from the old position data.
        this.clearAll();
    }

    /**
     * Stores a new order for the given positions by writing each id's rank as templatePageHeight:
     * ids [10, 20, 30] receive 2, 1 and 0. An empty list is rejected with status 400. Each rank
     * goes through saveAutoSigPos with flush true, so the checks and clearAll run once per id, and
     * a failure midway leaves the earlier ids already updated.
     */
    @Override
    public void deleteByIds(@NotNull final List<Long> ids, @NotNull final Long orgId) throws WorkflowException {
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        if (CollectionUtil.isEmpty(ids)) {
            throw new WorkflowException("A valid ID list for the order of the AutoSigPositions needs to be provided",
                400);
        } else {
            // The first id in the list gets the highest order value
            int index = ids.size() - 1;
            for (final Long id : ids) {
                // Only the order value is set on this fresh object; how its other fields are
                // treated is up to autoSigPosDao.update.
                AutoSigPos autoSigPos = new AutoSigPos();
                autoSigPos.setTemplatePageHeight((long) index);
                --index;
                this.saveAutoSigPos(id, autoSigPos, true, orgId);
            }
        }
    }

    /**
     * Inserts a new position for the organisation. A position that is not a coordinate position
     * needs a non-empty search phrase. Both checks get null as id because no stored record exists
     * yet, so any existing shortname match is rejected.
     */
    @Override
    public void removeAutoSigPos(@NotNull final AutoSigPos autoSigPos, @NotNull final Long orgId) throws WorkflowException, ServiceException
    {
        Objects.requireNonNull(autoSigPos, "The autoSigPos must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        if (!Boolean.TRUE.equals(autoSigPos.getIsCoordAutoSigPos()) && StringUtils.isEmpty(autoSigPos.getSearchPhrase())) {
            throw new WorkflowException("The Search Text cannot be empty! Please specify a valid Keyword for the automatic signature position", 400);
        }

        this.checkShortnameUnique(autoSigPos.getShortName(), (Long) null, orgId);
        this.checkDefaultPositionUnique(autoSigPos, (Long)null, orgId);
        AutoSigPos filter = new AutoSigPos();
        // The signer's existence is checked before the profile is read, and the profile's first
        // and last name are copied onto the position before the insert.
        if (!StringUtils.isEmpty(autoSigPos.getSignerName())) {
            this.ensureSignerExists(autoSigPos.getSignerName(), orgId);
            IdProfile user = this.userProfileService.getMergedIdProfile(autoSigPos.getSignerName(), orgId, false);
            autoSigPos.setSignerFirstname(user.getFirstName());
            autoSigPos.setSignerLastname(user.getLastName());
        }

        // The filter carries only orgId, so count returns the number of positions already stored
        // for the organisation.
        filter.setOrgId(orgId);

        try {
            // The new position's order value is that count: with five stored positions numbered 0
            // to 4, it receives 5. Counting and inserting are two separate DAO calls.
            autoSigPos.setTemplatePageHeight(this.autoSigPosDao.count(filter));
            this.autoSigPosDao.insert(autoSigPos);
        } catch (SecSignException e) {
            throw new WorkflowException("Error during creation of automatic signature position: " + e.getMessage(), e);
        }

        this.clearAll();
    }

    /**
     * Deletes the given positions in one DAO call. An empty collection is rejected with status 500
     * before the DAO is reached, and the cache is cleared only after the delete succeeds.
     */
    @Override
    public void deleteCollection(@NotNull final Collection<Long> ids) throws WorkflowException {
        if (CollectionUtil.isEmpty(ids)) {
            throw new WorkflowException("At least one ID must be provided to delete AutoSigPositions", 500);
        } else {
            try {
                this.autoSigPosDao.delete(ids);
            } catch (final SecSignException e) {
                throw new WorkflowException("Error during deletion of automatic signature positions: " + e.getMessage(), e);
            }

            this.clearAll();
        }
    }

    /**
     * Fills autoSigPosMap rather than saving the position. It confirms the referenced template and
     * workflow step and puts their resolved ids under "templateid" and "workflowstepid". A missing
     * template, step or step signer ends with status 500, and a key set before the failure stays
     * in the map.
     */
    @Override
    public void updateAutoSigPos(@NotNull final AutoSigPos autoSigPos, @NotNull final Map<String, Object> autoSigPosMap,
                                 @NotNull final Long orgId) throws SQLException, WorkflowException {

        Objects.requireNonNull(autoSigPos, "The autoSigPos must not be null.");
        Objects.requireNonNull(autoSigPosMap, "The autoSigPosMap must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        // Assigned only when a templateId is set and not read after this block.
        Optional<WorkflowTemplate> template = null;
        if (autoSigPos.getTemplateId() != null) {
            template = Optional.ofNullable(this.workflowPortfolioService.findTemplate(autoSigPos.getTemplateId(), orgId, this.session.getLifetime()));
            if (template.isPresent()) {
                autoSigPosMap.put("templateid", template.get().getId());
            } else {
                throw new WorkflowException("No Template with the specified ID was found: templateId: " + autoSigPos.getTemplateId(), 500);
            }
        }

        if (autoSigPos.getWorkflowStepId() != null) {
            WorkflowStep workflowStep = this.workflowStepDao.loadWorkflowStep(autoSigPos.getWorkflowStepId());
            if (workflowStep != null) {
                List templateSignerList = this.workflowStepDao.listStepSignerTemplates(workflowStep);
                // Only the first signer template of the step counts. Its workflow step identifier,
                // not the id held by autoSigPos, is what goes into the map.
                Optional<WorkflStepSigner> signer = templateSignerList.stream().findFirst();
                if (signer.isPresent()) {
                    autoSigPosMap.put("workflowstepid", signer.get().getWorkflowStepIdentifier());
                } else {
                    throw new WorkflowException("No WorkflStepSigner for the specified WorkflowStep was found: workflowStepId: " + autoSigPos.getWorkflowStepId(), 500);
                }
            } else {
                throw new WorkflowException("No WorkflowStep with the specified ID was found: workflowStepId: " + autoSigPos.getWorkflowStepId(), 500);
            }
        }
    }

    /**
     * Returns the organisation's positions, dropping those tied to a template that is marked
     * deleted.
     */
    @NotNull
    @Override
    public List<AutoSigPos> listByOrg(@NotNull final Long orgId) throws WorkflowException {
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        try {
            List<AutoSigPos> autoSigPositions = this.autoSigPosDao.listByOrgId(orgId);
            return this.filterOutTemplatePositions(autoSigPositions);
        } catch (final SecSignException e) {
            throw new WorkflowException("AutoSigPositions for the specified orgID could not be read: orgID " + orgId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Resolves positions for a PDF through a cache. With a primary hash the key is hex primary
     * hash, hex secondary hash and search phrase joined by commas, followed by templateId. Without
     * one it is the phrase plus templateId: "Sign" and 7 give "Sign7". Only positions whose active
     * flag is TRUE are resolved. A WorkflowException is logged, not thrown; nothing is cached
     * then, and a cache miss yields null.
     */
    @Override
    public @Nullable List<AutoSignaturePosition> findSignerPositions(final PdfDocument pdf, final String searchPhrase, final WorkflowContext workflowContext,
                                                                     final Long orgId, final Long templateId)
    {
        final String hash = pdf.getPrimaryHash() != null ? HexUtil.toHex(pdf.getPrimaryHash()) + ',' + HexUtil.toHex(pdf.getSecondaryHash()) + ',' + searchPhrase : searchPhrase;
        // templateId must be non-null here, because toString is called on it.
        String cacheKey = hash + templateId.toString();
        // A hit returns at once, without any DAO or resolver work.
        List<AutoSignaturePosition> autoSignaturePositions = getCachedResults(cacheKey);
        if (autoSignaturePositions != null) {
            return autoSignaturePositions;
        }

        try {
            final List<AutoSigPos> autoSigPositions = this.listByOrg(templateId).stream()
                .filter(s -> Boolean.TRUE.equals(s.getActive())).collect(Collectors.toList());
            autoSignaturePositions = AutoSigPosResolver.resolveAutoSigPositions(autoSigPositions, pdf, searchPhrase,
                workflowContext, orgId, templateId, this.connection);
            // Results are stored only after a successful resolve.
            putCachedResults(cacheKey, autoSignaturePositions);
        } catch (WorkflowException e) {
            Logger.error(e);
        }
        return autoSignaturePositions;
    }

    /**
     * Searches each referenced document or template for searchPhrase and maps document id to the
     * positions found, tagging each with the file name. Documents without hits get no entry, so an
     * empty map means no matches. pageNumberMode and pageReference arrive in
     * findPositionsInDocument as xAlignment and yAlignment. A failure on any document aborts the
     * whole call.
     */
    @NotNull
    @Override
    public Map<Long, List<AutoSignaturePosition>> groupSignerPositions(@NotNull final List<DocumentRef> documentRefs,
                                                                       @NotNull final String searchPhrase,
                                                                       @NotNull final String pageNumberMode,
                                                                       @NotNull final String pageReference,
                                                                       @NotNull final Long orgId)
        throws WorkflowException, ServiceException {
        Objects.requireNonNull(documentRefs, "The documentIds must not be null.");
        Objects.requireNonNull(searchPhrase, "The searchPhrase must not be null.");
        Objects.requireNonNull(pageNumberMode, "The xAlignment must not be null.");
        Objects.requireNonNull(pageReference, "The yAlignment must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        Map<Long, List<AutoSignaturePosition>> autoSignaturePositions = new HashMap<>();
        for (final DocumentRef documentRef : documentRefs) {
            // load must return a SignableDocument for every reference, or the cast fails.
            final SignableDocument signableDocument = (SignableDocument) this.documentService.load(documentRef.getDocumentId(), documentRef.isTemplate());
            final String fileName = signableDocument.getDocumentName();
            final List<AutoSignaturePosition> documentPositions = findPositionsInDocument(signableDocument, fileName,
                searchPhrase, pageNumberMode, pageReference, orgId);
            if (!CollectionUtil.isEmpty(documentPositions)) {
                documentPositions.forEach(autoSignaturePosition -> autoSignaturePosition.setDocumentName(fileName));
                // A document id listed twice overwrites its earlier entry.
                autoSignaturePositions.put(documentRef.getDocumentId(), documentPositions);
            }
        }

        return autoSignaturePositions;
    }

    /**
     * Reads the document's bytes, parses them as a PDF and lets AutoSigPosResolver place positions
     * by search phrase.
     */
    private List<AutoSignaturePosition> findPositionsInDocument(@NotNull final SignableDocument workflowDocument,
                                                                @NotNull final String documentName,
                                                                @NotNull final String searchPhrase,
                                                                @NotNull final String xAlignment,
                                                                @NotNull final String yAlignment,
                                                                @NotNull final Long orgId)
        throws ServiceException, WorkflowException {
        Objects.requireNonNull(workflowDocument, "The workflowDocument must not be null.");
        Objects.requireNonNull(documentName, "The documentName must not be null.");
        Objects.requireNonNull(searchPhrase, "The searchPhrase must not be null.");
        Objects.requireNonNull(xAlignment, "The xAlignment must not be null.");
        Objects.requireNonNull(yAlignment, "The yAlignment must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        // Integer.MAX_VALUE is passed as the size argument, so no smaller cap is set here.
        byte[] pdfBytes = DocumentDao.readDocumentBytes(workflowDocument, Integer.MAX_VALUE);

        PdfDocument pdf;
        try {
            // Parse and signer errors from the PDF constructor become one WorkflowException.
            pdf = new PdfDocument(pdfBytes);
        } catch (ParseException | SignerException e) {
            throw new WorkflowException("Error parsing the provided documents.", e);
        }

        // The label given to the resolver is the document id and name joined by "-": id 42 and
        // "contract.pdf" give "42-contract.pdf".
        return AutoSigPosResolver.resolveSearchPhrasePlacement(pdf, workflowDocument.getDocumentId() + "-" + documentName,
            searchPhrase, 2L, xAlignment, yAlignment, null, orgId, null, true, this.connection);
    }

    /**
     * Drops positions whose template is marked deleted. Positions without a template, and those
     * whose template findTemplates does not return, are kept. Example: positions on templates 1
     * and 2 with template 2 deleted leave only the template 1 position.
     */
    @NotNull
    private List<AutoSigPos> filterOutTemplatePositions(@NotNull List<AutoSigPos> autoSigPositions)
        throws WorkflowException {
        final Set<Long> templateIds = autoSigPositions.stream()
            .map(AutoSigPos::getTemplateId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        // When no position references a template, the list is returned as is and findTemplates is
        // not called.
        if (CollectionUtil.isEmpty(templateIds)) {
            return autoSigPositions;
        } else {
            final List<Long> templateIdsInWhich = workflowPortfolioService.findTemplates(templateIds).stream()
                .filter(t -> Boolean.TRUE.equals(t.getDeleted()))
                .map(Entity::getId)
                .collect(Collectors.toList());

            return autoSigPositions.stream()
                .filter(autoSigPos -> !templateIdsInWhich.contains(autoSigPos.getTemplateId()))
                .collect(Collectors.toList());
        }
    }

    /**
     * Rejects with status 400 when the signer cannot be found in the organisation.
     */
    private void ensureSignerExists(@NotNull final String signerName, @NotNull final Long orgId)
        throws WorkflowException {
        if (this.userService.findSecSignId(signerName, orgId, false) == null) {
            throw new WorkflowException("AutoSigPositions could not be created. The assigned SecSignUser could not be found: " + signerName, 400);
        }
    }

    /**
     * Empty shortnames skip the check. Otherwise one stored match is allowed only when it belongs
     * to the position being updated. Two or more stored matches always fail. For example, renaming
     * position 12 to "A" while one "A" exists passes only if position 12 is stored as "A". Any
     * match fails when autoSigPosId is null, as on insert.
     */
    private void checkShortnameUnique(final String newShortname, final Long autoSigPosId, @NotNull final Long orgId) throws WorkflowException {
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        if (!StringUtils.isEmpty(newShortname)) {
            long count = 0L;

            try {
                count = this.autoSigPosDao.countByShortname(newShortname, orgId);
            } catch (SecSignException ex) {
                throw new WorkflowException("Error during getting automatic signature positions with shortname '" + newShortname + "' from the database", ex);
            }

            if (count != 0L) {
                if (count > 1L) {
                    throw new WorkflowException("More than one automatic signature position with shortname '" + newShortname + "' already exists in database", 400);
                }

                // The single match is allowed only if it is the position being updated
                if (autoSigPosId == null || !this.findAutoSigPos(autoSigPosId, orgId).getShortName().equals(newShortname)) {
                    throw new WorkflowException("Automatic signature position with shortname '" + newShortname + "' already exists in database", 400);
                }
            }
        }
    }

    /**
     * Applies only when the new position is both a coordinate and a default position and has an
     * action type. It then scans every stored position of the organisation for a conflicting
     * default.
     */
    private void checkDefaultPositionUnique(@NotNull final AutoSigPos newAutoSigPos, @Nullable final Long newAutoSigPosId, @NotNull final Long orgId) throws WorkflowException {
        Objects.requireNonNull(newAutoSigPos, "The automatic signature position must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        if (Boolean.TRUE.equals(newAutoSigPos.getIsCoordAutoSigPos()) && Boolean.TRUE.equals(newAutoSigPos.getUseAsDefaultPos())) {
            Long newWflActionTypeId = newAutoSigPos.getWflActionTypeId();
            if (newWflActionTypeId != null) {
                // emptyToNull makes an empty signer name and a null one both mean "no signer".
                String newSignerName = StringUtils.emptyToNull(newAutoSigPos.getSignerName());
                List<AutoSigPos> autoSigPosList;
                try {
                    autoSigPosList = this.autoSigPosDao.listByOrgId(orgId);
                } catch (SecSignException ex) {
                    throw new WorkflowException("Error during getting automatic signature positions from the database", ex);
                }

                // A stored default coordinate position with the same action type conflicts when
                // both have no signer or both name the same signer. A signer-bound default and a
                // signer-less one may coexist: stored type 3 with signer "S1" and new type 3
                // without a signer pass.
                for (AutoSigPos autoSigPos : autoSigPosList) {
                    if (autoSigPos != null) {
                        if (newAutoSigPosId != null && newAutoSigPosId.equals(autoSigPos.getId())) {
                            // the position itself is skipped
                        } else if (this.isCoordinatePosition(autoSigPos) && Objects.equals(newWflActionTypeId, autoSigPos.getWflActionTypeId())) {
                            String existingSignerName = StringUtils.emptyToNull(autoSigPos.getSignerName());
                            if (newSignerName == null) {
                                if (existingSignerName == null) {
                                    throw new WorkflowException("A coordinate automatic signature default position without signer already exists for the same workflow action type.", 400);
                                }
                            } else if (newSignerName.equals(existingSignerName)) {
                                throw new WorkflowException("A coordinate automatic signature default position for signer '" + newSignerName + "' already exists for the same workflow action type.", 400);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when both flags are Boolean.TRUE; null flags count as false.
     */
    private boolean isCoordinatePosition(@Nullable final AutoSigPos autoSigPos) {
        if (autoSigPos == null) {
            return false;
        } else {
            return Boolean.TRUE.equals(autoSigPos.getIsCoordAutoSigPos()) &&
                Boolean.TRUE.equals(autoSigPos.getUseAsDefaultPos());
        }
    }

    @NotNull
    private Cache<String, SearchResultList> getCache()
    {
        final CacheManager manager = CacheManager.getInstance();
        // The cache is fetched on every call, keyed by the store type and session.
        return manager.getCache(AutoSigPosStore.class, this.session, String.class, SearchResultList.class);

    }

    /**
     * Returns null on a miss, which findSignerPositions reads as "not cached"; the stored
     * SearchResultList comes back through a raw List cast.
     */
    private List<AutoSignaturePosition> getCachedResults(final String cacheKey)
    {
        final Cache<String, SearchResultList> cache = this.getCache();
        final Optional<SearchResultList> optional = cache.find(cacheKey);
        return (List) optional.orElse(null);
    }

    /**
     * Wraps the list in a SearchResultList, the value type the cache is declared with.
     */
    private void putCachedResults(final String cacheKey, final List<AutoSignaturePosition> list)
    {
        final Cache<String, SearchResultList> cache = this.getCache();
        cache.put(cacheKey, SearchResultList.of(list));
    }

    /**
     * Empties the whole cache rather than single entries, since the keys hold document hashes,
     * phrases and template ids but no position ids.
     */
    @Override
    public void clearAll()
    {
        Cache<String, SearchResultList> cache = this.getCache();
        cache.clear();
    }
}

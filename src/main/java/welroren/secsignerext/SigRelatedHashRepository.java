package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SigRelatedHash;

/**
 * Access handler for the SigRelatedHash business object.
 */
public class SigRelatedHashRepository extends AbstractDao<SigRelatedHash> {

    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SigRelatedHashRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected SigRelatedHash newEntity() {
        return new SigRelatedHash();
    }

    /**
     * Finds {@link SigRelatedHash} entries for the given SignedDocHashID.
     * @param signedDocHashID SignedDocHashID
     * @param conn database connection
     * @return list of entries (which may get empty)
     * @throws SQLException if a DB call fails
     */
    public List<SigRelatedHash> findBySignedDocHashId(final Long signedDocHashID, final Connection conn)
            throws SQLException {
        final SigRelatedHash filterObject = new SigRelatedHash();
        filterObject.setSignedDocHashId(signedDocHashID);
        // A fixed order by ID makes the result order repeatable across calls.
        filterObject.setOrderBy("SigRelatedHashID ASC");
        return findByExample(filterObject, conn);
    }

    /**
     * Finds {@link SigRelatedHash} entries between the given SignedDocHashIDs and groups them by the SignedDocHashID.
     * Each list of the grouping map is sorted by the natural order of its entries.
     *
     * @param hashIdFrom SignedDocHashID
     * @param hashIdTo SignedDocHashID
     * @param conn database connection
     * @return map of entries (which may get empty) grouped by the SignedDocHashID, lists are sorted
     * @throws SQLException if a DB call fails
     * @throws ConditionException if the filter condition is invalid
     * @throws ColumnNotFoundException if the filter specifies nonexistent columns
     * @throws ValidationException if a validation fails
     */
    @NotNull
    public Map<Long, LinkedList<SigRelatedHash>> groupBySignedDocHashIdRange(final long hashIdFrom,
                                                                             final long hashIdTo,
                                                                             final Connection conn)
            throws SQLException, ConditionException, ColumnNotFoundException, ValidationException {
        Logger.debug("Getting SigRelatedHashes with SignedDocHashId between " + hashIdFrom + " and " + hashIdTo);

        final SigRelatedHash filterObject = new SigRelatedHash();
        // 10 selects the range condition between both values
        filterObject.addCondition("SignedDocHashId", Entity.BETWEEN, Long.valueOf(hashIdFrom), Long.valueOf(hashIdTo));
        // No order is requested here, which is why each group is sorted after grouping.
        final List<SigRelatedHash> invalidHashesList = findByExample(filterObject, conn);
        final Map<Long, LinkedList<SigRelatedHash>> hashMap = new HashMap<>();
        for (final SigRelatedHash hash : invalidHashesList) {
            // One list is created per SignedDocHashID on first sight; e.g. rows for IDs 5, 7, 5
            // give key 5 with two entries and key 7 with one.
            final LinkedList<SigRelatedHash> hashList = hashMap.computeIfAbsent(hash.getSignedDocHashId(), k -> new LinkedList<>());
            hashList.add(hash);
        }

        // Sort each list
        for (final LinkedList<SigRelatedHash> hashList : hashMap.values()) {
            // Relies on the natural order of SigRelatedHash, so it must stay Comparable.
            Collections.sort(hashList);
        }

        return hashMap;
    }

    /**
     * Gives every SigRelatedHash row without an ID a unique ID counting up from the current
     * maximum, e.g. maximum 41 means the first row gets 42. Without a maximum (no row has an ID)
     * the first row gets 1.
     */
    public void assignMissingSigRelatedHashIds(Connection conn) throws SQLException, ServiceException, ValidationException {
        final SigRelatedHash s = new SigRelatedHash();
        final Long maxId = selectMax(s, "SigRelatedHashID", conn);
        Logger.info("Maximum ID in SigRelatedHash is " + maxId);
        int currId = null == maxId ? 1 : maxId.intValue() + 1;

        Logger.debug("Looking for SigRelatedHash entries without ID.");
        SigRelatedHash filter = new SigRelatedHash();
        filter.setNullColumns(new String[]{"SigRelatedHashID"});
        filter.setMaxRows(1000L);

        // Each pass re-reads up to 1000 rows with a null ID; updated rows no longer match the
        // filter, so the loop ends once every row has an ID.
        boolean isEOF = false;
        while (!isEOF) {
            List<SigRelatedHash> idlessSigRelatedHashes = findByExample(filter, conn);
            if (idlessSigRelatedHashes.isEmpty()) {
                isEOF = true;
                continue;
            }

            // Assign ID to each idless SigRelatedHash
            for (SigRelatedHash idlessSigRelatedHash : idlessSigRelatedHashes) {
                if (null != idlessSigRelatedHash.getId()) {
                    throw new ServiceException("Found SigRelatedHash with ID " + idlessSigRelatedHash.getId()
                            + " in the list of hashes which shall get an ID.");
                }
                final SigRelatedHash updateObj = new SigRelatedHash();
                updateObj.setId(Long.valueOf(currId));
                final SigRelatedHash filterObj = new SigRelatedHash();
                // Rows are matched by hash and SignedDocHashID, as they have no ID to match on.
                filterObj.setHash(idlessSigRelatedHash.getHash());
                filterObj.setSignedDocHashId(idlessSigRelatedHash.getSignedDocHashId());
                update(updateObj, filterObj, conn);
                currId++;
            }

            Logger.debug("Assigned IDs to " + idlessSigRelatedHashes.size() + " SigRelatedHashes.");
            // Committing per batch keeps finished batches if a later one fails; a rerun continues
            // from the new maximum.
            conn.commit();
        }

        Logger.debug("Finished ID assignment to SigRelatedHash. Next free ID and thus start value of"
                + " database sequence SigRelatedHashID shall be " + currId);
    }

}

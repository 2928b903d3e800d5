package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.secpki.bo.TrustedList;

/**
 * Access handler for the TrustedList business object, see {@link TrustedList}
 */
public class TrustedListRepository extends AbstractDao<TrustedList> {

    /**
     * Constructor.
     * @param requestContext request context (request-specific objects)
     * @param blContext global BL context
     */
    public TrustedListRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected TrustedList newEntity() {
        return new TrustedList();
    }

    /**
     * Saves the given Trusted List into the database.
     * @param updateObject if <code>true</code>, an update is done, otherwise an insert
     * @param tlData trusted list data to be saved
     * @param tlHash hash of the TL
     * @param cachedTrustedList cached (source) trusted list
     * @param tlOrigin origin ("eIDAS", ...)
     * @param tlLocation URL of the TL (or <code>null</code>)
     * @param con database connection
     * @throws ServiceException is thrown in case of errors in update
     * @throws ValidationException if a validation fails
     * @throws SQLException if a DB call fails
     */
    public void saveCachedTrustedList(
            final boolean updateObject,
            final TrustedListData tlData,
            final String tlHash,
            final byte[] cachedTrustedList,
            final String tlOrigin,
            final String tlLocation,
            final Connection con)
            throws ServiceException, ValidationException, SQLException {
        // Update path: the row is found by tlOrigin alone, so exactly one stored list per origin
        // is expected. tlData's origin is used only on insert.
        if (updateObject) {
            final TrustedList originFilter = new TrustedList();
            originFilter.setOrigin(tlOrigin);

            final TrustedList tl = new TrustedList();
            tl.setTlHash(tlHash);
            tl.setCachedTrustedList(cachedTrustedList);
            tl.setLocation(tlLocation);
            tl.setSequenceNumber(tlData.getSequenceNumber());
            tl.setIssueDate(tlData.getIssueDate());
            tl.setNextUpdate(tlData.getNextUpdate());
            tl.setDateUpdated(new Date());
            // Listing tlHash as a null column makes the update write NULL for it when no hash is
            // given.
            if (null == tlHash) {
                tl.setNullColumns(new String[]{"tlHash"});
            }
            final long updateCount = update(tl, originFilter, con);
            // Zero rows means no list for this origin is stored yet; more than one means the
            // origin is not unique. Both are errors.
            if (updateCount != 1L) {
                throw new ServiceException(
                        "The update of the cached eIDAS Trusted List from " + tlLocation
                                + " has updated " + updateCount + " rows instead of 1.");
            }

        } else {
            // Insert path: the origin comes from tlData, not from tlOrigin.
            final TrustedList tl = new TrustedList();
            tl.setLocation(tlLocation);
            tl.setTlHash(tlHash);
            tl.setCachedTrustedList(cachedTrustedList);
            tl.setOrigin(tlData.getOrigin());
            tl.setSequenceNumber(tlData.getSequenceNumber());
            tl.setIssueDate(tlData.getIssueDate());
            tl.setNextUpdate(tlData.getNextUpdate());
            tl.setDateUpdated(new Date());
            insert(tl, con);
        }
    }
}

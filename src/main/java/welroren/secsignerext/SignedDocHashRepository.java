/*
 * Stores SignedDocHash rows through AbstractDao and adds a batch routine that gives rows with a
 * null SignedDocHashID sequential IDs. The routine reads the current maximum ID once, then
 * repeatedly fetches up to 1000 ID-less rows, oldest first. It updates each row by its document
 * hash and commits after every batch. The loop ends only when a fetch returns no rows, so each
 * update must make its row's ID non-null.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SignedDocHash;

public class SignedDocHashRepository extends AbstractDao<SignedDocHash> {

    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SignedDocHashRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected SignedDocHash newEntity() {
        return new SignedDocHash();
    }

    public void assignMissingSignedDocHashIds(Connection conn) throws SQLException, ServiceException, ValidationException {
        final SignedDocHash s = new SignedDocHash();
        // A null maximum means no row has an ID yet, so numbering starts at 1; a maximum of 41
        // makes the first new ID 42.
        final Long maxId = selectMax(s, "SignedDocHashID", conn);
        Logger.info("Maximum ID in SignedDocHash is " + maxId);
        int currId;
        if (null == maxId) {
            currId = 1;
        } else {
            currId = maxId.intValue() + 1;
        }

        Logger.debug("Looking for SignedDocHash entries without ID.");
        SignedDocHash filter = new SignedDocHash();
        filter.setNullColumns(new String[]{"SignedDocHashID"});
        // Oldest rows receive the lowest IDs.
        filter.setOrderBy("dateCreated ASC");
        filter.setMaxRows(1000L);

        boolean isEOF = false;
        while (!isEOF) {
            List<SignedDocHash> idlessSignedDocHashes = findByExample(filter, conn);
            if (idlessSignedDocHashes.isEmpty()) {
                isEOF = true;
                continue;
            }

            // Assign ID to each idless SignedDocHash
            for (SignedDocHash idlessSignedDocHash : idlessSignedDocHashes) {
                // Stops the run before a second ID is written to a row that already has one.
                if (null != idlessSignedDocHash.getId()) {
                    throw new ServiceException("Found SignedDocHash with ID " + idlessSignedDocHash.getId()
                            + " in the list of hashes which shall get an ID.");
                }
                final SignedDocHash updateObj = new SignedDocHash();
                updateObj.setId(Long.valueOf(currId));
                final SignedDocHash filterObj = new SignedDocHash();
                // The filter holds only the document hash, so every row sharing that hash gets the
                // same ID.
                filterObj.setDocHash(idlessSignedDocHash.getDocHash());
                update(updateObj, filterObj, conn);
                currId++;
            }

            flush();
            Logger.debug("Assigned IDs to " + idlessSignedDocHashes.size() + " SignedDocHashes.");
            // Committing each batch keeps finished batches if a later one fails.
            conn.commit();
        }

        flush();
        Logger.debug("Finished ID assignment to SignedDocHash. Next free ID and thus start value of"
                + " database sequence SignedDocHashID shall be " + currId);
    }
}

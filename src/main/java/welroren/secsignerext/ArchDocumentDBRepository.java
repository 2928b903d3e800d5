/*
 * Reads and updates archived document rows through the DAO that DaoFactory returns for
 * ArchDocumentTable, using the connection injected into each instance. Each query method first
 * rejects a null id, then builds a fresh ArchDocument whose set fields act as the match pattern
 * and hands it to an inherited BaseDao helper. Updates pair that pattern with a second entity that
 * holds the values to write.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;

/**
 * Request-scoped and not run inside a transaction, so each request gets its own instance and its
 * own injected connection.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ArchDocumentDBRepository extends BaseDao<ArchDocument> implements ArchDocumentRepository {

    /**
     * The connection is injected rather than opened here. getConnection hands this same connection
     * to BaseDao for every call.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ArchDocument> getDao() {
        // DaoFactory is asked for the DAO on each call rather than keeping it in a field.
        return DaoFactory.getDao(ArchDocumentTable.class);
    }

    @Override
    protected ArchDocument newEntity() {
        return new ArchDocument();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    @NotNull
    public List<ArchDocument> findAllByArchivedPortfolioId(@NotNull Long archivedPortfolioId) throws SecSignException {
        Objects.requireNonNull(archivedPortfolioId, "archivedPortfolioId must not be null");

        // Only the portfolio id is set, so it is the sole match condition and every document of
        // that portfolio matches.
        ArchDocument pattern = new ArchDocument();
        pattern.setArchPortfolioId(archivedPortfolioId);
        return findMatching(pattern);
    }

    @Override
    @NotNull
    public ArchDocument findByWorkflowDocumentId(@NotNull Long workflowDocumentId) throws SecSignException {
        Objects.requireNonNull(workflowDocumentId, "workflDocumentId must not be null");

        ArchDocument pattern = new ArchDocument();
        pattern.setWorkflowDocumentId(workflowDocumentId);
        // The result of findById is passed on without wrapping, so how a missing row shows depends
        // on BaseDao. The Optional variant below wraps it instead.
        return findById(pattern);
    }

    @Override
    @NotNull
    public Optional<ArchDocument> findOptionalByWorkflowDocumentId(@NotNull Long workflowDocumentId) throws SecSignException {
        Objects.requireNonNull(workflowDocumentId, "workflDocumentId must not be null");

        ArchDocument pattern = new ArchDocument();
        pattern.setWorkflowDocumentId(workflowDocumentId);
        // A null from findOne becomes Optional.empty().
        return Optional.ofNullable(findOne(pattern));
    }

    @Override
    public void updateById(@NotNull Long archDocumentId, @NotNull ArchDocument set) throws SecSignException {
        Objects.requireNonNull(archDocumentId, "archDocumentId must not be null");
        Objects.requireNonNull(set, "set must not be null");

        ArchDocument pattern = new ArchDocument();
        // Only the id is set on the match pattern, so the update is limited to the row with that
        // id.
        pattern.setId(archDocumentId);
        // update with a set pattern writes the set values to rows matching the id. Unlike
        // updateSecSignId, the returned count is not checked.
        update(pattern, set);
    }

    @Override
    public void clearRevocation(@NotNull Long archDocumentId) throws SecSignException {
        Objects.requireNonNull(archDocumentId, "archDocumentId must not be null");

        ArchDocument pattern = new ArchDocument();
        pattern.setId(archDocumentId);

        // A separate entity carries the new values, so the match pattern and the written columns
        // never mix.
        ArchDocument set = new ArchDocument();
        // All four revocation columns are written as NULL in one update.
        set.setNullColumns("revokedBy", "revokedAt", "revocationReason", "revocationType");

        update(pattern, set);
    }
}

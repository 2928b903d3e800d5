/*
 * Implements DocVecSigInfoRepository on BaseDao by supplying the DAO, an empty entity and the
 * connection injected into this request-scoped binding. Each operation builds a DocVecSigInfo
 * match pattern from its arguments and passes it to the inherited findMatching, update or
 * deleteByExample.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocVecSigInfo;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class DocVecSigInfoRepositoryImpl extends BaseDao<DocVecSigInfo> implements DocVecSigInfoRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<DocVecSigInfo> getDao() {
        return DaoFactory.getDao(DocVecSigInfoDao.class);
    }

    @Override
    protected DocVecSigInfo newEntity() {
        return new DocVecSigInfo();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public List<DocVecSigInfo> findByOrgId(Long orgId) throws SecSignException {
        // Only orgId is set on the pattern, so records are matched on organization alone.
        DocVecSigInfo docVecSigInfoMatch = new DocVecSigInfo();
        docVecSigInfoMatch.setOrgId(orgId);
        return findMatching(docVecSigInfoMatch);
    }

    @Override
    public long update(@NotNull Long targetId, @NotNull DocVecSigInfo docVecSigInfo) throws SecSignException {
        Objects.requireNonNull(targetId, "Target ID must not be null.");
        Objects.requireNonNull(docVecSigInfo, "Update object must not be null.");

        DocVecSigInfo matchPattern = new DocVecSigInfo();
        // The match pattern carries only the ID, so this update applies no organization filter.
        matchPattern.setId(targetId);

        return update(matchPattern, docVecSigInfo);
    }

    @Override
    public long deleteByIds(@NotNull Set<Long> ids) throws SecSignException, WorkflowException {
        // An empty set is rejected before any pattern is built, so no delete runs with an empty IN
        // list.
        if (CollectionUtil.isEmpty(ids)) {
            throw new WorkflowException("The provided List of IDs for deleting DocVecSigInfos is empty.", 400);
        }

        DocVecSigInfo docVecSigInfoMatchPattern = new DocVecSigInfo();

        try {
            // Restricts the delete to the given IDs; a ValidationException from adding the
            // condition is rethrown as a WorkflowException that keeps the original cause.
            docVecSigInfoMatchPattern.addCondition("docVecSigInfoID", Entity.IN, ids);
        } catch (ValidationException e) {
            throw new WorkflowException("Cannot set pattern IN condition for docVecSigInfoID: " + e.getMessage(), e);
        }

        return deleteByExample(docVecSigInfoMatchPattern);
    }
}

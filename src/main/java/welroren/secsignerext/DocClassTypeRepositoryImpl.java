package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassType;

/**
 * Repository implementation for handling operations related to {@link DocClassType} entities.
 * <p>
 * This implementation extends {@link BaseDao} and uses the {@link DocClassTypeDao} for performing CRUD operations on the database.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class DocClassTypeRepositoryImpl extends BaseDao<DocClassType> implements DocClassTypeRepository {

    /**
     * The injected request-scoped connection reaches the base class only through getConnection.
     * This class never opens or closes it.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<DocClassType> getDao() {
        return DaoFactory.getDao(DocClassTypeDao.class);
    }

    @Override
    protected DocClassType newEntity() {
        return new DocClassType();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Finds all document class types associated with the specified organization ID.
     *
     * @param orgId the organization ID; must not be {@code null}
     * @return a list of {@link DocClassType} objects matching the specified organization ID
     * @throws SecSignException if an error occurs during database operations
     */
    @Override
    public List<DocClassType> findByOrgId(@NotNull Long orgId) throws SecSignException {
        // Fails fast with NullPointerException before any pattern is built or any query runs.
        Objects.requireNonNull(orgId, "Cannot get classification type by ID. OrgId is null.");

        // Only orgId is set on this pattern, so the organization is the only criterion.
        DocClassType docClassTypeMatchPattern = new DocClassType();
        docClassTypeMatchPattern.setOrgId(orgId);

        return findMatching(docClassTypeMatchPattern);
    }

    /**
     * Finds the document class type associated with the specified type name and organization ID.
     *
     * @param typeName the type name; must not be {@code null}
     * @param orgId    the organization ID; must not be {@code null}
     * @return the matching {@link DocClassType} object
     * @throws SecSignException if an error occurs during database operations
     */
    @Override
    public DocClassType findByTypeNameAndOrgId(@NotNull String typeName, @NotNull Long orgId) throws SecSignException {
        // typeName is checked first. When both arguments are null, the message names typeName.
        Objects.requireNonNull(typeName, "Cannot get classification type by typeName. TypeName is null.");
        Objects.requireNonNull(orgId, "Cannot get classification type by ID. OrgId is null.");

        DocClassType docClassTypeMatchPattern = new DocClassType();
        // Type name and organization go onto one pattern, so the name is looked up inside the
        // given organization only.
        docClassTypeMatchPattern.setTypeName(typeName);
        docClassTypeMatchPattern.setOrgId(orgId);

        return findOne(docClassTypeMatchPattern);
    }
}

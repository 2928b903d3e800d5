package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassType;

/**
 * Repository interface for managing {@link DocClassType} entities.
 * <p>
 * This interface extends {@link EntityRepository} and provides additional methods for querying document classification types by organization ID and type name.
 * </p>
 *
 */
public interface DocClassTypeRepository extends EntityRepository<DocClassType> {

    /**
     * Finds all document classification types associated with a given organization ID.
     *
     * @param orgId the ID of the organization; must not be {@code null}
     * @return a list of {@link DocClassType} associated with the given organization ID
     * @throws SecSignException if an error occurs during the retrieval process
     */
    List<DocClassType> findByOrgId(@NotNull Long orgId) throws SecSignException;

    /**
     * Finds a document classification type by its type name and organization ID.
     *
     * @param typeName the name of the type to find; must not be {@code null}
     * @param orgId    the ID of the organization; must not be {@code null}
     * @return the {@link DocClassType} associated with the specified type name and organization ID
     * @throws SecSignException if an error occurs during the retrieval process
     */
    DocClassType findByTypeNameAndOrgId(@NotNull String typeName, @NotNull Long orgId) throws SecSignException;
}

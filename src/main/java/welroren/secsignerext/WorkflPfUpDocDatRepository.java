package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfUpDocDat;

/**
 * Repository interface for managing {@link WorkflPfUpDocDat} entities.
 * <p>
 * Extends {@link EntityRepository} to provide generic data access methods for {@link WorkflPfUpDocDat} entities.
 * </p>
 *
 */
public interface WorkflPfUpDocDatRepository extends EntityRepository<WorkflPfUpDocDat> {
}

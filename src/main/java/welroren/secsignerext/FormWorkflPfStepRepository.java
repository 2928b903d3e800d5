package welroren.secsignerext;

import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Repository interface for accessing and managing {@link FormWorkflPfStep} entities.
 * <p>
 * Extends {@link EntityRepository} to provide generic data access methods for {@link FormWorkflPfStep} entities.
 * </p>
 *
 */
public interface FormWorkflPfStepRepository extends EntityRepository<FormWorkflPfStep> {

    /**
     * Retrieves a list of {@link FormInstance} entities associated with a given portfolio ID.
     *
     * @param portfolioId the ID of the portfolio for which form instances should be fetched
     * @return a list of {@link FormInstance} associated with the given portfolio ID
     * @throws SecSignException if an error occurs while retrieving form instances
     */
    List<FormInstance> findFormInstancesByPortfolioId(Long portfolioId) throws SecSignException;
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Repository implementation for accessing and managing {@link FormWorkflPfStep} entities.
 * <p>
 * This class provides methods for retrieving form workflow portfolio steps from the database.
 * It interacts with the {@link WorkflowFormDao}.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class FormWorkflPfStepRepositoryImpl extends BaseDao<FormWorkflPfStep> implements FormWorkflPfStepRepository {

    /**
     * The injected request-scoped connection is returned by getConnection and also used directly
     * for form instances. It is never closed here.
     */
    @Injected
    private Connection connection;

    /**
     * Returns the DAO instance to handle database operations for {@link FormWorkflPfStep} entities.
     *
     * @return the {@link WorkflowFormDao} instance
     */
    @Override
    protected AbstractDao<FormWorkflPfStep> getDao() {
        // The DAO is WorkflowFormDao. The return type requires it to be an AbstractDao of
        // FormWorkflPfStep.
        return DaoFactory.getDao(WorkflowFormDao.class);
    }

    /**
     * Creates a new instance of {@link FormWorkflPfStep}.
     *
     * @return a new instance of {@link FormWorkflPfStep}
     */
    @Override
    protected FormWorkflPfStep newEntity() {
        return new FormWorkflPfStep();
    }

    /**
     * Provides the database connection used by this repository.
     *
     * @return the database connection
     */
    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Retrieves a list of {@link FormInstance} entities associated with a given portfolio ID.
     *
     * @param portfolioId the ID of the portfolio for which form instances should be fetched
     * @return a list of {@link FormInstance} associated with the given portfolio ID
     * @throws SecSignException if an error occurs while retrieving form instances
     */
    @Override
    public List<FormInstance> findFormInstancesByPortfolioId(Long portfolioId) throws SecSignException {
        // Form instances come from FormInstanceDao2, not from getDao, but they use the same
        // injected connection as the rest of this repository.
        FormInstanceDao2 load = DaoFactory.getDao(FormInstanceDao2.class);
        try {
            return load.findByPortfolioId(portfolioId, connection);
        } catch (SQLException | ValidationException e) {
            throw new SecSignException("Error while getting form instance for portfolio " + portfolioId, e);
        }
    }
}

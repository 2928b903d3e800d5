package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Data access for FormInstance rows.
 */
public class FormInstanceDao2 extends AbstractDao<FormInstance> {

	public FormInstanceDao2(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormInstance newEntity() {
		return new FormInstance();
	}

	/** @return the form instances of the portfolio, in the order they were created */
	public List<FormInstance> findByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException, ValidationException {
		FormInstance filter = new FormInstance();
		filter.setWorkflPortfolioId(portfolioId);
		filter.setOrderBy("FormInstanceId");
		return findByExample(filter, con);
	}

	/** @return the form instances of the forms linked to the portfolio step, in the order they were created */
	public List<FormInstance> findByStep(@NotNull Long stepId, @NotNull Connection con) throws SQLException, ColumnNotFoundException, ConditionException {
		FormWorkflPfStep links = new FormWorkflPfStep();
		links.addCondition("workflpfstepid", Entity.EQUAL, stepId);
		FormInstance filter = new FormInstance();
		filter.addCondition("formid", Entity.IN, links);
		filter.setOrderBy("FormInstanceId");
		return findByExample(filter, con);
	}
}

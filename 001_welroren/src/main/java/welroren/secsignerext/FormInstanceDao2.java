package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormInstance;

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
}

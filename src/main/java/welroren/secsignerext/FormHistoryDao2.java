package welroren.secsignerext;

import welroren.workflow.bo.FormHistory;

/**
 * Data access for FormHistory rows; all behaviour comes from AbstractDao.
 */
public class FormHistoryDao2 extends AbstractDao<FormHistory> {

	public FormHistoryDao2(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormHistory newEntity() {
		return new FormHistory();
	}
}

package welroren.secsignerext;

import welroren.workflow.bo.WflEmailHistory;

/**
 * Data access for WflEmailHistory rows, the mails sent for portfolios;
 * all behaviour comes from AbstractDao.
 */
public class EmailHistoryDao extends AbstractDao<WflEmailHistory> {

	public EmailHistoryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WflEmailHistory newEntity() {
		return new WflEmailHistory();
	}
}

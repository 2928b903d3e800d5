package welroren.secsignerext;

import welroren.workflow.bo.PflDwnldHistory;

/**
 * Data access for PflDwnldHistory rows, the downloads of portfolio files;
 * all behaviour comes from AbstractDao.
 */
public class DownloadHistoryDao extends AbstractDao<PflDwnldHistory> {

	public DownloadHistoryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PflDwnldHistory newEntity() {
		return new PflDwnldHistory();
	}
}

package welroren.secsignerext;

import welroren.secpki.bo.CRLHistory;

/**
 * Data access for CRLHistory rows; all behaviour comes from AbstractDao.
 */
public class CrlHistoryDao extends AbstractDao<CRLHistory> {

	public CrlHistoryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CRLHistory newEntity() {
		return new CRLHistory();
	}
}

package welroren.secsignerext;

import welroren.secpki.bo.TLSSession;

/**
 * Data access for TLSSession rows; all behaviour comes from AbstractDao.
 */
public class TLSSessionDao extends AbstractDao<TLSSession> {

	public TLSSessionDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected TLSSession newEntity() {
		return new TLSSession();
	}
}

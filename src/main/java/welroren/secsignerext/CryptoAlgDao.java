package welroren.secsignerext;

import welroren.dave.bo.CryptoAlg;

/**
 * Data access for CryptoAlg rows (cryptographic algorithms); all behaviour comes from AbstractDao.
 */
public class CryptoAlgDao extends AbstractDao<CryptoAlg> {

	public CryptoAlgDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CryptoAlg newEntity() {
		return new CryptoAlg();
	}
}

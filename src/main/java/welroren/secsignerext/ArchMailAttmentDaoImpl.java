package welroren.secsignerext;

import welroren.secpki.bo.ArchMailAttment;

/**
 * Data access for ArchMailAttment rows; all behaviour comes from AbstractDao.
 */
public class ArchMailAttmentDaoImpl extends AbstractDao<ArchMailAttment> {

	public ArchMailAttmentDaoImpl(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchMailAttment newEntity() {
		return new ArchMailAttment();
	}
}

package welroren.secsignerext;

import welroren.secpki.bo.ArchMailRecip;

/**
 * Data access for ArchMailRecip rows; all behaviour comes from AbstractDao.
 */
public class ArchMailRecipDaoImpl extends AbstractDao<ArchMailRecip> {

	public ArchMailRecipDaoImpl(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchMailRecip newEntity() {
		return new ArchMailRecip();
	}
}

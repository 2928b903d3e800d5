package welroren.secsignerext;

import welroren.secpki.bo.ArchMailKeyword;

/**
 * Data access for ArchMailKeyword rows; all behaviour comes from AbstractDao.
 */
public class ArchMailKeywordDaoImpl extends AbstractDao<ArchMailKeyword> {

	public ArchMailKeywordDaoImpl(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchMailKeyword newEntity() {
		return new ArchMailKeyword();
	}
}

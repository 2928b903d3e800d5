package welroren.secsignerext;

import welroren.secpki.bo.ArchivedMail;

/**
 * Data access for ArchivedMail rows; all behaviour comes from AbstractDao.
 */
public class ArchivedMailDao extends AbstractDao<ArchivedMail> {

	public ArchivedMailDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchivedMail newEntity() {
		return new ArchivedMail();
	}
}

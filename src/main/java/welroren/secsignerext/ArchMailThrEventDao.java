package welroren.secsignerext;

import welroren.secpki.bo.ArchMailThrEvent;

/**
 * Data access for ArchMailThrEvent rows; all behaviour comes from AbstractDao.
 */
public class ArchMailThrEventDao extends AbstractDao<ArchMailThrEvent> {

	public ArchMailThrEventDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchMailThrEvent newEntity() {
		return new ArchMailThrEvent();
	}
}

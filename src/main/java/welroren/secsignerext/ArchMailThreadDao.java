package welroren.secsignerext;

import welroren.secpki.bo.ArchMailThread;

/**
 * Data access for ArchMailThread rows; all behaviour comes from AbstractDao.
 */
public class ArchMailThreadDao extends AbstractDao<ArchMailThread> {

	public ArchMailThreadDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchMailThread newEntity() {
		return new ArchMailThread();
	}
}

package welroren.secsignerext;

import welroren.secpki.bo.ArchMailRef;

/**
 * Data access for ArchMailRef rows; all behaviour comes from AbstractDao.
 */
public class ArchMailRefDao extends AbstractDao<ArchMailRef> {

	public ArchMailRefDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchMailRef newEntity() {
		return new ArchMailRef();
	}
}

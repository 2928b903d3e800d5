package welroren.secsignerext;

import welroren.mobile.bo.DeletedSecSignId;

/**
 * Data access for DeletedSecSignId rows; all behaviour comes from AbstractDao.
 */
public class DeletedSecSignIdDao extends AbstractDao<DeletedSecSignId> {

	public DeletedSecSignIdDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DeletedSecSignId newEntity() {
		return new DeletedSecSignId();
	}
}

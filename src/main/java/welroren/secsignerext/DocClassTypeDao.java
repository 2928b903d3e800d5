package welroren.secsignerext;

import welroren.workflow.bo.DocClassType;

/**
 * Data access for DocClassType rows; all behaviour comes from AbstractDao.
 */
public class DocClassTypeDao extends AbstractDao<DocClassType> {

	public DocClassTypeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DocClassType newEntity() {
		return new DocClassType();
	}
}

package welroren.secsignerext;

import welroren.workflow.bo.DocVecSigInfo;

/**
 * Data access for DocVecSigInfo rows; all behaviour comes from AbstractDao.
 */
public class DocVecSigInfoDao extends AbstractDao<DocVecSigInfo> {

	public DocVecSigInfoDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DocVecSigInfo newEntity() {
		return new DocVecSigInfo();
	}
}

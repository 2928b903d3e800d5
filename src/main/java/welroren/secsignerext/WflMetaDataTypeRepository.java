package welroren.secsignerext;

import welroren.workflow.bo.WflMetaDataType;

/**
 * Data access for WflMetaDataType rows; all behaviour comes from AbstractDao.
 */
public class WflMetaDataTypeRepository extends AbstractDao<WflMetaDataType> {

	public WflMetaDataTypeRepository(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WflMetaDataType newEntity() {
		return new WflMetaDataType();
	}
}

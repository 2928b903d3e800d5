/*
 * Data access object for PortlFldrMetadata; newEntity hands the AbstractDao base a new, empty
 * PortlFldrMetadata instance.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortlFldrMetadata;

public class PortlFldrMetadataDao extends AbstractDao<PortlFldrMetadata> {

	public PortlFldrMetadataDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected PortlFldrMetadata newEntity() {
		return(new PortlFldrMetadata());
	}

}

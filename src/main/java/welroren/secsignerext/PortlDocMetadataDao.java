/*
 * Data access object for PortlDocMetadata; newEntity hands the AbstractDao base a new, empty
 * PortlDocMetadata instance.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortlDocMetadata;

public class PortlDocMetadataDao extends AbstractDao<PortlDocMetadata> {

	public PortlDocMetadataDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected PortlDocMetadata newEntity() {
		return(new PortlDocMetadata());
	}

}

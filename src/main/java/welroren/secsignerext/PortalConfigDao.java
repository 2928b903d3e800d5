/*
 * Data access object for PortalConfig; newEntity hands the AbstractDao base a new, empty
 * PortalConfig.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortalConfig;

public class PortalConfigDao extends AbstractDao<PortalConfig> {
	
	public PortalConfigDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected PortalConfig newEntity() {
		return(new PortalConfig());
	}

}

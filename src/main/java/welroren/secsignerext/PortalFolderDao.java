/*
 * Data access object for PortalFolder; newEntity hands the AbstractDao base a new, empty
 * PortalFolder.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortalFolder;

public class PortalFolderDao extends AbstractDao<PortalFolder> {


	public PortalFolderDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected PortalFolder newEntity() {
		return(new PortalFolder());
	}

}

/*
 * Data access object for PortalNoteFlags; newEntity hands the AbstractDao base a new, empty
 * PortalNoteFlags instance.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortalNoteFlags;

public class PortalNoteFlagsDao extends AbstractDao<PortalNoteFlags> {

	public PortalNoteFlagsDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected PortalNoteFlags newEntity() {
		return(new PortalNoteFlags());
	}

}

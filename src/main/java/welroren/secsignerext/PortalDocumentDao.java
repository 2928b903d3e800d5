/*
 * Data access object for PortalDocument; newEntity hands the AbstractDao base a new, empty
 * PortalDocument instance.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortalDocument;

public class PortalDocumentDao extends AbstractDao<PortalDocument> {


	public PortalDocumentDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected PortalDocument newEntity() {
		return(new PortalDocument());
	}
}

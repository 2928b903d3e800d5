/*
 * Data access for OcspResp rows. AbstractDao supplies the operations, and newEntity returns a new
 * OcspResp.
 */
package welroren.secsignerext;

import welroren.bo.OcspResp;

public class OcspRespDao extends AbstractDao<OcspResp> {

	public OcspRespDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OcspResp newEntity() {
		return new OcspResp();
	}

}

/*
 * Data access for IncrHashTreeMsg rows. The operations come from AbstractDao, and newEntity
 * creates a new IncrHashTreeMsg on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.IncrHashTreeMsg;

public class IncrHashTreeMsgDao extends AbstractDao<IncrHashTreeMsg> {

	public IncrHashTreeMsgDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IncrHashTreeMsg newEntity() {
		return new IncrHashTreeMsg();
	}

}

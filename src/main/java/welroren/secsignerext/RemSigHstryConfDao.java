/*
 * Data access for RemSigHstryConf rows. AbstractDao provides the operations, and newEntity creates
 * a new RemSigHstryConf on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.RemSigHstryConf;

public class RemSigHstryConfDao extends AbstractDao<RemSigHstryConf> {

	public RemSigHstryConfDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected RemSigHstryConf newEntity() {
		return new RemSigHstryConf();
	}

}

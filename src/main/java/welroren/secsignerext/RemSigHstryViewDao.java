/*
 * Data access for RemSigHstryView rows. AbstractDao provides the operations, and newEntity creates
 * a new RemSigHstryView on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.RemSigHstryView;

public class RemSigHstryViewDao extends AbstractDao<RemSigHstryView> {

	public RemSigHstryViewDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected RemSigHstryView newEntity() {
		return new RemSigHstryView();
	}

}

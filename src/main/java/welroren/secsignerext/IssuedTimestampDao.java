/*
 * Data access for IssuedTimestamp rows. The operations are inherited from AbstractDao, and
 * newEntity returns a new IssuedTimestamp on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.IssuedTimestamp;

public class IssuedTimestampDao extends AbstractDao<IssuedTimestamp> {

	public IssuedTimestampDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IssuedTimestamp newEntity() {
		return new IssuedTimestamp();
	}

}

/*
 * Data access for EmailSignUserId rows. AbstractDao provides the operations, and newEntity creates
 * a new EmailSignUserId on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignUserId;

public class EmailSignUserIdDao extends AbstractDao<EmailSignUserId> {

	public EmailSignUserIdDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailSignUserId newEntity() {
		return new EmailSignUserId();
	}

}

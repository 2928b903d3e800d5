/*
 * Data access for EmailPart rows. AbstractDao does the work, and newEntity creates each new
 * EmailPart.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailPart;

public class EmailPartDao extends AbstractDao<EmailPart> {

	public EmailPartDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailPart newEntity() {
		return new EmailPart();
	}

}

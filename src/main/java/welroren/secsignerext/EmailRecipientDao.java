/*
 * Data access for EmailRecipient rows. Everything except newEntity, which returns a new
 * EmailRecipient, is inherited from AbstractDao.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailRecipient;

public class EmailRecipientDao extends AbstractDao<EmailRecipient> {

	public EmailRecipientDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailRecipient newEntity() {
		return new EmailRecipient();
	}

}

/*
 * Data access for EmailSignCon rows. It relies on AbstractDao for its operations and on newEntity
 * for new EmailSignCon instances.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignCon;

public class EmailSignConDao extends AbstractDao<EmailSignCon> {

	public EmailSignConDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailSignCon newEntity() {
		return new EmailSignCon();
	}

}

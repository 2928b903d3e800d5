/*
 * Data access for EmailSignConHist rows. The operations are inherited from AbstractDao, and
 * newEntity returns a new EmailSignConHist.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignConHist;

public class EmailSignConHistDao extends AbstractDao<EmailSignConHist> {

	public EmailSignConHistDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailSignConHist newEntity() {
		return new EmailSignConHist();
	}

}

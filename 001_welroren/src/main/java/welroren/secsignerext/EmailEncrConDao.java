package welroren.secsignerext;

import welroren.secpki.bo.EmailEncrCon;

/**
 * Data access for EmailEncrCon rows; all behaviour comes from AbstractDao.
 */
public class EmailEncrConDao extends AbstractDao<EmailEncrCon> {

	public EmailEncrConDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailEncrCon newEntity() {
		return new EmailEncrCon();
	}
}

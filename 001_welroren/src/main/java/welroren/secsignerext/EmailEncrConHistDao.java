package welroren.secsignerext;

import welroren.secpki.bo.EmailEncrConHist;

/**
 * Data access for EmailEncrConHist rows; all behaviour comes from AbstractDao.
 */
public class EmailEncrConHistDao extends AbstractDao<EmailEncrConHist> {

	public EmailEncrConHistDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailEncrConHist newEntity() {
		return new EmailEncrConHist();
	}

}

package welroren.secsignerext;

import welroren.bo.Contact;

/**
 * Data access for Contact rows; all behaviour comes from AbstractDao.
 */
public class ContactService extends AbstractDao<Contact> {

	public ContactService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Contact newEntity() {
		return new Contact();
	}
}

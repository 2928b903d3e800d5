package welroren.secsignerext;

import welroren.mobile.bo.ContactDirConfig;

/**
 * Data access for ContactDirConfig rows; all behaviour comes from AbstractDao.
 */
public class ContactDirConfigDao extends AbstractDao<ContactDirConfig> {

	public ContactDirConfigDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ContactDirConfig newEntity() {
		return new ContactDirConfig();
	}
}

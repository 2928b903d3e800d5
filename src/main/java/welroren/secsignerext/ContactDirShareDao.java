/*
 * Data access for ContactDirShare rows. The generic operations come from AbstractDao, and
 * newEntity returns a new ContactDirShare.
 */
package welroren.secsignerext;

import welroren.secpki.bo.ContactDirShare;

public class ContactDirShareDao extends AbstractDao<ContactDirShare> {

	public ContactDirShareDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ContactDirShare newEntity() {
		return new ContactDirShare();
	}

}

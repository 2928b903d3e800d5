/*
 * Data access for ContactDirEntry rows. AbstractDao supplies the queries, and newEntity gives it a
 * new ContactDirEntry on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.ContactDirEntry;

public class ContactDirEntryDao extends AbstractDao<ContactDirEntry> {

	public ContactDirEntryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ContactDirEntry newEntity() {
		return new ContactDirEntry();
	}

}

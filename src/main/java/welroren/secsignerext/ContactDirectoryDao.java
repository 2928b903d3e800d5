/*
 * Data access for ContactDirectory rows. It adds nothing to AbstractDao beyond a newEntity that
 * creates a new ContactDirectory.
 */
package welroren.secsignerext;

import welroren.secpki.bo.ContactDirectory;

public class ContactDirectoryDao extends AbstractDao<ContactDirectory> {

	public ContactDirectoryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ContactDirectory newEntity() {
		return new ContactDirectory();
	}
		
}

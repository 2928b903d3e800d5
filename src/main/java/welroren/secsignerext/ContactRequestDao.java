/*
 * Data access for ContactRequest rows from the mobile business objects. AbstractDao supplies the
 * operations, and newEntity creates the instances.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ContactRequest;

public class ContactRequestDao extends AbstractDao<ContactRequest> {

	public ContactRequestDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ContactRequest newEntity() {
		return new ContactRequest();
	}

}

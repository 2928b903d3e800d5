/*
 * Data access for ContactDirGrpEnt rows, which pair a group ID with an entry ID. Only newEntity is
 * specific to this type.
 */
package welroren.secsignerext;

import welroren.secpki.bo.ContactDirGrpEnt;

public class ContactDirGrpEntDao extends AbstractDao<ContactDirGrpEnt> {

	public ContactDirGrpEntDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ContactDirGrpEnt newEntity() {
		return new ContactDirGrpEnt();
	}

}

/*
 * Reads ContactDirGroup rows and resolves which contact entries belong to a group. listMembers
 * first confirms that exactly one group has the ID. It then finds the ContactDirGrpEnt link rows
 * for that group and loads each linked ContactDirEntry through a ContactDirEntryDao taken from
 * DaoFactory. Every query runs on the connection the caller passes in.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirGrpEnt;

public class ContactDirGroupDao extends AbstractDao<ContactDirGroup> {

	public ContactDirGroupDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}


	public List<ContactDirEntry> listMembers(@NotNull Long groupID, Connection con) throws ServiceException, SQLException {
		
		Objects.requireNonNull(groupID, "Cannot retrieve members for ContactDirGroup. Given groupID must not be null.");
		
		// get group with given ID
		ContactDirGroup searchGroup = new ContactDirGroup();
		searchGroup.setId(groupID);
		List<ContactDirGroup> contactDirGroup = findByExample(searchGroup, con);
		
		// Zero matches (an unknown ID) and several matches both raise a ServiceException before
		// any member is looked up.
		if(contactDirGroup.size() != 1) {
			throw new ServiceException("Found " + contactDirGroup.size() + " ContactDirGroups with ID " + groupID + ". Only one expected.");
		}
		
		// get all group entries (members) for given group
		ContactDirGrpEnt searchEntry = new ContactDirGrpEnt();
		searchEntry.setGroupId(groupID);
		List<ContactDirGrpEnt> groupEntries = findByExample(searchEntry, con);
		
		// for each membership retrieve the user
		List<ContactDirEntry> users = new ArrayList<>();
		ContactDirEntryDao dao = DaoFactory.getDao(ContactDirEntryDao.class);
		for(ContactDirGrpEnt entry : groupEntries) {
			// There is one findById per link row, and each result is added as returned, so the
			// list has one element per link row, in link order.
			ContactDirEntry member = dao.findById(entry.getEntryId(), con);
			users.add(member);
		}
		
		return users;
	}

		
	@Override
	protected ContactDirGroup newEntity() {
		return new ContactDirGroup();
	}

}

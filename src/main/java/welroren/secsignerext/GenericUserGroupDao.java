package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.Group;

/**
 * Data access for GenericUserGroup rows. A generic user group stands for a local user group
 * (type 1) or an external user group (type 2), whose id it keeps as reference id.
 */
public class GenericUserGroupDao extends AbstractDao<GenericUserGroup> {

	public static final long TYPE_LOCAL = 1L;
	public static final long TYPE_EXTERNAL = 2L;

	public GenericUserGroupDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected GenericUserGroup newEntity() {
		return new GenericUserGroup();
	}

	/** @return the generic group of the organisation standing for the referenced group, or null */
	@Nullable
	public GenericUserGroup getByUserGroup(@NotNull Long typeId, @NotNull Long referenceId, @Nullable Long orgId, @NotNull Connection con) throws ServiceException {
		GenericUserGroup filter = new GenericUserGroup();
		filter.setTypeId(typeId);
		filter.setReferenceId(referenceId);
		filter.setOrgId(orgId);
		filter.setLimit(1);
		List<GenericUserGroup> found;
		try {
			found = findByExample(filter, con);
		} catch (SQLException e) {
			throw new ServiceException("Cannot load the generic user group: " + e.getMessage(), e);
		}
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the generic group with this id in the organisation, or null */
	@Nullable
	public GenericUserGroup getByIdAndOrg(@NotNull Long id, @Nullable Long typeId, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		GenericUserGroup filter = new GenericUserGroup();
		filter.setId(id);
		filter.setTypeId(typeId);
		filter.setOrgId(orgId);
		List<GenericUserGroup> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @return the generic group standing for the referenced group in the organisation of this DAO,
	 *         inserted first if there is none
	 */
	@NotNull
	public GenericUserGroup findOrCreate(@NotNull Long typeId, @NotNull Long referenceId, @Nullable String name, @Nullable Long directoryServiceId,
			@NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		GenericUserGroup group = getByUserGroup(typeId, referenceId, getOrgId(), con);
		if (group == null) {
			group = new GenericUserGroup();
			group.setTypeId(typeId);
			group.setReferenceId(referenceId);
			group.setOrgId(getOrgId());
			group.setName(name);
			group.setDirectoryService(directoryServiceId == null ? null : directoryServiceId.toString());
			insert(group, con);
		}
		return group;
	}

	/**
	 * Links the local (type 1) or external (type 2) group to a generic group of the organisation,
	 * inserting the generic group if there is none.
	 */
	public void linkGenericUserGroup(@NotNull Long typeId, @NotNull Long referenceId, @Nullable String name, @NotNull Long orgId,
			@NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		if (getByUserGroup(typeId, referenceId, orgId, con) == null) {
			GenericUserGroup group = new GenericUserGroup();
			group.setTypeId(typeId);
			group.setReferenceId(referenceId);
			group.setOrgId(orgId);
			group.setName(name);
			insert(group, con);
		}
	}

	/** @return the local or external group the generic group stands for, or null */
	@Nullable
	public Group getReferencedGroup(@NotNull GenericUserGroup group, @NotNull Connection con) throws SQLException, ServiceException {
		if (group.getReferenceId() == null) {
			return null;
		}
		return Long.valueOf(TYPE_EXTERNAL).equals(group.getTypeId())
				? new ExtUserGroupProviderDao(requestContext, dbSessionConfig).findById(group.getReferenceId(), con)
				: new UserGroupDao(requestContext, dbSessionConfig).findById(group.getReferenceId(), con);
	}

	/** @return the name of the local or external group the generic group stands for, or null */
	@Nullable
	public String getReferencedUserGroupName(@NotNull Long genericUserGroupId, @NotNull Connection con) throws SQLException, ServiceException {
		GenericUserGroup group = findById(genericUserGroupId, con);
		Group referenced = group == null ? null : getReferencedGroup(group, con);
		return referenced == null ? null : referenced.getName();
	}

	/** @return the name of the generic group, or the name of the group it stands for if it has none */
	@Nullable
	public String getGroupName(@NotNull Long genericUserGroupId, @NotNull Connection con) throws SQLException, ServiceException {
		GenericUserGroup group = findById(genericUserGroupId, con);
		if (group == null) {
			return null;
		}
		return group.getName() != null ? group.getName() : getReferencedUserGroupName(genericUserGroupId, con);
	}

	/**
	 * Deletes the org's generic group standing for the external group once no user group is mapped
	 * to the external group any more.
	 *
	 * @param userGroupId the user group whose mapping was removed, for the log
	 */
	public void removeExternalGroup(@NotNull Long extUserGroupId, @Nullable Long userGroupId, @NotNull Connection con) throws SQLException, ServiceException {
		if (new GroupMemberService(requestContext, dbSessionConfig).findByGroupId(extUserGroupId, con).isEmpty()) {
			GenericUserGroup filter = new GenericUserGroup();
			filter.setTypeId(TYPE_EXTERNAL);
			filter.setReferenceId(extUserGroupId);
			filter.setOrgId(getOrgId());
			delete(filter, con);
			Logger.debug("Removed the generic group of external group " + extUserGroupId + " after unmapping user group " + userGroupId + ".");
		}
	}
}

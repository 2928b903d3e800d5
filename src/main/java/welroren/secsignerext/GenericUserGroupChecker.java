/*
 * Links each local and external user group of every organization to a generic user group. checkAll
 * reads all organization ids and passes them to checkOrganizations, which calls checkOrganization
 * once per id. checkOrganization looks up that organization's local groups and then its external
 * groups, and calls linkGenericUserGroup for each one. All queries use the caller's connection.
 * Errors are caught and logged both for the whole run and for each organization.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserGroup;

public class GenericUserGroupChecker {

	/**
	 * Failures are only logged, so callers never see an exception.
	 */
	public static void checkAll(RequestContext req, Connection conn) {

		try {
			OrgManager orgMgr = DaoFactory.getDao(OrgManager.class);
			Long[] orgIds = orgMgr.getAllOrgIds(conn);
			checkOrganizations(orgIds, req, conn);
		} catch (Exception e) {
			Logger.warn("Error during generic user group check");
			Logger.error(e);
		}

	}

	public static void checkOrganizations(Long[] orgIds, RequestContext req, Connection conn) {

		try {
			Logger.debug("Will check whether a generic user group is linked to all local user groups and external groups.");

			// A null or empty id array logs a warning and returns early, so the completion message
			// is not logged.
			if (null == orgIds || orgIds.length < 1) {
				Logger.warn("There is no organization. Cannot check generic user groups.");
				return;
			}

			// Each organization is checked on its own, so one failing organization does not stop
			// checks for later ones.
			for (Long orgId : orgIds) {
				try {
					checkOrganization(orgId, req, conn);
				} catch (Exception e) {
					Logger.warn("Error during generic user group check for organization " + orgId);
					Logger.error(e);
				}
			}

			// This message is logged even when some organizations failed, because those failures
			// are caught inside the loop.
			Logger.info("All generic user groups have been checked.");
		} catch (Exception e) {
			Logger.warn("Error during generic user group check");
			Logger.error(e);
		}

	}

	private static void checkOrganization(Long orgId, RequestContext req, Connection conn) throws ServiceException, SQLException, ValidationException {
		// A null id in the array throws here; checkOrganizations catches and logs it, and the
		// remaining ids are still checked.
		if (orgId == null) {
			throw new ServiceException("Cannot check generic user groups. OrgId is null.");
		}

		// The DAOs are created anew for each organization, but every lookup and link goes through
		// the connection passed in, so transaction handling is left to the caller.
		GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(req, null);

		UserGroupDao localUserGroupDao = new UserGroupDao(req, null);
		// Only the organization id is set on this example object, which serves as the filter for
		// findByExample.
		UserGroup localFilter = new UserGroup();
		localFilter.setOrgId(orgId);
		List<UserGroup> localUserGroups = localUserGroupDao.findByExample(localFilter, conn);
		if (!localUserGroups.isEmpty()) {
			// Local groups are linked with type id 1 and their own id; external groups use type id
			// 2.
			Long localUserGroupTypeId = GenericUserGroupDao.TYPE_LOCAL;
			for (UserGroup localUserGroup : localUserGroups) {
				genericUserGroupDao.linkGenericUserGroup(localUserGroupTypeId, localUserGroup.getId(), localUserGroup.getName(), orgId, conn);
			}
		}

		ExtUserGroupProviderDao extUserGroupDao = new ExtUserGroupProviderDao(req, null);
		ExtUserGroup externalFilter = new ExtUserGroup();
		externalFilter.setOrgId(orgId);
		List<ExtUserGroup> externalUserGroups = extUserGroupDao.findByExample(externalFilter, conn);
		if (!externalUserGroups.isEmpty()) {
			Long externalUserGroupTypeId = GenericUserGroupDao.TYPE_EXTERNAL;
			for (ExtUserGroup externalUserGroup : externalUserGroups) {
				// External groups are linked by their external group id, not a database id.
				genericUserGroupDao.linkGenericUserGroup(externalUserGroupTypeId, externalUserGroup.getExtGroupId(), externalUserGroup.getName(), orgId, conn);
			}
		}
	}
}

/*
 * Builds map views of generic user groups. toDetailMap flattens one group into its id, name, type
 * and the name of the group it references. getMappingDetails loads each mapped group through the
 * DAO, rejects groups of another org, and keys each detail map by the group id string.
 * getGroupDetails does the same keying for groups it is given directly.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.GenericUserGroupMapping;
import welroren.user.bo.Group;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class GenericUserGroupDetails {
	@Injected
	private Connection connection;

	public static Map<String, Object> toDetailMap(GenericUserGroup group, Connection connection) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", group.getId());
		map.put("name", group.getName());
		// The group name is stored under both "name" and "genusergroupname".
		map.put("genusergroupname", group.getName());
		map.put("genusergrouptypeid", group.getTypeId());
		map.put("genusergrouptypename", GenericUserGroupTypes.getTypeName(group.getTypeId()));

		Group referenceGroup;
		try {
			// A failed reference lookup is only logged, so "referenceid" is still filled while
			// "referencename" stays null.
			referenceGroup = DaoFactory.getDao(GenericUserGroupDao.class).getReferencedGroup(group, connection);
		} catch (Exception e) {
			Logger.warn("Could not get the referenced local or external usergroup for the generic group " + group.getId());
			referenceGroup = null;
		}
		map.put("referenceid", group.getReferenceId());
		if (referenceGroup == null) {
			map.put("referencename", null);
		} else {
			map.put("referencename", referenceGroup.getName());
		}

		return map;
	}

	/**
	 * Get the details of the mapped generic user groups.
	 *
	 * @param mappings
	 *            the group mappings.
	 * @param orgId
	 *            the organization id the mapped groups must belong to.
	 * @return a map containing the details of the mapped generic user groups
	 */
	@NotNull
	public Map<String, Object> getMappingDetails(List<? extends GenericUserGroupMapping> mappings, @NotNull Long orgId)
			throws ServiceException, SQLException, WorkflowException {
		if (mappings == null) {
			// A null list gives an immutable empty map, while an empty list gives a new empty
			// HashMap.
			return Collections.emptyMap();
		}

		Map<String, Object> resultMap = new HashMap<>();
		for (GenericUserGroupMapping map : mappings) {
			GenericUserGroup group = DaoFactory.getDao(GenericUserGroupDao.class)
					.findById(map.getGenericUserGroupId(), connection);
			// One group from another org aborts the whole call with no partial result: with orgId
			// 7, a group whose org is 9 throws.
			if (!group.getOrgId().equals(orgId)) {
				throw new WorkflowException("Cannot get mapping details as it is linked to another group of a different org.");
			}
			Map<String, Object> mapping = toDetailMap(group, connection);
			// Mappings that point to the same group id overwrite the same key.
			resultMap.put(map.getGenericUserGroupId().toString(), mapping);
		}
		return resultMap;
	}
	
	/**
	 * Get details of generic user groups.
	 */
	public Map<String, Object> getGroupDetails(List<GenericUserGroup> groups) {
		Map<String, Object> resultMap = new HashMap<>();
		// Iterating a null list throws NullPointerException.
		for (GenericUserGroup group : groups) {
			Map<String, Object> groupDetail = toDetailMap(group, connection);
			resultMap.put(group.getId().toString(), groupDetail);
		}
		
		return resultMap;
	}

}

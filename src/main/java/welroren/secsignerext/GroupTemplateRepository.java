package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.GroupTemplate;

/**
 * Data access for group templates, which name the user groups a new user is put into.
 */
public class GroupTemplateRepository extends AbstractDao<GroupTemplate> {

	public GroupTemplateRepository(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected GroupTemplate newEntity() {
		return new GroupTemplate();
	}

	/** @return the template with this id, or null if there is none */
	@Nullable
	public GroupTemplate getById(@NotNull Long templateId, @NotNull Connection con) throws SQLException, ServiceException {
		return findById(templateId, con);
	}

	/** @return the template with this id that belongs to the org, or null if there is none */
	@Nullable
	public GroupTemplate getByIdAndOrg(@NotNull Long templateId, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		GroupTemplate filter = new GroupTemplate();
		filter.setId(templateId);
		filter.setOrgId(orgId);
		List<GroupTemplate> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Loads the template's user groups and keeps on the template only the ids of the groups that
	 * still exist.
	 */
	public void loadUserGroups(@NotNull GroupTemplate template, @NotNull Connection con) throws SQLException, ServiceException {
		UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
		List<String> ids = new ArrayList<>();
		for (Long id : template.getUserGroupIdSet()) {
			if (userGroupDao.findById(id, con) != null) {
				ids.add(String.valueOf(id));
			}
		}
		template.setUserGroupIdSet(String.join(",", ids));
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

/**
 * Data access for WorkflowContext rows: the workflow contexts of an organisation, in their sort
 * order. A context is only found or deleted within its organisation.
 */
public class WorkflowContextDao extends AbstractDao<WorkflowContext> {

	public WorkflowContextDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflowContext newEntity() {
		return new WorkflowContext();
	}

	/** @return the organisation's context with this id, or null if it has none */
	@Nullable
	public WorkflowContext load(@NotNull Long id, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		List<WorkflowContext> found = findByExample(filter(id, orgId), con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the organisation's context with this name, or null if it has none */
	@Nullable
	public WorkflowContext findByName(@NotNull String name, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		WorkflowContext filter = filter(null, orgId);
		filter.setName(name);
		List<WorkflowContext> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the contexts of the organisation in their sort order */
	@NotNull
	public List<WorkflowContext> findByUser(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		WorkflowContext filter = filter(null, orgId);
		filter.setOrderBy("sortOrder, " + filter.getIdName());
		return findByExample(filter, con);
	}

	/**
	 * @return the contexts of the organisation the user may pick for a portfolio, in their sort
	 *         order: those assigned to no group and those assigned to the generic group of one of
	 *         the user's user groups; the session adds no groups
	 */
	@NotNull
	public List<WorkflowContext> findByUserForPortfolio(@NotNull Long userId, @NotNull Long orgId, @Nullable BaseSession session, @NotNull Connection con)
			throws SQLException, ValidationException {
		Set<Long> userGroups = new HashSet<>();
		UserRole member = new UserRole();
		member.setUserIdId(userId);
		for (UserRole role : DaoFactory.getDao(UserGroupMemberDao.class).findByExample(member, con)) {
			GenericUserGroup group;
			try {
				group = DaoFactory.getDao(GenericUserGroupDao.class).getByUserGroup(GenericUserGroupDao.TYPE_LOCAL, role.getUserGroupId(), orgId, con);
			} catch (ServiceException e) {
				throw new SQLException(e.getMessage(), e);
			}
			if (group != null) {
				userGroups.add(group.getId());
			}
		}
		List<WorkflowContext> contexts = new ArrayList<>();
		GenericGroupDao assignments = DaoFactory.getDao(GenericGroupDao.class);
		for (WorkflowContext context : findByUser(orgId, con)) {
			List<WflContextGrps> groups = assignments.findByContext(context.getId(), con);
			if (groups.isEmpty() || groups.stream().anyMatch(g -> userGroups.contains(g.getGenericUserGroupId()))) {
				contexts.add(context);
			}
		}
		return contexts;
	}

	/** Deletes the organisation's context with this id. @return the number of deleted rows */
	public long deleteContext(@NotNull Long id, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		return delete(filter(id, orgId), con);
	}

	private static WorkflowContext filter(Long id, Long orgId) {
		WorkflowContext filter = new WorkflowContext();
		filter.setId(id);
		filter.setOrgId(orgId);
		return filter;
	}
}

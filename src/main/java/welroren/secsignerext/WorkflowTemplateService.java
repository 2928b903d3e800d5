package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Service for workflow templates: loads them and tells what the session user may do with the
 * templates of an organisation, by his template roles.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowTemplateService {

	@Injected
	private Connection connection;

	@Injected
	private PermissionChecker permissions;

	/**
	 * @param withContent whether the document content is kept; without it the content is dropped
	 * @throws WorkflowException (404) if there is no document template with this id
	 */
	@NotNull
	public WorkflDocTmplt getTemplate(@NotNull Long templateId, boolean withContent) throws WorkflowException {
		WorkflDocTmplt template;
		try {
			template = DaoFactory.getDao(TemplateDao.class).findById(templateId, connection);
		} catch (SQLException | ServiceException e) {
			throw new WorkflowException("Cannot load document template " + templateId + ".", e);
		}
		if (template == null) {
			throw new WorkflowException("Did not find document template with ID '" + templateId + "'.", 404);
		}
		if (!withContent) {
			template.setContent(null);
		}
		return template;
	}

	/** @throws WorkflowException (404) if the org has no workflow template with this id */
	@NotNull
	public WorkflowTemplate getTemplateDetails(@NotNull Long templateId, @NotNull Long orgId) throws WorkflowException {
		List<WorkflowTemplate> found = find(templateId, orgId);
		if (found.isEmpty()) {
			throw new WorkflowException("Did not find workflow template with ID '" + templateId + "'.", 404);
		}
		return found.get(0);
	}

	/** @return whether the template is the org's and the session user is a template user */
	public boolean canAccess(@NotNull Long templateId, @NotNull Long orgId) throws WorkflowException {
		return permissions.hasRole(UserRole2.TEMPLATE_USER) && !find(templateId, orgId).isEmpty();
	}

	/** @return whether the template is the org's and the session user is a template manager */
	public boolean canCreate(@NotNull Long templateId, @NotNull Long orgId) throws WorkflowException {
		return permissions.hasRole(UserRole2.TEMPLATE_MANAGER) && !find(templateId, orgId).isEmpty();
	}

	/** @return whether the template is the org's and the session user is a template editor */
	public boolean canEdit(@NotNull Long templateId, @NotNull Long orgId) throws WorkflowException {
		return permissions.hasRole(UserRole2.TEMPLATE_EDITOR) && !find(templateId, orgId).isEmpty();
	}

	/**
	 * @param user the user, the session's
	 * @return the org's workflow templates when the user is a template user, else the org's
	 *         templates the user owns
	 */
	@NotNull
	public List<WorkflowTemplate> findUsableTemplates(@Nullable UserId user, @NotNull Long orgId) throws WorkflowException {
		return permissions.hasRole(UserRole2.TEMPLATE_USER) ? find(null, orgId) : findOwned(user, orgId);
	}

	/**
	 * @param user the user, the session's
	 * @return the org's workflow templates when the user is a template editor, else the org's
	 *         templates the user owns
	 */
	@NotNull
	public List<WorkflowTemplate> findEditableTemplates(@Nullable UserId user, @NotNull Long orgId) throws WorkflowException {
		return permissions.hasRole(UserRole2.TEMPLATE_EDITOR) ? find(null, orgId) : findOwned(user, orgId);
	}

	/** @return the org's workflow templates the user owns; none without a user */
	@NotNull
	private List<WorkflowTemplate> findOwned(@Nullable UserId user, @NotNull Long orgId) throws WorkflowException {
		if (user == null || user.getId() == null) {
			return List.of();
		}
		return find(null, orgId).stream().filter(template -> user.getId().equals(template.getOwnerId())).collect(Collectors.toList());
	}

	/** @param templateId the template, or null for all of the org's */
	@NotNull
	private List<WorkflowTemplate> find(@Nullable Long templateId, @NotNull Long orgId) throws WorkflowException {
		WorkflowTemplate filter = new WorkflowTemplate();
		filter.setId(templateId);
		filter.setOrgId(orgId);
		try {
			return DaoFactory.getDao(WorkflowTemplateDao.class).findByExample(filter, connection);
		} catch (SQLException e) {
			throw new WorkflowException("Cannot load workflow template " + templateId + ".", e);
		}
	}
}

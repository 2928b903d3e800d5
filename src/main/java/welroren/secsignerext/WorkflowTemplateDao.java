package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Data access for WorkflowTemplate rows.
 */
public class WorkflowTemplateDao extends AbstractDao<WorkflowTemplate> {

	@Injected
	private Connection connection;

	public WorkflowTemplateDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflowTemplate newEntity() {
		return new WorkflowTemplate();
	}

	/** @return the template with this id in the org, or null if the org has none such */
	@Nullable
	public WorkflowTemplate findTemplate(@NotNull Long templateId, @NotNull Long orgId) throws WorkflowException {
		final WorkflowTemplate filter = newEntity();
		filter.setId(templateId);
		filter.setOrgId(orgId);
		try {
			final List<WorkflowTemplate> found = findByExample(filter, this.connection);
			return found.isEmpty() ? null : found.get(0);
		} catch (SQLException e) {
			throw new WorkflowException("Cannot load workflow template " + templateId, e);
		}
	}

	/** @return the org's templates with the short name; with activeOnly, only those not deleted */
	@NotNull
	public List<WorkflowTemplate> findByShortname(@NotNull String shortName, @Nullable Boolean activeOnly, @NotNull Long orgId,
			@NotNull Connection con) throws SQLException {
		final WorkflowTemplate filter = newEntity();
		filter.setShortName(shortName);
		filter.setOrgId(orgId);
		if (Boolean.TRUE.equals(activeOnly)) {
			filter.setDeleted(Boolean.FALSE);
		}
		return findByExample(filter, con);
	}

	/** @return the templates with these ids; ids without a template are left out */
	@NotNull
	public List<WorkflowTemplate> findByIds(@NotNull Set<Long> templateIds) throws SecSignException {
		if (templateIds.isEmpty()) {
			return new ArrayList<>();
		}
		final WorkflowTemplate filter = newEntity();
		try {
			filter.addCondition(filter.getIdName(), Entity.IN, new ArrayList<>(templateIds));
			return findByExample(filter, this.connection);
		} catch (ValidationException | SQLException e) {
			throw new SecSignException("Cannot load workflow templates " + templateIds, e);
		}
	}

	/** @return how many workflow templates of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		final WorkflowTemplate filter = newEntity();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}

	/**
	 * @return whether a step of the workflow template sends an OTP by SMS (access or signature
	 *         approval type 3), so that its signers need a mobile number
	 */
	public boolean isPhoneNumberRequired(@NotNull Long templateId, @NotNull Connection con) throws SQLException {
		ActionTypeDao options = DaoFactory.getDao(ActionTypeDao.class);
		for (WorkflowStep step : DaoFactory.getDao(WorkflowStepDao.class).findByTemplateId(templateId, con)) {
			for (WflActionOption option : options.getActionOptions(step.getWorkflowActionId(), con)) {
				if (Long.valueOf(3L).equals(option.getAccessTypeId()) || Long.valueOf(3L).equals(option.getSigApprovalId())) {
					return true;
				}
			}
		}
		return false;
	}

	/** @return the workflow template whose permalink has this value; a WorkflowException (404) if none has */
	@NotNull
	public WorkflowTemplate findByPermalink(@Nullable String permalink, @NotNull Connection con) throws WorkflowException {
		final PermalinkConf confFilter = new PermalinkConf();
		confFilter.setValue(permalink);
		try {
			final List<PermalinkConf> confs = permalink == null ? List.of() : DaoFactory.getDao(PermalinkConfDao.class).findByExample(confFilter, con);
			if (!confs.isEmpty()) {
				final WorkflowTemplate filter = newEntity();
				filter.setPermalinkConfId(confs.get(0).getId());
				final List<WorkflowTemplate> found = findByExample(filter, con);
				if (!found.isEmpty()) {
					return found.get(0);
				}
			}
		} catch (SQLException e) {
			throw new WorkflowException("Cannot load the workflow template of permalink " + permalink, e);
		}
		throw new WorkflowException("No workflow template has the permalink '" + permalink + "'.", 404);
	}
}

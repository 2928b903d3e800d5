package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.AutoSigPos;

/**
 * Data access for automatic signature positions (AutoSigPos rows); works on the request's connection.
 */
public class AutoSigPosDao extends AbstractDao<AutoSigPos> {

	@Injected
	private Connection connection;

	public AutoSigPosDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected AutoSigPos newEntity() {
		return new AutoSigPos();
	}

	/** @return the position with the id in the organisation; fails with 404 if there is none */
	@NotNull
	public AutoSigPos readAutoSigPos(@NotNull Long id, @NotNull Long orgId) throws SecSignException {
		AutoSigPos filter = new AutoSigPos();
		filter.setId(id);
		filter.setOrgId(orgId);
		return single(find(filter), "id " + id);
	}

	/** @return the position with the short name in the organisation; fails with 404 if there is none */
	@NotNull
	public AutoSigPos readByShortname(@NotNull String shortname, @NotNull Long orgId) throws SecSignException {
		AutoSigPos filter = new AutoSigPos();
		filter.setShortName(shortname);
		filter.setOrgId(orgId);
		return single(find(filter), "short name " + shortname);
	}

	public long countByShortname(@NotNull String shortname, @NotNull Long orgId) throws SecSignException {
		AutoSigPos filter = new AutoSigPos();
		filter.setShortName(shortname);
		filter.setOrgId(orgId);
		return count(filter);
	}

	@NotNull
	public List<AutoSigPos> listByWorkflowStep(@NotNull Long workflowStepId) throws SecSignException {
		AutoSigPos filter = new AutoSigPos();
		filter.setWorkflowStepId(workflowStepId);
		return find(filter);
	}

	@NotNull
	public List<AutoSigPos> listByTemplateId(@NotNull Long templateId) throws SecSignException {
		AutoSigPos filter = new AutoSigPos();
		filter.setTemplateId(templateId);
		return find(filter);
	}

	@NotNull
	public List<AutoSigPos> listByOrgId(@NotNull Long orgId) throws SecSignException {
		AutoSigPos filter = new AutoSigPos();
		filter.setOrgId(orgId);
		return find(filter);
	}

	/** @return the positions of the organisation whose active flag is the given one */
	@NotNull
	public List<AutoSigPos> listByEnabled(boolean enabled, @NotNull Long orgId) throws SecSignException {
		AutoSigPos filter = new AutoSigPos();
		filter.setOrgId(orgId);
		filter.setActive(enabled);
		return find(filter);
	}

	/** @return the positions with these ids; ids without a row are skipped */
	@NotNull
	public List<AutoSigPos> listByIds(@NotNull Collection<Long> ids) throws SecSignException {
		List<AutoSigPos> result = new ArrayList<>();
		for (Long id : ids) {
			AutoSigPos filter = new AutoSigPos();
			filter.setId(id);
			result.addAll(find(filter));
		}
		return result;
	}

	/** @return the number of positions matching the filter */
	@NotNull
	public Long count(@NotNull AutoSigPos filter) throws SecSignException {
		try {
			return count(filter, connection);
		} catch (SQLException e) {
			throw new SecSignException("Error while counting AutoSigPos: " + e.getMessage(), e);
		}
	}

	public void insert(@NotNull AutoSigPos autoSigPos) throws SecSignException {
		try {
			insert(autoSigPos, connection);
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while inserting AutoSigPos: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the non-null fields and the null columns of the values on the position with the id.
	 * With stampChange the change date is set to now as well.
	 */
	public void update(@NotNull Long id, @NotNull AutoSigPos values, boolean stampChange) throws SecSignException {
		AutoSigPos filter = new AutoSigPos();
		filter.setId(id);
		if (stampChange) {
			values.setDateChanged(new Date());
		}
		try {
			update(values, filter, connection);
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while updating AutoSigPos " + id + ": " + e.getMessage(), e);
		}
	}

	public void delete(@NotNull Collection<Long> ids) throws SecSignException {
		try {
			for (Long id : ids) {
				AutoSigPos filter = new AutoSigPos();
				filter.setId(id);
				delete(filter, connection);
			}
		} catch (SQLException | ServiceException e) {
			throw new SecSignException("Error while deleting AutoSigPos: " + e.getMessage(), e);
		}
	}

	@NotNull
	private List<AutoSigPos> find(@NotNull AutoSigPos filter) throws SecSignException {
		try {
			return findByExample(filter, connection);
		} catch (SQLException e) {
			throw new SecSignException("Error while reading AutoSigPos: " + e.getMessage(), e);
		}
	}

	@NotNull
	private static AutoSigPos single(@Nullable List<AutoSigPos> found, @NotNull String key) throws SecSignException {
		if (found == null || found.isEmpty()) {
			throw new SecSignException("No automatic signature position with " + key, 404);
		}
		return found.get(0);
	}
}

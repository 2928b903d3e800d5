package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Data access for WorkflStepSigner rows, the signers of template steps.
 */
public class WorkflStepSignerDao extends AbstractDao<WorkflStepSigner> {

	/** The signer attributes (lower case) that requests also name with the prefix "signer", as "signerfirstname". */
	public static final String[] FIELD_SUFFIXES = { "title", "firstname", "lastname" };

	public WorkflStepSignerDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflStepSigner newEntity() {
		return new WorkflStepSigner();
	}

	/** @return the signers of the template step */
	public List<WorkflStepSigner> getSigners(WorkflowStep step, Connection con) throws SQLException {
		WorkflStepSigner filter = new WorkflStepSigner();
		filter.setWorkflowStepId(step.getId());
		return findByExample(filter, con);
	}

	/**
	 * Fills the signer's text attributes that are still unset from the parameters held under their
	 * lower-case names ("firstname", "lastname", "title", ...).
	 * @return the signer
	 */
	public static WorkflStepSigner applySignerParams(Map<String, Object> params, WorkflStepSigner signer) {
		for (String attr : signer.getAttributeNames()) {
			Object value = params.get(attr.toLowerCase(Locale.ROOT));
			java.lang.reflect.Field f = field(signer.getClass(), attr);
			if (value instanceof String && f != null && f.getType() == String.class && readAttribute(signer, attr) == null) {
				writeAttribute(signer, attr, value);
			}
		}
		return signer;
	}

	/** Turns the signers that name the contact directory group into placeholders without the group. @return the number of changed rows */
	public long replaceContactDirGroupWithPlaceholder(@NotNull Long contactDirGroupId, @NotNull Connection con)
		throws ValidationException, SQLException, ServiceException {
		WorkflStepSigner filter = newEntity();
		filter.setContactDirGroupId(contactDirGroupId);
		WorkflStepSigner values = newEntity();
		values.setIsPlaceholder(Boolean.TRUE);
		values.setNullColumns("contactDirGroupId");
		return update(values, filter, con);
	}
}

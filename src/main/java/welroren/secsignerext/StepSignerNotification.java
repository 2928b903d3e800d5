package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Mail to a signer who was delegated a step of a portfolio: the delegation pattern, the one for
 * external signers when the signer is external.
 */
public class StepSignerNotification
{
	@NotNull
	private final WorkflStepSigner signer;
	
	@NotNull
	private final WorkflPortfolio portfolio;
	
	public StepSignerNotification(@NotNull WorkflStepSigner signer, @NotNull WorkflPortfolio portfolio)
	{
		this.signer = signer;
		this.portfolio = portfolio;
	}
	
	/** @return the signer the mail goes to */
	@NotNull
	public WorkflStepSigner getSigner()
	{
		return signer;
	}
	
	@NotNull
	public WorkflPortfolio getPortfolio()
	{
		return portfolio;
	}
	
	@NotNull
	public EMailPatternKind getPattern()
	{
		return BooleanUtil.isTrue(signer.getExternal()) ? EMailPatternKind.SIGNATURE_PORTAL_ON_DELEGATION_INFORM_WORKFLOW_EXTERNAL
				: EMailPatternKind.SIGNATURE_PORTAL_ON_DELEGATION_INFORM_SIGNER;
	}
	
	/** @return the mail parameters: the portfolio name and the names of the given signer */
	@NotNull
	protected Map<String, String> getParameters(@NotNull WorkflStepSigner named)
	{
		Map<String, String> params = new HashMap<>();
		params.put("WORKFLOW_NAME", portfolio.getName());
		params.put("WORKLOW_SIGNER_FIRSTNAME", named.getFirstName());
		params.put("WORKLOW_SIGNER_LASTNAME", named.getLastName());
		return params;
	}
	
	/** @return the mail parameters, naming the signer the mail goes to */
	@NotNull
	public Map<String, String> getParameters()
	{
		return getParameters(signer);
	}
}

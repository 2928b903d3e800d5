package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Mail to the signer a step was taken from by a delegation: the "action no longer necessary"
 * pattern, naming the new signer of the step.
 */
public class CheckStepEntry extends StepSignerNotification
{
	@NotNull
	private final SignerStepChange signerChange;
	
	public CheckStepEntry(@NotNull WorkflStepSigner originalSigner, @NotNull WorkflPortfolio portfolio, @NotNull SignerStepChange signerChange)
	{
		super(originalSigner, portfolio);
		this.signerChange = signerChange;
	}
	
	@Override
	@NotNull
	public EMailPatternKind getPattern()
	{
		return BooleanUtil.isTrue(getSigner().getExternal()) ? EMailPatternKind.SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_EXTERNAL
				: EMailPatternKind.SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_SIGNER;
	}
	
	@Override
	@NotNull
	public Map<String, String> getParameters()
	{
		return getParameters(signerChange.getNewSigner());
	}
}

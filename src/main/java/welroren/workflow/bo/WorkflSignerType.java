/*
 * Entity for a signer type whose only declared attribute is description. isDeletable answers false
 * for every instance.
 */
package welroren.workflow.bo;

/**
 * Base class of a SignerType.
 */
public class WorkflSignerType extends welroren.secsignerext.Entity
{
	private static final long serialVersionUID = 20210202001L;
	
	private static final String[] attributeNames = {
		"description",
	};

	@Override
	public java.lang.String[] defAttributes()
	{
		return attributeNames;
	}
	
	public boolean isDeletable() 
	{
		return false;
	}

	@Override
	public void validate() throws welroren.secsignerext.ValidationException
	{
		String descr = getDescription();
		// A description is required, and more than 255 characters fails as TOO_LONG without the
		// limit being passed along.
		if (descr == null) {
			throw new welroren.secsignerext.ValidationException(this, "Description", welroren.bo.BoErrorType.REQUIRED);
		} else if (descr.length() > 255) {
			throw new welroren.secsignerext.ValidationException(this, "Description", welroren.bo.BoErrorType.TOO_LONG);
		}
	}
}

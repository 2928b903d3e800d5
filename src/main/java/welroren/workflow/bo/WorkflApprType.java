/*
 * Lookup entity for workflow approval types, holding only a description that validate requires and
 * caps at 100 characters; it is not copyable.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class WorkflApprType extends Entity {
	private static final long serialVersionUID = 20201117001L;

	private static final String attributeNames[] = new String[]
		{"description"};

	@Override
	public String[] defAttributes() { return attributeNames; }
	@Override
	public boolean isCopyable() { return false; }

	@Override
	public void validate() throws ValidationException {
		String descr = getDescription();
		// Null is tested first so length() is never called on null; a 101-character description
		// gives TOO_LONG.
		if (descr == null) {
			throw new ValidationException(this, "Description",
							BoErrorType.REQUIRED);
		} else if (descr.length() > 100) {
			throw new ValidationException(this, "Description",
							BoErrorType.TOO_LONG);
		}
	}
}

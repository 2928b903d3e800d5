/*
 * Exception for a CRUD action on a contact-directory element that does not exist. Its message has
 * the same form as AccessDeniedException's, with a different closing reason.
 */
package welroren.secsignerext;

public class ElementNotFoundException extends ContactDirectoryException {

	private static final long serialVersionUID = -2546208884995662637L;

	public ElementNotFoundException(final Long orgId,
									final Long userId,
									final CrudOperation action,
									final ContactDirectoryElementType elementType,
									final Long elementId) {
		super(orgId, userId, action, elementType, elementId);
	}

	@Override
	public String getMessage() {
		// The action and element type must be non-null, or building the message throws a
		// NullPointerException.
		return "User '" + getUserId() + " from org '" + getOrgId() + "' tried to " + getAction().name() + " "
				+ getElementType().name() + " '" + getElementId() + "' but element doesn't exist.";
	}
}

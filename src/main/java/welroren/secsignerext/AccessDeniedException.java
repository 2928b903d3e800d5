/*
 * Exception raised when a user tries a CRUD action on a contact-directory element it may not act
 * on. It only adds a message built from the fields its base class stores.
 */
package welroren.secsignerext;

public class AccessDeniedException extends ContactDirectoryException {

	public AccessDeniedException(final Long orgId, final Long userId,
								 final CrudOperation action,
								 final ContactDirectoryElementType elementType,
								 final Long elementId) {
		super(orgId, userId, action, elementType, elementId);
	}

	private static final long serialVersionUID = -552282684912229276L;

	@Override
	public String getMessage() {
		// The message names the user, the org, the action, the element type and the element id, so
		// none of these five values may be null here.
		return "User '" + getUserId() + " from org '" + getOrgId() + "' tried to " + getAction().name() + " "
				+ getElementType().name() + " '" + getElementId() + "' but is not allowed to.";
	}
}

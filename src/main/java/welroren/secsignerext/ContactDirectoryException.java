/*
 * Abstract base for contact-directory errors. It holds the org, user, CRUD action, element type
 * and element id given at construction. Each subclass must supply getMessage from these values
 * through the getters.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

public abstract class ContactDirectoryException extends Exception {

	private static final long serialVersionUID = -8837088347103338332L;


	private final Long userId;

	private final Long orgId;

	private final CrudOperation action;

	private final ContactDirectoryElementType elementType;

	private final Long elementId;

	protected ContactDirectoryException(final Long orgId,
										final Long userId,
										final CrudOperation action,
										final ContactDirectoryElementType elementType,
										final Long elementId) {
		this.orgId = orgId;
		this.userId = userId;
		this.action = action;
		this.elementType = elementType;
		this.elementId = elementId;
	}

	@NotNull
	public String buildDescription() {
		// The description does not say whether the element is missing or access was denied. It
		// names only the user id.
		return "Error while processing contact directory: Element does not exist or user " + this.userId
				+ " has no access";
	}

	public int getHttpStatus() {
		// Neither subclass shown overrides this, so both AccessDeniedException and
		// ElementNotFoundException report 400.
		return 400;
	}

	@Override
	public abstract String getMessage();

	public Long getUserId() {
		return this.userId;
	}

	public Long getOrgId() {
		return this.orgId;
	}

	public ContactDirectoryElementType getElementType() {
		return this.elementType;
	}

	public CrudOperation getAction() {
		return this.action;
	}

	public Long getElementId() {
		return this.elementId;
	}
}

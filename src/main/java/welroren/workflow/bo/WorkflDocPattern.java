/*
 * Describes a document pattern by name and five flags, none of which has a setter here.
 * signAllowed and viewAllowed come back as raw nullable Booleans. allowAttachments, required and
 * restricted are read through isX methods that treat null as false.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A document pattern of a workflow template: its name and what signers may do with the document.
 */
public class WorkflDocPattern extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private String patternName;
	private Boolean signAllowed;
	private Boolean viewAllowed;
	private Boolean allowAttachments;
	private Boolean required;
	private Boolean restricted;

	private static final String[] attributeNames = {
			"patternName", "signAllowed", "viewAllowed", "allowAttachments", "required",
			"restricted" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public String getPatternName() {
		return patternName;
	}

	public Boolean getSignAllowed() {
		return signAllowed;
	}

	public Boolean getViewAllowed() {
		return viewAllowed;
	}

	/**
	 * Example: a pattern whose allowAttachments is null reports false, the same as an explicit
	 * FALSE.
	 */
	public boolean isAllowAttachments() {
		return Boolean.TRUE.equals(allowAttachments);
	}

	public boolean isRequired() {
		return Boolean.TRUE.equals(required);
	}

	public boolean isRestricted() {
		return Boolean.TRUE.equals(restricted);
	}
}

package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * Stored document class template of a workflow step signer (table DocClassTemplate).
 */
public class DocClassTemplate extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = {};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

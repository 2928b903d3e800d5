package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored prompt role type (table PromptRoleType).
 */
public class PromptRoleType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

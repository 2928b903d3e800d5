package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A data process that roles are granted access to.
 */
public class DataProcess extends Entity {
	private static final long serialVersionUID = 20261217001L;

	private static final String[] attributeNames = {
			"name" };

	@Override
	public String[] defAttributes() { return attributeNames; }
}

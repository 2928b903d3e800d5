package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * A component placed in a section of a form, at a position.
 */
public class FormSectionComp extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long formId;
	private Long sectionId;
	private Long componentId;
	private Integer index;

	private static final String[] attributeNames = {
			"formId", "sectionId", "componentId", "index" };

	@Override
	public String[] defAttributes() { return attributeNames; }
}

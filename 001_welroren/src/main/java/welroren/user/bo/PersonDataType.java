package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored person data type (table PersonDataType).
 */
public class PersonDataType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "uniqueValue", "description", "createdBy" };

	private String uniqueValue;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getUniqueValue() {
		return uniqueValue;
	}

	public void setUniqueValue(String uniqueValue) {
		this.uniqueValue = uniqueValue;
	}
}

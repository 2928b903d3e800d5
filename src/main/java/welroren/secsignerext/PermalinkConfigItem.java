package welroren.secsignerext;

/**
 * Transfer object for one data field a permalink form asks for.
 */
public class PermalinkConfigItem extends TransferObject
{
	private static final long serialVersionUID = 2026_12_17_001L;

	private String fieldName;
	private boolean mandatory;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
}

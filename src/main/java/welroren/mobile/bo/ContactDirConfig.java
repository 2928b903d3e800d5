/*
 * Stores one named value per org, keyed by orgId and name together with no id column and no
 * generated key. As a ValueSink it takes a Long into orgId and a String into value.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;
import welroren.secsignerext.ValueSink;

public class ContactDirConfig extends Entity implements ValueSink
{
	private static final long serialVersionUID = 20250903001L;
	
	private static final String[] attributeNames = new String[] {
			"orgId",
			"name",
			"value",
			"modifiedBy",
			"dateChanged"
	};
	
	private Long orgId;
	private String value;
		
	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}
	
	@Override
	public void validate() throws ValidationException {
		super.validate();
		// Base validation runs first. Then name goes through the required-plus-length check and
		// value only through the length check, both with a limit of 255.
		checkRequiredMaxLength("name", getName(), 255);	
		checkMaxLength("value", getValue(), 255);	
	}
	
	@Override
	public String getIdName() {
		return "orgId,name";
	}

	@Override
	public boolean isIdGenerated() {
		return false;
	}
	
	@Override
	public boolean hasIdColumn() {
		return false;
	}

	@Override
	public void accept(Long val) {
		this.orgId = val;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Any String passed to accept is stored in value, never in name.
	 */
	@Override
	public void accept(String val) {
		this.value = val;
	}
}

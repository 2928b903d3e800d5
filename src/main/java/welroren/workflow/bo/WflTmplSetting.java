/*
 * Persistent named setting of a workflow template, keyed by template id and name, holding a data
 * type id and four typed value slots for text, boolean, number and date. Validate runs the
 * superclass checks first, then applies checkRequired to the template id, the data type id and
 * both timestamps, and checkMaxLength with 255 to the name.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * The (optional) settings configured
 * for a workflow template.
*/ 
public class WflTmplSetting extends Entity  {
	private static final long serialVersionUID = 20260324001L;
	private Long workflowTemplateId;
	private Long dataTypeId;
	/**
	 * None of the four value fields is checked by validate, so any mix of them, including none,
	 * passes.
	 */
	private String stringValue;
	private Boolean booleanValue;
	private Long numericValue;
	private Date dateValue;

	/**
	 * name, dateCreated and dateChanged are published as attributes but kept by the superclass.
	 */
	private static final String[] attributeNames =
	 {"workflowTemplateId", "name", "dataTypeId", "stringValue", "booleanValue", "numericValue", "dateValue", 
		"dateCreated", "dateChanged"};
	 
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws ValidationException {
		// Superclass checks run before this setting's own, so their failures are reported first.
		super.validate();
		checkRequired("workflowTemplateId", getWorkflowTemplateId());
		// The name is only length-checked here and is not passed to checkRequired.
		checkMaxLength("name", getName(), 255);
		checkRequired("dataTypeId", getDataTypeId());
		checkRequired("dateCreated", getDateCreated());
		checkRequired("dateChanged", getDateChanged());
		
	}
	
	/**
	 * Names the template id and the name, comma-separated, as the key columns.
	 */
	@Override
	public String getIdName() {
		return "workflowTemplateId,name";
	}
	
	/**
	* Indicates if this Entity is archivable.
	* @return true if this entity is archivable, false otherwise
	*/
	@Override
	public boolean isArchivable() {
		return false;
	}
	
	/**
	* Indicates if this Entity is copyable.
	* @return true if this entity is copyable, false otherwise
	*/
	@Override
	public boolean isCopyable() {
		return false;
	}

	
	public Long getWorkflowTemplateId() { 
		return workflowTemplateId; 
	} 
	public void setWorkflowTemplateId(Long id){ 
		workflowTemplateId=id; 
	}
	
	public Long getDataTypeId() { 
		return dataTypeId; 
	} 
	public void setDataTypeId(Long typeid) { 
		dataTypeId = typeid; 
	} 
	

	public String getStringValue() {
		return stringValue;
	}
	public void setStringValue(String stringvalue) {
		this.stringValue = stringvalue;
	}
	

	public Boolean getBooleanValue() {
		return booleanValue;
	}
	public void setBooleanValue(Boolean boo) {
		this.booleanValue = boo;
	}

	
	public Long getNumericValue() {
		return numericValue;
	}
	public void setNumericValue(Long val) {
		this.numericValue = val;
	}
	
	public Date getDateValue() {
		return dateValue;
	}
	public void setDateValue(Date val) {
		this.dateValue = val;
	}


}//END CLASS

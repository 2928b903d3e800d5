/*
 * Records one change to a form field under a workflow history id: the form, the event type, the
 * field name, and the old and new values as strings. The event type goes in as an enum constant
 * and comes out as its name.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A change of one form field recorded with a history entry.
 */
public class FormHistory extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowHistoryId;
	private Long formId;
	private String eventType;
	private String fieldName;
	private String oldValue;
	private String newValue;

	private static final String[] attributeNames = {
			"workflowHistoryId", "formId", "eventType", "fieldName", "oldValue", "newValue" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public String getEventType() {
		return eventType;
	}

	/**
	 * Stores eventType.name(), so a null argument throws NullPointerException. getEventType
	 * returns that name, and FormEventType.valueOf turns it back into the constant.
	 */
	public void setEventType(welroren.secsignerext.FormEvents.FormEventType eventType) {
		this.eventType = eventType.name();
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
}

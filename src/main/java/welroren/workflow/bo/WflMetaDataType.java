package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * Meta Data Type Description
 *
 */
public class WflMetaDataType extends Entity {

	private static final long serialVersionUID = 20230110001L;

	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"orgId", "shortname", "createdBy", "dateCreated",
	    "active", "dataTypeId", "metaDataTypeIndex", "isRequired", "isRequiredInAPI",
	    "isFreeForm", "inputLocationType", "workflowContextId", "name", "value", "note"
	};

	//-----------------------------------------------------------------------------

	/**
	 * Organisations-ID.
	 */
	private Long orgId;

	/**
	 * Wrapper type: null means not set, true means active.
	 */
	private Boolean active;

	/**
	 * Integer, unlike the Long ids elsewhere in this class; keep the type when mapping it.
	 */
	private Integer dataTypeId;

	private Integer metaDataTypeIndex;

	private Boolean isRequired;

	private Boolean isRequiredInAPI;

	private Boolean isFreeForm;

	private Long workflowContextId;

	/**
	 * Stored as Long, although the name does not end in Id.
	 */
	private Long inputLocationType;

	private String name;

	private String value;

	private String note;

	//-----------------------------------------------------------------------------

	@Override
	public String [] defAttributes() {
		// Attribute names keep the "is" prefix of the flag fields, such as "isRequiredInAPI";
		// rename both together.
		return attributeNames;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Organisations-ID.
	 * @param orgId
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * true = Status aktiv
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

	//-----------------------------------------------------------------------------

	/**
	 * @return the dataTypeId.
	 */
	public Integer getDataTypeId() {
    return dataTypeId;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @param dataTypeId the dataTypeId to set.
	 */
	public void setDataTypeId(Integer dataTypeId) {
    this.dataTypeId = dataTypeId;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @param metaDataTypeIndex the metaDataTypeIndex to set.
	 */
	public void setMetaDataTypeIndex(Integer metaDataTypeIndex) {
    this.metaDataTypeIndex = metaDataTypeIndex;
  }

	//-----------------------------------------------------------------------------

	/**
	 * Gets isRequired.
	 * @return Value of isRequired.
	 */
	public Boolean getIsRequired() {
    // Nullable; null is not the same as false.
    return isRequired;
  }

	//-----------------------------------------------------------------------------

	/**
	 * Sets new isRequired.
	 * @param isRequired New value of isRequired.
	 */
	public void setIsRequired(Boolean isRequired) {
    this.isRequired = isRequired;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @return the isRequiredInAPI
	 */
	public Boolean getIsRequiredInAPI() {
    // Nullable; null is not the same as false.
    return isRequiredInAPI;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @param isRequiredInAPI the isRequiredInAPI to set
	 */
	public void setIsRequiredInAPI(Boolean isRequiredInAPI) {
    this.isRequiredInAPI = isRequiredInAPI;
  }

	//-----------------------------------------------------------------------------

	/**
	 * true = Freitext, keine Auswahl
	 */
	public void setIsFreeForm(Boolean isFreeForm) {
		this.isFreeForm = isFreeForm;
	}

	//-----------------------------------------------------------------------------

	/**
	 * @return the workflowContextId.
	 */
	public Long getWorkflowContextId() {
    return workflowContextId;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @param workflowContextId the workflowContextId to set.
	 */
	public void setWorkflowContextId(Long workflowContextId) {
    this.workflowContextId = workflowContextId;
  }

	//-----------------------------------------------------------------------------

	/**
	 * Sets new inputLocationType.
	 */
	public void setInputLocationType(Long inputLocationType) {
    this.inputLocationType = inputLocationType;
  }

	//-----------------------------------------------------------------------------

	/**
	 * Gets Name.
	 * @return Value of Name.
	 */
	@Override
	public String getName() {
    // Entity override. The matching write method is assignName; this class has no setName.
    return name;
  }

	//-----------------------------------------------------------------------------

	/**
	 * Sets new Name.
	 * @param name New value of Name.
	 */
	public void assignName(String name) {
    // The only way to set name in this class.
    this.name = name;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @return the value.
	 */
	public String getValue() {
    return value;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @param value the value to set.
	 */
	public void setValue(String value) {
    // This class does not override checkSpecificData, so value and note have no length or presence
    // check here.
    this.value = value;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @return the note.
	 */
	public String getNote() {
    return note;
  }

	//-----------------------------------------------------------------------------

	/**
	 * @param note the note to set.
	 */
	public void setNote(String note) {
    this.note = note;
  }
}

/*
 * Links one seal configuration to one generic user group, optionally flagged as preferred, as an
 * access association. The pair of ids forms the record's key, and the two object fields hold the
 * linked entities once they are filled. Through getAssociatedObject and getAssociatedGroup,
 * generic access code reaches both sides of the link without knowing the concrete types.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignerext.Entity;
import welroren.user.bo.GenericUserGroupMapping;

/**
 * BO-Klasse für GenericUserGroups einer SealConfig
 *
 */
public class SealConfigGrps extends AccessAssociation implements GenericUserGroupMapping {

	//-----------------------------------------------------------------------------
	
	private static final long serialVersionUID = 20260331001L;
	
	//-----------------------------------------------------------------------------

	/**
	 * SealConfigId
	 */
	private Long sealConfigId;

	/**
	 * SealConfig
	 */
	private SealConfig sealConfig;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * GenericUserGroupID
	 */
	private Long genericUserGroupId;

	/**
	 * GenericUserGroup
	 */
	private GenericUserGroup genericUserGroup;
	
	//-----------------------------------------------------------------------------

	/**
	 * Preferred
	 */
	private Boolean preferred;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"sealConfigId", "genericUserGroupId", "preferred", 
		"dateChanged", "modifiedBy"
	};
		
	//-----------------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
		// Returns the shared static array, so every caller gets the same instance, and changing an
		// element changes it for all instances. The list also names dateChanged and modifiedBy,
		// which have no fields in this class.
		return attributeNames;
	}

	//-----------------------------------------------------------------------------------
	
	@Override
	public String getIdName() {
		
		// The key has two parts, given as comma-separated attribute names. A record is identified
		// by its sealConfigId together with its genericUserGroupId, so one configuration can be
		// linked to many groups, but only once to each group.
		return "sealConfigId,genericUserGroupId";
	}
	
	//-----------------------------------------------------------------------------------

	@Override
	public Entity getAssociatedObject() {
		// Returns the held SealConfig, not a lookup by sealConfigId. The result stays null until
		// the object field has been filled.
		return getSealConfig();
	}

	//-----------------------------------------------------------------------------------

	@Override
	public Entity getAssociatedGroup() {
		// Returns the held GenericUserGroup object. Like the associated object, it is null until
		// filled, even when genericUserGroupId is set.
		return getGenericUserGroup();
	}
	
	//-----------------------------------------------------------------------------------

	/**
	 * Getter für sealConfigId.
	 * @return sealConfigId.
	 */
	public Long getSealConfigId() {
		return sealConfigId;
	}

	//--------------------------------------------------------------------------------------

	/**
	 * Setter für sealConfigId.
	 * @param sealConfigId.
	 */
	public void setSealConfigId(Long sealConfigId) {
		this.sealConfigId = sealConfigId;
	}

	//--------------------------------------------------------------------------------------

	/**
	 * Getter für sealConfig.
	 * @return sealConfig.
	 */
	public SealConfig getSealConfig() {
		return sealConfig;
	}

	//-----------------------------------------------------------------------------------

	/**
	 * Getter für genericUserGroupId.
	 * @return genericusergroupid.
	 */
	@Override
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	//--------------------------------------------------------------------------

	/**
	 * Setter für genericUserGroupId.
	 * @param genericUserGroupId
	 */
	@Override
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	
	//-----------------------------------------------------------------------------------

	/**
	 * Getter für genericusergroup.
	 * @return genericusergroup.
	 */
	public GenericUserGroup getGenericUserGroup() {
		return genericUserGroup;
	}

	//--------------------------------------------------------------------------------------

	/**
	 * Getter für preferred.
	 * @return preferred.
	 */
	public Boolean getPreferred() {
		// A null preferred flag is returned as null; it is not turned into false.
		return preferred;
	}
	
}

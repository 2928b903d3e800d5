/*
 * Links an app user id to an external user attribute coming from an LDAP directory, an OIDC
 * identity provider, or both. The row is keyed by the user id plus that attribute, with no id
 * column. validate requires the user id and the attribute, and at least one of the two source ids.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ExtAppUser extends Entity
{
	private static final String[] attributeNames = new String[] {
		"userIdId",
		"extLdapDirId",
		"oidcIdentityProvId",
		"extUserAttribute"
	};

	private static final long serialVersionUID = 20210210001L;
	
	private Long userIdId;
	private Long extLdapDirId;
	private Long oidcIdentityProvId;
	private String extUserAttribute;

	public Long getUserIdId() 
	{
		return userIdId;
	}
	
	public void setUserIdId (Long id)
	{
		userIdId = id;
	}

	public Long getExtLdapDirId() 
	{
		return extLdapDirId;
	}
	
	public void setExtLdapDirId (Long id)
	{
		extLdapDirId = id;
	}
	
	public Long getOidcIdentityProvId() 
	{
		return oidcIdentityProvId;
	}
	
	public void setOidcIdentityProvId (Long id)
	{
		oidcIdentityProvId = id;
	}

	public String getExtUserAttribute() 
	{
		return extUserAttribute;
	}
	
	public void setExtUserAttribute (String attribute)
	{
		extUserAttribute = attribute;
	}

	public void validate() throws ValidationException
	{
		// Checks stop at the first failure, so with every field null the reported field is
		// userIdId.
		if (getUserIdId() == null)
			throw new ValidationException (this, "userIdId", BoErrorType.REQUIRED);
		
		Long ldapDirId = getExtLdapDirId();
		Long oidcIdentProvId = getOidcIdentityProvId();
		// Only both source ids being null fails: extLdapDirId 5 with oidcIdentityProvId null
		// passes, as does having both set.
		if ((ldapDirId == null) && (oidcIdentProvId == null))
			throw new ValidationException (this, "extLdapDirId and oidcIdentityProvId", BoErrorType.REQUIRED);

		if (getExtUserAttribute() == null)
			throw new ValidationException (this, "extUserAttribute", BoErrorType.REQUIRED);
	}
	
	public String getIdName()
	{
		return "userIdId,extUserAttribute";
	}
	
	@Override
	public boolean hasIdColumn() {
		return false;
	}
	
	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}
}

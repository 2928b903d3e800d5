/*
 * Entity holding one directory id, extLdapDirId, which is its only listed attribute.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored ext ldap use case (table ExtLdapUseCase).
 */
public class ExtLdapUseCase extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "extLdapDirId" };

	/**
	 * A plain Long, so nothing here loads or checks what it refers to; it stays null until set.
	 */
	private Long extLdapDirId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}
}

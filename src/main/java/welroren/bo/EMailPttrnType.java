/*
 * Holds one stored pattern type. defAttributes reports name, description and smsEnabled, but only
 * smsEnabled has a field here, and isSmsEnabled returns null while that flag is unset.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored e mail pttrn type (table EMailPttrnType).
 */
public class EMailPttrnType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name", "description", "smsEnabled" };

	private Boolean smsEnabled;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean isSmsEnabled() {
		return smsEnabled;
	}

	public void setSmsEnabled(Boolean smsEnabled) {
		this.smsEnabled = smsEnabled;
	}
}

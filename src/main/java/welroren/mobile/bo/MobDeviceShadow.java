package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * A pending (not yet confirmed) change of a mobile device (table MobDeviceShadow).
 */
public class MobDeviceShadow extends Entity {

	private static final long serialVersionUID = 20261217001L;

	private static final String[] attributeNames = { "shadowOrgId" };

	private Long shadowOrgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getShadowOrgId() {
		return shadowOrgId;
	}

	public void setShadowOrgId(Long shadowOrgId) {
		this.shadowOrgId = shadowOrgId;
	}
}

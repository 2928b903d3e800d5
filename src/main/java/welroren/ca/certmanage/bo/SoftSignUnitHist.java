/*
 * Carries one SoftSignUnitHist record: three Long ids and the activation flag, stored and returned
 * unchanged by plain getters and setters, with defAttributes returning the four names in
 * declaration order.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored soft sign unit hist (table SoftSignUnitHist).
 */
public class SoftSignUnitHist extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "signUnitId", "userIdRef", "activation", "unitId" };

	private Long signUnitId;
	private Long userIdRef;
	private Boolean activation;
	private Long unitId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public Long getUserIdRef() {
		return userIdRef;
	}

	public void setUserIdRef(Long userIdRef) {
		this.userIdRef = userIdRef;
	}

	/**
	 * Returns the boxed flag, null until set; unboxing it in a condition then throws
	 * NullPointerException.
	 */
	public Boolean isActivation() {
		return activation;
	}

	public void setActivation(Boolean activation) {
		this.activation = activation;
	}

	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}
}

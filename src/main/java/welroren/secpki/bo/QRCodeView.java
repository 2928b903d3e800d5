/*
 * Holds three attributes, viewRef, transactionId and orgId, as plain nullable fields with no
 * validation; defAttributes returns their names in field order from one static array shared by
 * every instance.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored qr code view (table QRCodeView).
 */
public class QRCodeView extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "viewRef", "transactionId", "orgId" };

	private String viewRef;
	/**
	 * Kept as a String and stored as given; no format is checked here.
	 */
	private String transactionId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getViewRef() {
		return viewRef;
	}

	public void setViewRef(String viewRef) {
		this.viewRef = viewRef;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}

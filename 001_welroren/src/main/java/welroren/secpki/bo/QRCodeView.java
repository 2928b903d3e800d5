package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored qr code view (table QRCodeView).
 */
public class QRCodeView extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "viewRef", "transactionId" };

	private String viewRef;
	private String transactionId;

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
}

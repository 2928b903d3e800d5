package welroren.secpki.bo;

import java.io.Serializable;

/**
 * A request to the signature server to sign documents with a local signing unit: the unit (or the
 * user whose own unit signs), the documents and whether the signatures get a timestamp.
 */
public class ReqSign implements Serializable {
	private static final long serialVersionUID = 20261217001L;

	private DocumentSig[] documentSig;
	private Long signUnitId;
	private int userId;
	private Boolean useSeal;
	private boolean generateTimestamp;
	/** Whether signing waits for a card and PIN to be presented; otherwise a missing one fails at once. */
	private boolean waitForCardAndPin;
	private Long requestStartedByUserIdId;

	public DocumentSig[] getDocumentSig() {
		return documentSig;
	}

	public void setDocumentSig(DocumentSig[] documentSig) {
		this.documentSig = documentSig;
	}

	/** The signing unit to sign with; null signs with the unit of the user. */
	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/** Whether the documents are sealed, which needs the signing unit of a seal config. */
	public Boolean getUseSeal() {
		return useSeal;
	}

	public void setUseSeal(Boolean useSeal) {
		this.useSeal = useSeal;
	}

	public boolean isGenerateTimestamp() {
		return generateTimestamp;
	}

	public void setGenerateTimestamp(boolean generateTimestamp) {
		this.generateTimestamp = generateTimestamp;
	}

	public boolean isWaitForCardAndPin() {
		return waitForCardAndPin;
	}

	public void setWaitForCardAndPin(boolean waitForCardAndPin) {
		this.waitForCardAndPin = waitForCardAndPin;
	}

	public Long getRequestStartedByUserIdId() {
		return requestStartedByUserIdId;
	}

	public void setRequestStartedByUserIdId(Long requestStartedByUserIdId) {
		this.requestStartedByUserIdId = requestStartedByUserIdId;
	}
}

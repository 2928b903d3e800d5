package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view that a QR code opens: its reference, the transaction it belongs to and its organisation.
 */
public class QRView {

	@NotNull
	private final QRCodeViewRef ref;

	@Nullable
	private final String transactionId;

	@Nullable
	private final Long orgId;

	public QRView(@NotNull QRCodeViewRef ref, @Nullable String transactionId, @Nullable Long orgId) {
		this.ref = ref;
		this.transactionId = transactionId;
		this.orgId = orgId;
	}

	@NotNull
	public QRCodeViewRef getRef() {
		return ref;
	}

	@Nullable
	public String getTransactionId() {
		return transactionId;
	}

	@Nullable
	public Long getOrgId() {
		return orgId;
	}
}

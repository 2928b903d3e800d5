package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The reference of a QR code view: the URI that the QR code encodes.
 */
public final class QRCodeViewRef {

	@NotNull
	private final String uri;

	public QRCodeViewRef(@NotNull String uri) {
		this.uri = Objects.requireNonNull(uri, "The URI of a QR code view is required.");
	}

	/** @return the URI, the form the view is stored and found under */
	@Override
	public String toString() {
		return uri;
	}
}

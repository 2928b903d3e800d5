package welroren.secsignerext;

import java.util.List;

/**
 * An operator of a content stream with its operands as raw bytes; for an inline image, the
 * image's parameters and data.
 */
public class ContentToken {

	/** The operator's bytes packed into an int, see {@link PdfContentParser#normalizeOperator(int)}. */
	final int operatorId;
	/** The operands, or {@code null} for an inline image. */
	final List<byte[]> arguments;
	/** The inline image from after "BI" up to "EI", or {@code null}. */
	final byte[] imageData;

	public ContentToken(int operatorId, List<byte[]> arguments) {
		this.operatorId = operatorId;
		this.arguments = arguments;
		this.imageData = null;
	}

	public ContentToken(int operatorId, byte[] imageData) {
		this.operatorId = operatorId;
		this.arguments = null;
		this.imageData = imageData;
	}

	public String getOperatorName() {
		return PdfContentParser.operatorName(operatorId);
	}
}

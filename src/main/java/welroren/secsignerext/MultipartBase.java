package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * A multipart MIME part; its children are the sub-parts.
 */
public class MultipartBase extends MimePart {

	private static final long serialVersionUID = 1L;

	public MultipartBase(@Nullable MimePart parent, @Nullable String subtype) {
		super(parent);
		if (subtype != null) {
			setContentType("multipart/" + subtype);
		}
	}
}

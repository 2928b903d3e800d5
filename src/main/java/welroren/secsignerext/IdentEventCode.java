package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Outcome of an identification or remote signature process, passed back to the portal as a URL
 * parameter by name.
 */
public enum IdentEventCode {
	IdentSuccess,
	IdentError,
	IdentCancel,
	SigProcessError,
	SigProcessCancel;

	/** @return the code of this name, or null for a missing or unknown name */
	@Nullable
	public static IdentEventCode fromValue(@Nullable String value) {
		for (IdentEventCode code : values()) {
			if (code.name().equals(value)) {
				return code;
			}
		}
		return null;
	}
}

package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Checks on the type of a signature annotation (see SigAnnotType): 6 is the initials and 8 the QR
 * code annotation, for internal signers and, plus 1000, for external ones.
 */
public final class AnnotationTypeChecks {

	private AnnotationTypeChecks() {
	}

	public static boolean isInitials(@Nullable Integer annotationType) {
		return annotationType != null && annotationType % 1000 == 6;
	}

	public static boolean isQrCode(@Nullable Integer annotationType) {
		return annotationType != null && annotationType % 1000 == 8;
	}
}

/*
 * Gives null-tolerant shortcuts for defaults, Boolean checks, presence tests and equality; none of
 * them throws on null input.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe helpers for single values.
 */
public final class ObjectUtil {

	private ObjectUtil() {
	}

	public static <T> T defaultIfNull(@Nullable T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	/** @return true only for Boolean.TRUE */
	public static boolean isTrue(@Nullable Boolean value) {
		return Boolean.TRUE.equals(value);
	}

	public static boolean isSet(@Nullable Object value) {
		return value != null;
	}

	public static boolean equal(@Nullable Object a, @Nullable Object b) {
		// Two nulls count as equal here.
		return Objects.equals(a, b);
	}
}

package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when a user contingent does not allow a signature, seal or identification. The key names
 * the reason, the detail gives what was asked for.
 */
public class ContingencyException extends Exception {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String key;
	@Nullable
	private final String detail;

	public ContingencyException(String message) {
		super(message);
		this.key = "contingent.error";
		this.detail = message;
	}

	public ContingencyException(String message, Throwable cause) {
		super(message, cause);
		this.key = "contingent.error";
		this.detail = message;
	}

	private ContingencyException(@NotNull String key, @Nullable String detail, @NotNull String message) {
		super(message);
		this.key = key;
		this.detail = detail;
	}

	public static ContingencyException noContingent() {
		return new ContingencyException("contingent.none", null, "No user contingent is available.");
	}

	public static ContingencyException notConfirmed() {
		return new ContingencyException("contingent.notconfirmed", null, "The user contingent invitation is not confirmed yet.");
	}

	public static ContingencyException noValidPackages() {
		return new ContingencyException("contingent.nopackages", null, "The user contingent has no valid package.");
	}

	/** The packages together hold {@code available} of the quota, {@code requested} more would be too much. */
	public static ContingencyException quotaExceeded(String name, long available, long requested) {
		String detail = name + ": " + requested + " requested, " + available + " available";
		return new ContingencyException("contingent.quotaexceeded", detail, "The contingent quota is exceeded, " + detail);
	}

	/** {@code remaining} of the requested amount is left over after all packages were drawn on. */
	public static ContingencyException remainingQuotaExceeded(String name, long remaining) {
		String detail = name + ": " + remaining + " not covered";
		return new ContingencyException("contingent.remainingquotaexceeded", detail, "The remaining contingent quota is exceeded, " + detail);
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@Nullable
	public String getDetail() {
		return detail;
	}
}

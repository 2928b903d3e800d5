/*
 * Carries a value together with an accept, modify or reject decision and, for the latter two, the
 * reason given. Instances come only from the three static factories, which reject null values and
 * reasons; modify and reject also log the reason. Callers check getDecision2 before calling
 * getReason2, which throws for accepted results.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FilterResult<T> {
    @NotNull
    private final T value;
    @NotNull
    private final FilterDecision decision;
    @Nullable
    private final String reason;

    /**
     * The constructor is private so the factories decide which decisions carry a reason; only
     * accept passes a null reason.
     */
    private FilterResult(@NotNull final T value, final FilterDecision decision, @Nullable final String reason) {
        this.value = Objects.requireNonNull(value, "FilterResult.FilterResult: value must not be null");
        this.decision = Objects.requireNonNull(decision, "FilterResult: decision must not be null");
        this.reason = reason;
    }

    public static <T> FilterResult<T> accept(@NotNull final T value) {
        Objects.requireNonNull(value, "FilterResult.accept: value must not be null");
        return new FilterResult<>(value, FilterDecision.ACCEPTED, null);
    }

    public static <T> FilterResult<T> modify(@NotNull final T value, @NotNull final String reason) {
        Objects.requireNonNull(value, "FilterResult.modify: value must not be null");
        Objects.requireNonNull(reason, "FilterResult.modify: reason must not be null");
        Logger.info("FilterResult: Modified because: " + reason);
        return new FilterResult<>(value, FilterDecision.MODIFIED, reason);
    }

    public static <T> FilterResult<T> reject(@NotNull final T value, @NotNull final String reason) {
        Objects.requireNonNull(value, "FilterResult.reject: value must not be null");
        Objects.requireNonNull(reason, "FilterResult.reject: reason must not be null");
        Logger.info("FilterDecision: Rejected because: " + reason);
        return new FilterResult<>(value, FilterDecision.REJECTED, reason);
    }

    @NotNull
    public FilterDecision getDecision2() {
        return decision;
    }

    @NotNull
    public T getValue() {
        return value;
    }

    @NotNull
    public String getReason2() {
        // Both conditions throw; since the factories give a reason to every MODIFIED or REJECTED
        // result, the null check only matters if that pairing changes.
        if (getDecision2() == FilterDecision.ACCEPTED || reason == null) {
            throw new IllegalStateException("Reason is only available for non-ACCEPTED decisions. " +
                    "Call getDecision() and check for a non-ACCEPTED result before calling getReason().");
        }
        return reason;
    }
}

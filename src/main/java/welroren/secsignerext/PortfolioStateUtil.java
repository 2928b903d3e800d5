package welroren.secsignerext;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Tests on portfolio state ids, read from the {@link PortfolioState} constants. An unknown id
 * throws IllegalArgumentException, as {@link PortfolioState#fromStateId(int)} does.
 */
public final class PortfolioStateUtil {

    /** Ids of the states in which a portfolio is still open. */
    public static final Integer[] ACTIVE_STATES = stateIds(s -> !s.isTerminal());

    /** Ids of the terminal states: nothing happens to the portfolio any more. */
    public static final Integer[] CLOSED_STATES = stateIds(PortfolioState::isTerminal);

    /** Ids of the states whose status is {@link PortfolioStatus#PENDING}. */
    public static final Integer[] PENDING_STATES = stateIds(s -> s.getStatus() == PortfolioStatus.PENDING);

    private PortfolioStateUtil() {
    }

    private static Integer[] stateIds(Predicate<PortfolioState> test) {
        return Arrays.stream(PortfolioState.values()).filter(test).map(PortfolioState::getStateId).toArray(Integer[]::new);
    }

    /** @return the status the state belongs to; null for a state without one */
    public static PortfolioStatus toPortfolioStatus(int stateId) {
        return PortfolioState.fromStateId(stateId).getStatus();
    }

    /** @return the constant name of the state, or the bare id if it is unknown, for messages */
    public static String getName(int stateId) {
        for (PortfolioState state : PortfolioState.values()) {
            if (state.getStateId() == stateId) {
                return state.name();
            }
        }
        return String.valueOf(stateId);
    }

    /** @return true for a terminal state: nothing happens to the portfolio any more */
    public static boolean isClosed(int stateId) {
        return PortfolioState.fromStateId(stateId).isTerminal();
    }

    /**
     * @return true for the states in which the documents are created, signed, viewed, filled,
     *         uploaded, checked, changed, sealed or invalidated, so their state is worth recording
     */
    public static boolean isDocumentRelated(int stateId) {
        return java.util.Set.of(2, 3, 11, 15, 20, 21, 23, 30, 31, 32, 33, 34, 35, 36, 42, 52, 53).contains(stateId);
    }

    public static boolean isOpen(int stateId) {
        return !isClosed(stateId);
    }

    public static boolean isFinished(int stateId) {
        return toPortfolioStatus(stateId) == PortfolioStatus.FINISHED;
    }

    public static boolean isFinishedOrCanceled(int stateId) {
        PortfolioStatus status = toPortfolioStatus(stateId);
        return status == PortfolioStatus.FINISHED || status == PortfolioStatus.CANCELED;
    }

    public static boolean isDeleted(int stateId) {
        return toPortfolioStatus(stateId) == PortfolioStatus.DELETED;
    }

    /** @return true for a state reported with error severity */
    public static boolean isError(int stateId) {
        return PortfolioState.fromStateId(stateId).getSeverity() == MessageSeverity.ERROR;
    }

    /**
     * @return the state shown for a portfolio in the state: the events of a running portfolio
     *         (signed, viewed, steps or signers changed, ...) show as PORTFOLIO_PENDING, any other
     *         state as itself
     */
    public static int toDisplayState(int stateId) {
        return toPortfolioStatus(stateId) == PortfolioStatus.PENDING ? PortfolioState.PORTFOLIO_PENDING.getStateId() : stateId;
    }

    /** @return true for a state that records a step deleted, updated or added */
    public static boolean isStepChange(int stateId) {
        return stateId == PortfolioState.STEP_DELETED.getStateId() || stateId == PortfolioState.STEP_UPDATED.getStateId()
                || stateId == PortfolioState.STEP_ADDED.getStateId();
    }

    /** @return true if the signers of the current step can act on a portfolio with this status */
    public static boolean isProcessable(PortfolioStatus status) {
        return status == PortfolioStatus.PENDING;
    }
}

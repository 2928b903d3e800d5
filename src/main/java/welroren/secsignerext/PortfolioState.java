/*
 * Maps numeric portfolio state ids to message codes, a severity, a coarser PortfolioStatus, and
 * terminal and notifying flags. fromStateId turns an integer id back into a constant, and the
 * getters expose the bound values. Many states share one PortfolioStatus, so a status cannot be
 * traced back to a single state. PortfolioStepData and NullPortfolioStepData compare the state ids
 * they read against getStateId of PORTFOLIO_PENDING and PORTFOLIO_LOCKED, so changing either id
 * changes which portfolios they report as pending or locked.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Each constant binds a numeric state id to message codes, a severity, a PortfolioStatus and two
 * flags. Ids run from 1 to 54 without gaps or repeats. fromStateId returns the first match, so a
 * repeated id would hide the later constant. A new constant needs a fresh id.
 */
public enum PortfolioState {
    /**
     * This is the only constant with status CREATED. It is notifying but not terminal, and it is
     * the only notifying constant with INFO severity besides INITIALIZING.
     */
    PORTFOLIO_CREATED(
            1,
            "80000633",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.CREATED,
            "80000111",
            false,
            true
    ),
    /**
     * Only PORTFOLIO_STARTED, PORTFOLIO_FINISHED and VIRUS_SCAN_WAITING carry a detail code. Every
     * other constant passes null in that position.
     */
    PORTFOLIO_STARTED(
            2,
            "80000634",
            "80000876",
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    /**
     * This is one of three FINISHED-status constants, with FINISHED_EXTERNAL and SEALED. All three
     * are SUCCESS, terminal and members of signedStates.
     */
    PORTFOLIO_FINISHED(
            3,
            "80000635",
            "80000876",
            MessageSeverity.SUCCESS,
            PortfolioStatus.FINISHED,
            "80000113",
            true,
            true
    ),
    /**
     * This shares body code "80000114" with DELEGATE_REJECTED and RESUBMITTED, so the shown body
     * text alone does not tell whether the rejection is terminal.
     */
    PORTFOLIO_REJECTED(
            4,
            "80000636",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.REJECTED,
            "80000114",
            true,
            false
    ),
    /**
     * This error state maps to PortfolioStatus.UNKNOWN rather than to a status of its own.
     */
    PORTFOLIO_ERROR(
            5,
            "80000637",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.UNKNOWN,
            "80000115",
            true,
            false
    ),
    /**
     * Id 6 is the value that both isPendingOrLocked implementations test for, next to 7 for
     * PORTFOLIO_LOCKED.
     */
    PORTFOLIO_PENDING(
            6,
            "80000638",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            true
    ),
    /**
     * Its status, severity and body code match PORTFOLIO_PENDING. Only the id and title code tell
     * pending and locked apart, which is why callers compare ids rather than statuses.
     */
    PORTFOLIO_LOCKED(
            7,
            "80000639",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            true
    ),
    /**
     * This is one of four DELETED-status constants, all ERROR and terminal. VIRUS_SCAN_DELETED is
     * the only one of them with a different body code.
     */
    PORTFOLIO_DELETED(
            8,
            "80000640",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.DELETED,
            "80000606",
            true,
            false
    ),
    /**
     * PORTFOLIO_DELETED, WORKFLOW_DELETED and DELETED_FROM_DB differ only in id and title code.
     */
    WORKFLOW_DELETED(
            9,
            "80000641",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.DELETED,
            "80000606",
            true,
            false
    ),
    /**
     * Body code "80000607" is shared with POSTAL_APPROVAL, REFUSED_BY_SIGNER,
     * WAIT_FOR_INVALIDATION_APPROVAL and WAIT_FOR_SIGNER_DELEGATE_APPROVAL.
     */
    NEEDS_APPROVAL(
            10,
            "80000642",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.WAITING,
            "80000607",
            false,
            false
    ),
    /**
     * This is terminal and in signedStates like PORTFOLIO_FINISHED, but it is not notifying, and
     * its body code "81000074" is used by no other constant.
     */
    FINISHED_EXTERNAL(
            11,
            "80000643",
            null,
            MessageSeverity.SUCCESS,
            PortfolioStatus.FINISHED,
            "81000074",
            true,
            false
    ),
    SIGNER_ADDED(
            12,
            "80000644",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    SIGNER_UPDATED(
            13,
            "80000645",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    SIGNER_DELETED(
            14,
            "80000646",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    EXTERNAL_DOC_ACCEPTED(
            15,
            "80000647",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    /**
     * This is one of two RESHOWN-status constants. INVALIDATION_DENIED matches it in every field
     * except id and title code.
     */
    EXTERNAL_APPROVAL_DENIED(
            16,
            "80000648",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.RESHOWN,
            "80000809",
            false,
            false
    ),
    DELEGATE_ACCEPTED(
            17,
            "80000649",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    /**
     * The REJECTED status does not imply terminal. DELEGATE_REJECTED is not terminal, while
     * RESUBMITTED, also REJECTED, is.
     */
    DELEGATE_REJECTED(
            18,
            "80000650",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.REJECTED,
            "80000114",
            false,
            false
    ),
    PORTFOLIO_CANCELED(
            19,
            "80000651",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.CANCELED,
            "80000608",
            true,
            false
    ),
    /**
     * This is a member of signedStates although its status is PENDING and it is not terminal, so a
     * signed state does not imply a finished portfolio. TIMESTAMPED_PENDING is the same case.
     */
    SIGNED_PENDING(
            20,
            "80000660",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    VIEWED_PENDING(
            21,
            "80000661",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    STEP_DELETED(
            22,
            "",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    TIMESTAMPED_PENDING(
            23,
            "80000718",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    /**
     * This is the only WAITING-status constant that carries a detail code, and one of two
     * notifying WAITING constants, with INITIALIZING.
     */
    VIRUS_SCAN_WAITING(
            24,
            "80000797",
            "80000876",
            MessageSeverity.WARNING,
            PortfolioStatus.WAITING,
            "80000130",
            false,
            true
    ),
    VIRUS_SCAN_DELETED(
            25,
            "80000798",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.DELETED,
            "80000131",
            true,
            false
    ),
    /**
     * Most PENDING-status constants share body code "80000110". This one and
     * SIGNER_PLACEHOLDER_SET are the exceptions, each with a body code of its own.
     */
    SIGNER_DELEGATED(
            26,
            "80001010",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80001030",
            false,
            false
    ),
    SIGNER_PLACEHOLDER_SET(
            27,
            "80001011",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80001031",
            false,
            false
    ),
    STEP_UPDATED(
            28,
            "80001012",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING, "80000110",
            false,
            false
    ),
    STEP_ADDED(
            29,
            "80001013",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    FILLED_PENDING(
            30,
            "80000821",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    STEP_UPLOADED(
            31,
            "80001014",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    STEP_CHECKED_DOCUMENTS(
            32,
            "80001015",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    /**
     * This is the only constant that maps to PortfolioStatus.INVALIDATED.
     */
    INVALIDATED(
            33,
            "81001167",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.INVALIDATED,
            "81001160",
            true,
            false
    ),
    FORM_CHANGED(
            34,
            "80001016",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    DOCUMENT_ADDED(
            35,
            "80001017",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    DOCUMENT_REMOVED(
            36,
            "80001018",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    SIGNATURE_POSITIONS_ADDED(
            37,
            "80001019",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    SIGNATURE_POSITIONS_MODIFIED(
            38,
            "80001020",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    SIGNATURE_POSITIONS_REMOVED(
            39,
            "80001021",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    WORKFLOW_MANAGERS_MODIFIED(
            40,
            "80001022",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    DELETED_FROM_DB(
            41,
            "80001023",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.DELETED,
            "80000606",
            true,
            false
    ),
    /**
     * This is the third FINISHED-status member of signedStates. Unlike PORTFOLIO_FINISHED, it does
     * not notify.
     */
    SEALED(
            42,
            "80001024",
            null,
            MessageSeverity.SUCCESS,
            PortfolioStatus.FINISHED,
            "80000113",
            true,
            false
    ),
    POSTAL_APPROVAL(
            43,
            "81100003",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.WAITING,
            "80000607",
            false,
            false
    ),
    /**
     * The status is null here, so getStatus returns null for this state. A switch over that result
     * throws NullPointerException.
     */
    WAIT_FOR_SIGNER_DELEGATE_APPROVAL(
            44,
            "81100100",
            null,
            MessageSeverity.INFO,
            null,
            "80000607",
            false,
            false
    ),
    REFUSED_BY_SIGNER(
            45,
            "82020061",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.WAITING,
            "80000607",
            false,
            false
    ),
    /**
     * This is the only terminal constant with INFO severity. Every other terminal constant is
     * either ERROR or SUCCESS.
     */
    RESUBMITTED(
            46,
            "82020062",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.REJECTED, "80000114",
            true,
            false
    ),
    WAIT_FOR_INVALIDATION_APPROVAL(
            47,
            "81100015",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.WAITING,
            "80000607",
            false,
            false
    ),
    INVALIDATION_APPROVED(
            48,
            "81100016",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.PENDING,
            "80000110",
            false,
            false
    ),
    INVALIDATION_DENIED(
            49,
            "81100021",
            null,
            MessageSeverity.WARNING,
            PortfolioStatus.RESHOWN,
            "80000809",
            false,
            false
    ),
    PERMALINK_STARTED(
            50,
            "80001025",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.WAITING,
            "80000112",
            false,
            false
    ),
    /**
     * This is the last WAITING-status constant and one of the six notifying ones. Its body code
     * "81100043" is used nowhere else.
     */
    INITIALIZING(
            51,
            "81100042",
            null,
            MessageSeverity.INFO,
            PortfolioStatus.WAITING,
            "81100043",
            false,
            true
    ),
    /**
     * TEMPORARILY_INVALIDATED and PERMANENTLY_INVALIDATED share every field except id and title
     * code, and both map to REJECTED, not INVALIDATED.
     */
    TEMPORARILY_INVALIDATED(
            52,
            "80002412",
            null,
            MessageSeverity.ERROR, PortfolioStatus.REJECTED,
            "00024118",
            true,
            false
    ),
    PERMANENTLY_INVALIDATED(
            53,
            "80002413",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.REJECTED,
            "00024118",
            true,
            false
    ),
    /**
     * Set by WorkflowPortfolioService2.transitionToExpired once the portfolio's or its current
     * step's expiration date has passed; the expiry check looks only at portfolios not in it.
     */
    EXPIRED(
            54,
            "80002478",
            null,
            MessageSeverity.ERROR,
            PortfolioStatus.EXPIRED,
            "80002486",
            true,
            false
    );

    /**
     * Ids equal ordinal plus one, since they run 1 to 54 in declaration order. For example,
     * EXPIRED has ordinal 53 and id 54.
     */
    private final int stateId;
    private final String titleCode;
    /**
     * May be null for most constants.
     */
    private final String detailCode;
    /**
     * Every constant with ERROR severity is also terminal. SUCCESS occurs only on the three
     * FINISHED-status constants.
     */
    private final MessageSeverity severity;
    /**
     * Many constants map to one status. For example, PENDING covers 27 constants, including
     * PORTFOLIO_STARTED, PORTFOLIO_LOCKED and INVALIDATION_APPROVED.
     */
    private final PortfolioStatus status;
    private final String bodyCode;
    /**
     * Terminal is set per constant, independent of status. PORTFOLIO_FINISHED is the only constant
     * that is both terminal and notifying.
     */
    private final boolean terminal;
    /**
     * True for exactly six constants: PORTFOLIO_CREATED, PORTFOLIO_FINISHED, PORTFOLIO_PENDING,
     * PORTFOLIO_LOCKED, VIRUS_SCAN_WAITING and INITIALIZING.
     */
    private final boolean notifying;

    /**
     * The arguments are positional: id, title code, detail code, severity, status, body code,
     * terminal, notifying. Swapping two strings or two booleans still compiles.
     */
    PortfolioState(int stateId, String titleCode, String detailCode, MessageSeverity severity,
                   PortfolioStatus status, String bodyCode,
                   boolean terminal, boolean notifying) {
        this.stateId = stateId;
        this.titleCode = titleCode;
        this.detailCode = detailCode;
        this.severity = severity;
        this.status = status;
        this.bodyCode = bodyCode;
        this.terminal = terminal;
        this.notifying = notifying;
    }

    /** The states in which a step's signer signed, sealed or timestamped documents. */
    public static final Set<PortfolioState> signedStates = Collections.unmodifiableSet(
            EnumSet.of(PORTFOLIO_FINISHED, FINISHED_EXTERNAL, SIGNED_PENDING, TIMESTAMPED_PENDING, SEALED));

    // Getter methods
    public int getStateId() {
        return stateId;
    }

    /**
     * This returns the raw code string, not resolved text. Turning it into a message is left to
     * the caller.
     */
    public String getTitleCode() {
        return titleCode;
    }

    public MessageSeverity getSeverity() {
        return severity;
    }

    /**
     * Returns null for WAIT_FOR_SIGNER_DELEGATE_APPROVAL.
     */
    public PortfolioStatus getStatus() {
        // Grouping by this value misses WAIT_FOR_SIGNER_DELEGATE_APPROVAL, and an EnumMap keyed by
        // it would reject that null key.
        return status;
    }

    public String getBodyCode() {
        return bodyCode;
    }

    /**
     * This is true for 15 constants. None of the PENDING, WAITING or RESHOWN constants is
     * terminal, while DELETED, FINISHED, CANCELED, INVALIDATED and EXPIRED constants always are.
     * For REJECTED, it varies by constant.
     */
    public boolean isTerminal() {
        return terminal;
    }

    /**
     * Scans all constants on each call. An unknown id throws IllegalArgumentException instead of
     * returning null. For example, fromStateId(7) gives PORTFOLIO_LOCKED and fromStateId(0)
     * throws.
     */
    public static PortfolioState fromStateId(int stateId) {
        // values() returns a fresh array each call, and the loop follows declaration order.
        // Because ids track ordinals, fromStateId(n) stops after n comparisons, so fromStateId(54)
        // walks the whole array.
        for (PortfolioState state : PortfolioState.values()) {
            if (state.getStateId() == stateId) {
                return state;
            }
        }
        // The message carries the rejected id. For example, fromStateId(55) fails with "No
        // PortfolioState with id: 55".
        throw new IllegalArgumentException("No PortfolioState with id: " + stateId);
    }
}

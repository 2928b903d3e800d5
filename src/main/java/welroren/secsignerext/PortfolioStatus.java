/*
 * Eleven named lifecycle states a portfolio can be reported in.
 */
package welroren.secsignerext;

public enum PortfolioStatus {
    CREATED,
    PENDING,
    FINISHED,
    REJECTED,
    UNKNOWN,
    DELETED,
    WAITING,
    RESHOWN,
    CANCELED,
    INVALIDATED,
    EXPIRED
}

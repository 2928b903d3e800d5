/*
 * Holds the fixed list of portfolio event type names and tests whether a given string is one of
 * them, ignoring case.
 */
package welroren.secsignerext;

public final class PortfolioEvents {
    public static final String[] EVENT_TYPES = new String[]{ "portfolio.started", "portfolio.finished", "portfolio.refused", "portfolio.step_signed", "portfolio.step_changed", "portfolio.canceled", "portfolio.error", "portfolio.approval_required", "portfolio.expired", "portfolio.deleted" };

    /**
     * Null gives false; otherwise a linear scan, so "PORTFOLIO.Started" matches while
     * "portfolio.start" does not.
     */
    public static boolean isPortfolioEvent(String eventType) {
        if (eventType == null) {
            return false;
        } else {
            String[] eventTypes = EVENT_TYPES;

            for (String type : eventTypes) {
                if (type.equalsIgnoreCase(eventType)) {
                    return true;
                }
            }

            return false;
        }
    }
}

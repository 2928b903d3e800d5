package welroren.secsignerext;

import java.util.Objects;

public interface ReminderKey {

    Long getStepId();

    void setStepId(Long stepId);

    Long getPortfolioId();

    void setPortfolioId(Long portfolioId);

    Long getSignerId();

    void setSignerId(Long signerId);

    Long getRecipientId();

    void setRecipientId(Long recipientId);

    /** The generic user group of the key, or null. */
    Long getOrderId();

    /**
     * Returns true if both keys are non-null and all four IDs are equal.
     */
    static boolean sameKey(ReminderKey k1, ReminderKey k2) {
        if (k1 == null || k2 == null) {
            return false;
        }
        if (!Objects.equals(k1.getPortfolioId(), k2.getPortfolioId()))
            return false;
        if (!Objects.equals(k1.getSignerId(), k2.getSignerId()))
            return false;
        if (!Objects.equals(k1.getRecipientId(), k2.getRecipientId()))
            return false;
        return Objects.equals(k1.getStepId(), k2.getStepId());
    }
}

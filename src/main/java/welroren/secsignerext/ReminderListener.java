package welroren.secsignerext;

/**
 * Receives the data of a reminder notification.
 */
public interface ReminderListener {

    /**
     * Sets the id of the workflow portfolio.
     *
     * @param portfolioId Portfolio ID to set.
     */
    public void setPortfolioId(Long portfolioId);

    /**
     * Sets the id of the workflow step.
     *
     * @param stepId Step ID to set.
     */
    public void setStepId(Long stepId);

    /**
     * Sets the id of the workflow signer.
     *
     * @param signerId Signer ID to set.
     */
    public void setSignerId(Long signerId);

    /**
     * Sets the counter.
     *
     * @param counter Counter to set.
     */
    public void setCounter(Long counter);

    /**
     * Sets the order id.
     *
     * @param orderId Order ID to set.
     */
    public void setOrderId(Long orderId);

    /**
     * Add available actions.
     *
     * @param action Action to add.
     * @throws ConditionException Thrown, if the action cannot be added.
     */
    public void addAction(Entity action) throws ConditionException;

    /**
     * Remove available actions.
     *
     * @param action Action to remove, if exists.
     */
    public void removeAction(Entity action);

    /**
     * Sets the label.
     *
     * @param label Label to set.
     */
    public void setLabel(String label);
}

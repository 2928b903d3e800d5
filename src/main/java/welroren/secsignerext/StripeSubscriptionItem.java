/*
 * Carries one subscription item as a plain bean with no logic. Each getter returns exactly what
 * its setter stored, and every field starts unset: null, or 0 for the quantity.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

import welroren.mobile.bo.CntngntTemplate;

/**
 * One item of a Stripe subscription: the Stripe item id, the quantity bought, the contingent
 * template name from the product's metadata, the user type it stands for and its billing period.
 */
public class StripeSubscriptionItem {
    private String subscriptionItemId;
    /**
     * A primitive, so an item never given a quantity reads as 0 rather than null.
     */
    private int quantity;
    private String templateName;
    private ContingentUserType userType;
    /**
     * Dates are stored and returned by reference, so changing the Date object a caller holds
     * changes this item's period too.
     */
    private Date currentPeriodStart;
    private Date currentPeriodEnd;
    /**
     * A Boolean object, so null, meaning never set, stays apart from false.
     */
    private Boolean cancelAtPeriodEnd;
    /**
     * The list is kept as given, not copied, so edits made through the caller's list or the
     * getter's list show in the item.
     */
    private List<CntngntTemplate> templates;

    public String getSubscriptionItemId() {
        return subscriptionItemId;
    }

    public void setSubscriptionItemId(String subscriptionItemId) {
        this.subscriptionItemId = subscriptionItemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public ContingentUserType getUserType() {
        return userType;
    }

    public void setUserType(ContingentUserType userType) {
        this.userType = userType;
    }

    public Date getCurrentPeriodStart() {
        return currentPeriodStart;
    }

    public void setCurrentPeriodStart(Date currentPeriodStart) {
        this.currentPeriodStart = currentPeriodStart;
    }

    public Date getCurrentPeriodEnd() {
        return currentPeriodEnd;
    }

    public void setCurrentPeriodEnd(Date currentPeriodEnd) {
        this.currentPeriodEnd = currentPeriodEnd;
    }

    public Boolean getCancelAtPeriodEnd() {
        return cancelAtPeriodEnd;
    }

    public void setCancelAtPeriodEnd(Boolean cancelAtPeriodEnd) {
        this.cancelAtPeriodEnd = cancelAtPeriodEnd;
    }

    public List<CntngntTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<CntngntTemplate> templates) {
        this.templates = templates;
    }
}

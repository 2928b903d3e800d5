package welroren.secsignerext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * One priced item of a Stripe request, written as form parameters: a line item of a Checkout
 * Session (with an inline product of the given name) or an item of a subscription (with the given
 * product ID).
 */
public class CheckoutLineItem {

    /** The product name for a checkout line item, the product ID for a subscription item. */
    private final String product;
    private int unitAmount;
    private String currency;
    private int quantity;
    private boolean monthlyRecurring;
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public CheckoutLineItem(@NotNull String product) {
        this.product = product;
    }

    /** @param unitAmount the price in the smallest currency unit, e.g. cents */
    public CheckoutLineItem setUnitAmount(int unitAmount) {
        this.unitAmount = unitAmount;
        return this;
    }

    public CheckoutLineItem setCurrency(@NotNull String currency) {
        this.currency = currency;
        return this;
    }

    public CheckoutLineItem setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    /** Makes the price recur every month. */
    public CheckoutLineItem setMonthlyRecurring() {
        this.monthlyRecurring = true;
        return this;
    }

    /** Adds a metadata entry to the inline product of a checkout line item. */
    public CheckoutLineItem addMetadata(@NotNull String key, @NotNull String value) {
        metadata.put(key, value);
        return this;
    }

    /**
     * @param index    the position of the item in the request
     * @param checkout true for "line_items" of a Checkout Session, false for "items" of a subscription
     * @return the form parameters of the item, each starting with '&amp;'
     */
    public String toFormParams(int index, boolean checkout) {
        final String prefix = "&" + (checkout ? "line_items" : "items") + '[' + index + ']';
        final StringBuilder params = new StringBuilder()
                .append(prefix).append("[price_data][currency]=").append(encode(currency))
                .append(prefix).append("[price_data][unit_amount]=").append(unitAmount);
        if (checkout) {
            params.append(prefix).append("[price_data][product_data][name]=").append(encode(product));
            metadata.forEach((key, value) -> params.append(prefix).append("[price_data][product_data][metadata][").append(encode(key)).append("]=").append(encode(value)));
        } else {
            params.append(prefix).append("[price_data][product]=").append(encode(product));
        }
        if (monthlyRecurring) {
            params.append(prefix).append("[price_data][recurring][interval]=month");
        }
        return params.append(prefix).append("[quantity]=").append(quantity).toString();
    }

    private static String encode(@NotNull String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

package welroren.secsignerext;

import java.util.Map;

/**
 * Ids of the ways a contingent package is paid for (column cntngntPayTypeId).
 */
public final class PayType {

	public static final Long ONE_TIME = 1L;
	public static final Long MONTHLY = 2L;
	public static final Long STRIPE = 3L;
	public static final Long STRIPE_SUBSCRIPTION = 4L;
	public static final Long INVOICE = 5L;
	public static final Long INVOICE_SUBSCRIPTION = 6L;
	public static final Long DEMO = 7L;
	public static final Long DEMO_SUBSCRIPTION = 8L;

	private static final Map<Long, String> NAMES = Map.of(ONE_TIME, "One-time payment", MONTHLY, "Monthly payment",
			STRIPE, "Stripe", STRIPE_SUBSCRIPTION, "Stripe subscription", INVOICE, "Invoice", INVOICE_SUBSCRIPTION,
			"Invoice subscription", DEMO, "Demo", DEMO_SUBSCRIPTION, "Demo subscription");

	private PayType() {
	}

	/** @return the name shown for the pay type id, or the id itself if it is unknown */
	public static String toDisplayName(Long payTypeId) {
		return NAMES.getOrDefault(payTypeId, String.valueOf(payTypeId));
	}
}

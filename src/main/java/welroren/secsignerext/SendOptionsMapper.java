package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Fills a request to send a portfolio by e-mail from the parameters of the SendPortfolio action.
 */
public final class SendOptionsMapper {

	private SendOptionsMapper() {
	}

	/**
	 * Sets the recipient from the parameter "recipient" (or "email").
	 *
	 * @return the given request
	 */
	@NotNull
	public static SendPortfolioRequest fill(@NotNull Map<String, Object> params, @NotNull SendPortfolioRequest request) {
		request.setRecipient(MapUtil.getString(params, "recipient", "email"));
		return request;
	}
}

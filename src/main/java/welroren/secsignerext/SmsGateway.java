package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

/**
 * Sends text messages through the organisation's WebSMS account (its SMS provider configuration),
 * to the REST address of the setting {@code webSmsUrl}.
 */
public final class SmsGateway {

	private SmsGateway() {
	}

	/**
	 * Sends the text to the phone number (international form).
	 *
	 * @throws MailException code 39 without a number, 500 without an SMS account or if the gateway refuses
	 */
	public static void send(@NotNull String phoneNumber, @NotNull String text, @NotNull Long orgId) throws MailException {
		if (StringUtils.isEmpty(phoneNumber)) {
			throw new MailException("No mobile phone number to send the SMS to.", 39);
		}
		RequestContext context = RequestContext.getCurrent();
		try {
			SmsProvConfig config = ServiceLocator.getInstance().getSmsProviderConfigService().getSmsProviderConfig(orgId);
			if (config == null || StringUtils.isEmpty(config.getWebSmsAccessToken())) {
				throw new MailException("No SMS provider is configured for org " + orgId + ".", 500);
			}
			Map<String, Object> message = new HashMap<>();
			message.put("recipientAddressList", List.of(Long.valueOf(phoneNumber.replaceAll("[^0-9]", ""))));
			message.put("messageContent", text);
			if (StringUtils.isNotEmpty(config.getSenderNameOrNmbr())) {
				message.put("senderAddress", config.getSenderNameOrNmbr());
			}
			String body = JsonUtil.toJson(message);
			String url = context.getServerSettings().get("webSmsUrl", "https://api.websms.com/rest/smsmessaging/text");
			HttpRequest.send(url, "POST", null, body.getBytes(StandardCharsets.UTF_8), "application/json", false,
					context.getServerSettings().isUseJdkUrlConnection(), context.getProxyHost(), context.getProxyPort(), context.getProxyCredentials(),
					config.getWebSmsAccessToken(), false);
		} catch (IOException | SQLException | ServiceException | RestException | NumberFormatException e) {
			throw new MailException("The SMS could not be sent: " + e.getMessage(), 500, e);
		}
	}
}

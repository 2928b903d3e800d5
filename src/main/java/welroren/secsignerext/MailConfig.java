package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The mail configuration of the server, giving its current {@link MailSettings}.
 */
public class MailConfig {

	@NotNull
	public MailSettings getSettings() {
		return new MailSettings(ServerContext.getInstance().getSettings());
	}
}

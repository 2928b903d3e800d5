package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Notice to a user that the bulk signature of a portfolio failed, with the portfolio id and the
 * error message.
 */
public class HandleErrorTask extends BaseNotification {

    public HandleErrorTask(@NotNull Long userId, @NotNull Long orgId, @NotNull WorkflowException error, @NotNull Long portfolioId) {
        super(userId, orgId, buildParameters(error, portfolioId), true);
    }

    private static Map<String, Object> buildParameters(WorkflowException error, Long portfolioId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("PORTFOLIO", portfolioId);
        parameters.put("ERROR", error.getMessage());
        return parameters;
    }

    @Override
    public StringBuilder buildMessage(Locale locale, OrgTheme orgTheme) {
        return new StringBuilder("The bulk signature of portfolio ").append(getParameter("PORTFOLIO").orElse(""))
            .append(" failed: ").append(getParameter("ERROR").orElse(""));
    }

    /** Sent by email as well, since the user has to act on it. */
    @Override
    public NotificationSettings2 getPermissions() {
        return new NotificationSettingsBuilder()
            .setSendEmail(true)
            .setSendPush(false)
            .build();
    }

    @Override
    public Optional<HelpLink> getHelpLink() {
        return Optional.empty();
    }
}

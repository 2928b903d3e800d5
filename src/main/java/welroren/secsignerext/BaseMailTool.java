package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of request handlers that are switched on or off: {@link #initialize()} decides before each
 * request, and a switched-off handler answers 404.
 */
public abstract class BaseMailTool extends BaseRequestHandler {

	private boolean enabled = true;

	protected BaseMailTool(@NotNull WebServerConnection connection, @NotNull HttpRequest3 request, @NotNull EntityKind target, @Nullable Long orgId, @Nullable BaseSession session) {
		super(connection, request, target, orgId, session);
	}

	/** Sets the handler up for the request, switching it on or off. */
	protected abstract void initialize();

	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	protected void processRequest() {
		initialize();
		if (enabled) {
			super.processRequest();
		} else {
			sendError(404, "Not found.", false, null, null);
		}
	}
}

package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Handles one exchange on its own thread. The response is registered in the per-request state
 * before processing and unregistered after it is written.
 */
public class WebRequestThread extends Thread
{
	@NotNull
	private final HttpExchange request;

	private HttpExchange response;

	/**
	 * May be null; it is passed unchanged to the access check.
	 */
	private final InetAddress clientAddress;

	@NotNull
	private final Consumer<HttpExchange> registerCallback;

	@NotNull
	private final Consumer<HttpExchange> unregisterCallback;

	public WebRequestThread(
		@NotNull final HttpExchange request, final InetAddress clientAddress
		, @NotNull final Consumer<HttpExchange> registerCallback
		, @NotNull final Consumer<HttpExchange> unregisterCallback)
	{
		this.request = Objects.requireNonNull(request
			, "Cannot create webserver request thread. Request is null.");

		this.clientAddress = clientAddress;

		this.registerCallback = Objects.requireNonNull(registerCallback
			, "Cannot create webserver request thread. Register function is null.");

		this.unregisterCallback = Objects.requireNonNull(unregisterCallback
			, "Cannot create webserver request thread. Unregister function is null.");
	}

	@Override
	public void run()
	{
		// Build response
		response = HttpExchangeFactory.create(request);

		// register into the context-aware state storage
		registerCallback.accept(response);

		// Check if server is in maintenance mode.
		// Note that we still need the response in order to supply useful diagnostics.
		if (!RequestContext.getCurrent().isAccessAllowed(clientAddress))
			response.sendError(HttpURLConnection.HTTP_FORBIDDEN
				, "This server is in maintenance mode.", true);
		else
			switchBehavior();

		// serialize the response object to the response stream of the user agent.
		response.writeResponse();

		// un-register the request-related object, so that the context-sensitive state references are freed
		unregisterCallback.accept(response);
	}

	private void switchBehavior()
	{
		// first import the request into the current thread's scope
		response.importRequest();

		// then parse the body
		response.parseRequestBody();

		// and finally build the response body
		response.buildResponseBody();
	}
}

package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.api.SecPKIResponse;

public class SecPkiHttpConnection extends WebServerConnection {

	/** A byte array containing the response of a SecPKI API call (instead of a simple String). */
	private byte[] responseBytes;

	/**
	 * Creates a new {@code SecPkiHttpConnection}.
	 *
	 * @param server
	 *            the configuration of the server associated with the
	 *            connection
	 * @param socket
	 *            the socket attached to the connection
	 */
	public SecPkiHttpConnection(@NotNull SecSignIdServer server, @NotNull Socket socket) {
		super(server, socket);

		// The ID takes the counter value at construction time.
		connectionId = "NorthwindID-Conn-" + connectionCounter;
		// The thread name joins the server name and the connection label.
		setName(server.getName() + ">" + getConnectionLabel());
	}

	@Override
	protected HttpExchange newRequest() {
		return new BaseRequestHandler(this);
	}


	/**
	 * Returns a String describing the type of the connection.
	 *
	 * @return a String describing the type of the connection
	 */
	public String getConnectionName() {
		return "Northwind ID Server Connection";
	}

	@Override
	public void writeResponse(SecPKIResponse response) throws ServiceException {
		// responseBytes changes only when serialization succeeds. On failure the previous value
		// stays.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			serializeResponse(response, false, out);
			responseBytes = out.toByteArray();
		} catch (Exception exception) {
			throw new ServiceException(
					"Could not write the SecPKI API response into a byte array for HTTP: " + exception.getMessage(),
					exception);
		}
	}

	/**
	 * Returns the response to a SecPKI API call as a byte array. May only be called when processing a SecPKI API call.
	 *
	 * @return a byte array containing the response of a SecPKI API call.
	 */
	public byte[] getResponseBytes() {
		// Throws NullPointerException until writeResponse has succeeded at least once.
		return Objects.requireNonNull(responseBytes, "There is no SecPKI API response to sent via HTTP.");
	}
}

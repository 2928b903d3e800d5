package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Handler of the SOAP endpoint (path {@code /soap}): {@link SoapEndpoint} answers a GET with the
 * WSDL of the licensed data processes and parses a POST into a SecPKI or ArchiSafe request. Parse
 * and licence errors go back as SOAP envelopes. A licensed SecPKI request goes to the handler that
 * processes it ({@link DatabaseSetupHandler} for the database setup requests), whose response goes
 * back as SOAP envelope; a request no handler here processes gets a fault.
 */
public class SoapExchange extends HttpExchange {

	/** Error code of a data process the licence does not allow. */
	private static final int LICENCE_MISSING = 15;

	@Nullable
	private byte[] rawResponse;

	public SoapExchange(@NotNull HttpExchange exchange) {
		super(exchange.getConnection(), exchange.getRequest(), exchange.getTarget(), exchange.getLayoutId());
	}

	@Override
	public void buildResponseBody() {
		HttpRequest3 req = request;
		if (req == null) {
			sendError(400, "No request.", true);
			return;
		}
		byte[] raw = rawRequest();
		String url = "http://" + (req.getHost() == null ? "localhost" : req.getHost()) + "/soap";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			SecPKIRequest pkiReq = SoapEndpoint.handleHttpRequest(new ByteArrayInputStream(raw), out, url, null);
			if (pkiReq == null) {
				rawResponse = out.toByteArray();
			} else if (!RequestContext.getCurrent().getLicence().isDataProcessAllowed(pkiReq.getRequestName(), true, false)) {
				rawResponse = SoapEndpoint.encodeHttpResponse(pkiReq.getErrorResponse(LICENCE_MISSING,
						"Data process " + pkiReq.getRequestName() + " is not enabled in your licence."), true);
			} else {
				SecPKIResponse response = process(pkiReq);
				if (response == null) {
					throw new ServiceException("No SecPKI server processes " + pkiReq.getRequestName() + " here.");
				}
				rawResponse = encode(response);
			}
		} catch (ArchiveResponseException e) {
			Logger.warn("ArchiSafe request refused: " + e.getMessage());
			rawResponse = encode(e.getResponse());
		} catch (ServiceException e) {
			Logger.warn("SOAP request failed: " + e.getMessage());
			rawResponse = fault(e.getErrorCode(), e.getMessage());
		} catch (IOException e) {
			Logger.error(e, "SOAP request could not be read");
			sendError(500, "The SOAP request could not be handled.", true);
		}
	}

	/**
	 * Hands the request to the handler that processes it.
	 *
	 * @return the handler's response, or null if no handler here processes the request
	 */
	@Nullable
	private SecPKIResponse process(@NotNull SecPKIRequest pkiReq) {
		SoapSession session = new SoapSession(connection.socket, pkiReq);
		if (pkiReq instanceof CreateDbUserRequest) {
			new DatabaseSetupHandler(RequestContext.getCurrent(), session, connection.socket).createDatabaseUser();
		} else if (pkiReq instanceof CreateDbTablesRequest) {
			new DatabaseSetupHandler(RequestContext.getCurrent(), session, connection.socket).createDatabaseTables();
		} else {
			return null;
		}
		return session.response != null ? session.response : new SecPKIResponse(-1, pkiReq.getRequestName() + " gave no response.");
	}

	/**
	 * The session a SecPKI request handler runs on for a SOAP request: it carries the request and
	 * keeps the handler's response, which goes back as SOAP envelope; the exchange closes the
	 * connection.
	 */
	private static final class SoapSession extends DbSessionConfig {

		@Nullable
		private SecPKIResponse response;

		SoapSession(@NotNull java.net.Socket socket, @NotNull SecPKIRequest request) {
			super(socket, null);
			this.request = request;
		}

		@Override
		public void writeResponse(@NotNull SecPKIResponse response) {
			this.response = response;
		}

		@Override
		public void close() {
		}
	}

	@Nullable
	private byte[] encode(@NotNull SecPKIResponse res) {
		try {
			return SoapEndpoint.encodeHttpResponse(res, true);
		} catch (ServiceException e) {
			return fault(e.getErrorCode(), e.getMessage());
		}
	}

	@Nullable
	private byte[] fault(int code, @NotNull String message) {
		try {
			byte[] env = SoapEndpoint.buildFaultEnvelope(code, message, null);
			byte[] head = ("HTTP/1.1 500 Internal Server Error\r\nServer: SecPKI/1.1\r\nContent-Type: text/xml;charset=utf-8\r\nContent-Length: "
					+ env.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8);
			byte[] all = new byte[head.length + env.length];
			System.arraycopy(head, 0, all, 0, head.length);
			System.arraycopy(env, 0, all, head.length, env.length);
			return all;
		} catch (ServiceException e) {
			Logger.error(e, "Could not build the SOAP fault");
			sendError(500, message, true);
			return null;
		}
	}

	/** Writes the response SoapEndpoint built, which asks to close the connection. */
	@Override
	public void writeResponse() {
		if (rawResponse == null) {
			super.writeResponse();
			return;
		}
		respond(rawResponse);
		finish();
		connection.close();
	}
}

package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler of the OCSP responder (path {@code /ocsp}): hands the request, as it came over the wire,
 * to {@link OcspRequestHandler}, which writes the whole HTTP response, and sends that back.
 */
public class OcspExchange extends HttpExchange {

	@Nullable
	private byte[] rawResponse;

	public OcspExchange(@NotNull HttpExchange exchange) {
		super(exchange.getConnection(), exchange.getRequest(), exchange.getTarget(), exchange.getLayoutId());
	}

	@Override
	public void buildResponseBody() {
		if (request == null) {
			sendError(400, "No request.", true);
			return;
		}
		RequestContext context = RequestContext.getCurrent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Connection con = null;
		try {
			con = context.openConnection();
			new OcspRequestHandler(new ByteArrayInputStream(rawRequest()), out, connection.getRemoteAddress(), null, context, con);
			context.commit(con);
		} catch (IOException | ServiceException | SQLException e) {
			Logger.warn("OCSP request refused: " + e.getMessage());
		} finally {
			context.closeConnection(con);
		}
		if (out.size() > 0) {
			rawResponse = out.toByteArray();
		} else {
			sendError(500, "The OCSP request could not be answered.", true);
		}
	}

	/** Writes the response the OCSP handler built and closes the connection. */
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

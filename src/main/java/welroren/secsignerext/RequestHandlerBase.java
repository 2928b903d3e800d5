/*
 * Base for request handlers. It holds the request context, the database session and the client
 * socket, and sends request reads, responses, errors and session closing through the session.
 */
package welroren.secsignerext;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Handles incoming requests.
 */
public class RequestHandlerBase {
  @NotNull
  protected RequestContext server;

  @NotNull
  protected DbSessionConfig session;

  @NotNull
  protected Socket socket;

  /** For handlers that get their context, session and socket set after construction. */
  protected RequestHandlerBase() {
  }

  /**
   * Each argument is checked with Objects.requireNonNull, so a null throws NullPointerException at
   * construction.
   */
  public RequestHandlerBase(@NotNull RequestContext server,
      @NotNull DbSessionConfig session,
      @NotNull Socket socket) {
    this.server = Objects.requireNonNull(server);
    this.session = Objects.requireNonNull(session);
    this.socket = Objects.requireNonNull(socket);
  }

  /**
   * Asks the context for its database without a connection ID, unlike the per-ID lookup the setup
   * handler uses.
   */
  public AbstractDatabase getConfig() {
    return server.getDatabase();
  }

  /**
   * The request scope is ensured before the session's connection and the session itself are
   * registered in it, so later lookups in this request find them.
   */
  public Connection openConnection() throws SQLException {
    Connection databaseConnection = session.getConnection();
    ServiceLocator.getInstance().ensureRequestScope();
    ServiceLocator.getInstance().replaceRequestScoped(Connection.class, databaseConnection);

    ServiceLocator.getInstance().registerRequestScoped(ServerConfig.class, session);

    return databaseConnection;
  }

  public SecPKIRequest getRequest() {
    return session.getRequest();
  }

  public void sendResponse(SecPKIResponse response, Connection connection) throws ServiceException {
    session.writeResponse(response);
  }

  protected void sendError(String errMsg) {
    session.sendError(errMsg);
  }

  public void closeSession() {
    session.close();
  }
}

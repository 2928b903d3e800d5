package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

/**
 * What a decision of a notification's reader does once it is posted.
 */
@FunctionalInterface
public interface ActionCallback {

    void execute(@NotNull Context context);

    /**
     * The notification decided on, with the request and the connection the decision runs in.
     */
    final class Context {

        private final BaseNotification notification;
        private final RequestContext requestContext;
        private final Connection connection;

        public Context(@NotNull BaseNotification notification, @NotNull RequestContext requestContext, @NotNull Connection connection) {
            this.notification = notification;
            this.requestContext = requestContext;
            this.connection = connection;
        }

        @NotNull
        public BaseNotification getNotification() {
            return notification;
        }

        @NotNull
        public RequestContext getRequestContext() {
            return requestContext;
        }

        @NotNull
        public Connection getConnection() {
            return connection;
        }
    }
}

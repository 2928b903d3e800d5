package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;

/**
 * Forwards a received mail unchanged to an SMTP server: over SMTPS when the connection is to be
 * secure, else plain with STARTTLS when the server settings ask for TLS; AUTH PLAIN (or XOAUTH2
 * for the OAuth method, with the password as token) when a user name is set. A failed attempt is
 * repeated as often as the server settings' retries say.
 */
public final class SmtpSender {

    private SmtpSender() {
    }

    /**
     * @param from        the reverse path, in angle brackets
     * @param recipients  the forward paths, each in angle brackets
     * @param server      the server to forward to
     * @param content     the mail data as received after DATA (dot-stuffed, ending in CRLF)
     * @param heloName    the name this server gives in EHLO
     * @param localPort   the port this server received the mail on (for the log only)
     * @param secure      true to connect with TLS from the start (SMTPS)
     */
    public static void send(@NotNull String from, @NotNull String[] recipients, @NotNull SmtpHostPort server, @NotNull byte[] content,
            @Nullable String heloName, @Nullable Integer localPort, @Nullable Boolean secure) throws IOException {
        int attempts = 1 + (server.getRetries() == null ? 0 : Math.max(0, server.getRetries()));
        for (int attempt = 1; ; attempt++) {
            try {
                Logger.info("Forwarding mail received on port " + localPort + " from " + from + " to " + server + ", attempt " + attempt);
                sendOnce(from, recipients, server, content, heloName == null ? UrlHelper.getHostName() : heloName, Boolean.TRUE.equals(secure));
                return;
            } catch (IOException e) {
                if (attempt >= attempts) {
                    throw e;
                }
                Logger.warn("Forwarding to " + server + " failed, will retry: " + e.getMessage());
            }
        }
    }

    private static void sendOnce(String from, String[] recipients, SmtpHostPort server, byte[] content, String heloName, boolean secure)
            throws IOException {
        int timeout = server.getTimeout() == null ? 0 : server.getTimeout();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(server.getHostName(), server.getPort()), timeout);
            socket.setSoTimeout(timeout);
            if (secure) {
                socket = startTls(socket, server);
            }
            BufferedReader in = reader(socket);
            OutputStream out = socket.getOutputStream();
            reply(in, 220);
            command(out, in, SmtpCommands.EHLO + " " + heloName, 250);
            if (!secure && server.isStartTlsToBeUsed()) {
                command(out, in, "STARTTLS", 220);
                socket = startTls(socket, server);
                in = reader(socket);
                out = socket.getOutputStream();
                command(out, in, SmtpCommands.EHLO + " " + heloName, 250);
            }
            String user = server.getAuthUserName();
            Integer method = server.getAuthMethod();
            if (StringUtils.isNotEmpty(user) && (method == null || method != AuthMethod.NO_AUTH.getCode().intValue())) {
                String password = server.getAuthPassword() == null ? "" : server.getAuthPassword();
                boolean oauth = method != null && method == AuthMethod.OAUTH.getCode().intValue();
                String token = oauth ? "user=" + user + "\u0001auth=Bearer " + password + "\u0001\u0001" : "\u0000" + user + "\u0000" + password;
                command(out, in, "AUTH " + (oauth ? "XOAUTH2 " : "PLAIN ")
                        + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)), 235);
            }
            command(out, in, SmtpCommands.MAIL_FROM + ":" + from, 250);
            for (String recipient : recipients) {
                command(out, in, SmtpCommands.RCPT_TO + ":" + recipient, 250);
            }
            command(out, in, SmtpCommands.DATA, 354);
            out.write(content);
            command(out, in, ".", 250);
            command(out, in, SmtpCommands.QUIT, 221);
        } finally {
            socket.close();
        }
    }

    private static Socket startTls(Socket plain, SmtpHostPort server) throws IOException {
        SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, server.getHostName(), server.getPort(), true);
        tls.startHandshake();
        return tls;
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
    }

    private static void command(OutputStream out, BufferedReader in, String line, int expected) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        reply(in, expected);
    }

    private static void reply(BufferedReader in, int expected) throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                throw new IOException("SMTP server closed the connection");
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (!line.startsWith(Integer.toString(expected))) {
            throw new IOException("SMTP server answered: " + line);
        }
    }
}

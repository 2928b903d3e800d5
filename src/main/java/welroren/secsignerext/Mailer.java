package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends plain-text (or HTML) mails through an SMTP server.
 */
public class Mailer {

	/** The content type of the mails' text. */
	@NotNull
	private final String contentType;

	/** A mailer of plain-text mails. */
	public Mailer() {
		this("text/plain");
	}

	/** A mailer whose mails' text has the content type, e.g. "text/html". */
	public Mailer(@NotNull String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Sends the text as a UTF-8 mail.
	 *
	 * @param mailServer SMTP server as "host[:port]", port 25 by default
	 * @param attachment bytes attached to the mail, or null
	 * @param attachmentName file name of the attachment
	 * @param status whether the mail reports a status rather than an error (for the log only)
	 */
	public void send(@NotNull String text, @NotNull String subject, @NotNull String recipient, @Nullable String cc,
			@NotNull String sender, @Nullable byte[] attachment, @Nullable String attachmentName, @NotNull String mailServer,
			@Nullable String sessionId, @Nullable String userName, @Nullable String language, boolean status) throws IOException {
		int colon = mailServer.lastIndexOf(':');
		String host = colon < 0 ? mailServer : mailServer.substring(0, colon);
		int port = colon < 0 ? 25 : Integer.parseInt(mailServer.substring(colon + 1));
		Logger.info((status ? "Status" : "Alert") + " mail '" + subject + "' to " + recipient + " via " + mailServer
				+ " (session " + sessionId + ", user " + userName + ", language " + language + ")");
		try (Socket socket = new Socket(host, port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = socket.getOutputStream();
			reply(in, 220);
			command(out, in, "HELO " + UrlHelper.getHostName(), 250);
			command(out, in, "MAIL FROM:<" + sender + ">", 250);
			command(out, in, "RCPT TO:<" + recipient + ">", 250);
			if (cc != null) {
				command(out, in, "RCPT TO:<" + cc + ">", 250);
			}
			command(out, in, "DATA", 354);
			String boundary = "----=_Part_" + Long.toHexString(System.nanoTime());
			StringBuilder mail = new StringBuilder("From: " + sender + "\r\nTo: " + recipient + "\r\n");
			if (cc != null) {
				mail.append("Cc: ").append(cc).append("\r\n");
			}
			mail.append("Subject: =?UTF-8?B?").append(Base64.getEncoder().encodeToString(subject.getBytes(StandardCharsets.UTF_8)))
					.append("?=\r\nMIME-Version: 1.0\r\n");
			String body = "Content-Type: " + contentType + "; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
					+ Base64.getMimeEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\r\n";
			if (attachment == null) {
				mail.append(body);
			} else {
				mail.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n--").append(boundary)
						.append("\r\n").append(body).append("--").append(boundary)
						.append("\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n")
						.append("Content-Disposition: attachment; filename=\"").append(attachmentName).append("\"\r\n\r\n")
						.append(Base64.getMimeEncoder().encodeToString(attachment)).append("\r\n--").append(boundary).append("--\r\n");
			}
			command(out, in, mail + ".", 250);
			command(out, in, "QUIT", 221);
		}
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

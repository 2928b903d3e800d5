package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed HTTP request: request line, headers, query and form parameters, cookies and body.
 * Request types: 1 GET, 2 HEAD, 3 POST, 4 PUT, 5 DELETE, 6 OPTIONS.
 */
public class HttpRequest3 {

	private static final String[] METHODS = {"GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS"};

	private final int requestType;
	@NotNull
	private final String requestUrl;
	@NotNull
	private final List<String> headerLines = new ArrayList<>();
	@NotNull
	private final Map<String, String> parameters = new LinkedHashMap<>();
	@Nullable
	private byte[] body;
	/** The files of a multipart/form-data body by field name. */
	@NotNull
	private final Map<String, UploadedFile> files = new LinkedHashMap<>();

	/**
	 * Reads the request line and the headers from the stream; the body is left for
	 * {@link #readBody(InputStream)}.
	 */
	public HttpRequest3(@NotNull InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isBlank()) {
			throw new IOException("No HTTP request line.");
		}
		String[] parts = line.split(" ");
		if (parts.length < 2) {
			throw new IOException("Invalid HTTP request line: " + line);
		}
		int type = 0;
		for (int i = 0; i < METHODS.length; i++) {
			if (METHODS[i].equalsIgnoreCase(parts[0])) type = i + 1;
		}
		requestType = type;
		requestUrl = parts[1];
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			headerLines.add(line);
		}
		int q = requestUrl.indexOf('?');
		if (q >= 0) parseParameters(requestUrl.substring(q + 1));
	}

	@Nullable
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.write(c);
		}
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	private void parseParameters(@NotNull String query) {
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), getCharset());
			parameters.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), getCharset()));
		}
	}

	/** Reads the body (see {@link #readBody(InputStream, OutputStream, boolean)}); form-encoded bodies also become parameters. */
	public byte[] readBody(@NotNull InputStream in) throws IOException {
		if (body == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			readBody(in, out, false);
			body = out.toByteArray();
			String type = getContentType();
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
				parseParameters(new String(body, getCharset()));
			} else if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && getHeader("Content-Type").contains("boundary=")) {
				String header = getHeader("Content-Type");
				parseMultipart(header.substring(header.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim());
			}
		}
		return body;
	}

	/** Splits a multipart body at the boundary: file parts become files (those without a file name none), the others parameters. */
	private void parseMultipart(@NotNull String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("\r?\n?--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) continue;
			String head = part.substring(0, end);
			byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
			String name = headerParam(head, "name");
			String fileName = headerParam(head, "filename");
			// a file input left empty is sent as a part without a file name: no file
			if (name == null || "".equals(fileName)) continue;
			if (fileName != null) {
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
				files.put(name, new UploadedFile(content, m.find() ? m.group(1).trim() : null, fileName));
			} else {
				parameters.putIfAbsent(name, new String(content, getCharset()));
			}
		}
	}

	@Nullable
	private static String headerParam(@NotNull String head, @NotNull String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** The uploaded file of the field of a multipart/form-data body, or null. */
	@Nullable
	public UploadedFile getUploadedFile(@NotNull String fieldName) {
		return files.get(fieldName);
	}

	/** The uploaded files of a multipart/form-data body, in body order; empty without any. */
	@NotNull
	public List<UploadedFile> getUploadedFiles() {
		return new ArrayList<>(files.values());
	}

	/** Copies the body of {@link #getContentLength()} bytes, or of its chunks if it comes in chunks, to {@code out}. */
	public void readBody(@NotNull InputStream in, @NotNull OutputStream out, boolean asString) throws IOException {
		if (isChunked()) {
			String size;
			while ((size = readLine(in)) != null) {
				int n;
				try {
					n = Integer.parseInt(size.split(";")[0].trim(), 16);
				} catch (NumberFormatException e) {
					throw new IOException("Invalid chunk size: " + size);
				}
				if (n == 0) {
					while ((size = readLine(in)) != null && !size.isEmpty()) {
						// trailer lines
					}
					return;
				}
				out.write(in.readNBytes(n));
				readLine(in);
			}
			throw new IOException("HTTP body ended early.");
		}
		int length;
		try {
			length = getContentLength();
		} catch (NumberFormatException e) {
			throw new IOException("Invalid Content-Length: " + getHeader("Content-Length"));
		}
		byte[] buffer = new byte[8192];
		while (length > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, length));
			if (n < 0) throw new IOException("HTTP body ended early.");
			out.write(buffer, 0, n);
			length -= n;
		}
	}

	public int getRequestType() {
		return requestType;
	}

	@NotNull
	public String getMethodName() {
		return requestType > 0 ? METHODS[requestType - 1] : "UNKNOWN";
	}

	/** The request target as sent, path and query. */
	@NotNull
	public String getRequestUrl() {
		return requestUrl;
	}

	@NotNull
	public String getPath() {
		int q = requestUrl.indexOf('?');
		return URLDecoder.decode(q < 0 ? requestUrl : requestUrl.substring(0, q), StandardCharsets.UTF_8);
	}

	@Nullable
	public String getQueryString() {
		int q = requestUrl.indexOf('?');
		return q < 0 ? null : requestUrl.substring(q + 1);
	}

	@NotNull
	public List<String> getHeaderLines() {
		return headerLines;
	}

	/** All values of the header, in order; null if there is none. */
	@Nullable
	public String[] getHeaderValues(@NotNull String name) {
		List<String> values = new ArrayList<>();
		for (String line : headerLines) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				values.add(line.substring(colon + 1).trim());
			}
		}
		return values.isEmpty() ? null : values.toArray(new String[0]);
	}

	@Nullable
	public String getHeader(@NotNull String name) {
		String[] values = getHeaderValues(name);
		return values == null ? null : values[0];
	}

	/** Whether the body comes in chunks (Transfer-Encoding: chunked). */
	public boolean isChunked() {
		String value = getHeader("Transfer-Encoding");
		return value != null && value.toLowerCase(Locale.ROOT).contains("chunked");
	}

	/** The sender's organisation named in the Organisation header, or null. */
	@Nullable
	public String getOrganisation() {
		return getHeader("Organisation");
	}

	public int getContentLength() {
		String value = getHeader("Content-Length");
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/** The media type of the body without parameters. */
	@Nullable
	public String getContentType() {
		String value = getHeader("Content-Type");
		return value == null ? null : value.split(";")[0].trim();
	}

	/** The charset named in Content-Type, UTF-8 if none. */
	@NotNull
	public Charset getCharset() {
		String value = getHeader("Content-Type");
		if (value != null) {
			for (String part : value.split(";")) {
				part = part.trim();
				if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
					try {
						return Charset.forName(part.substring(8).replace("\"", ""));
					} catch (IllegalArgumentException e) {
						Logger.warn("Unknown request charset " + part);
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	@Nullable
	public String getHost() {
		return getHeader("Host");
	}

	@Nullable
	public String getUserAgent() {
		return getHeader("User-Agent");
	}

	@Nullable
	public String getReferrer() {
		return getHeader("Referer");
	}

	/** The addresses of the X-Forwarded-For header, or null without one. */
	@Nullable
	public String[] getXForwardedFor() {
		String value = getHeader("X-Forwarded-For");
		return value == null ? null : value.split("\\s*,\\s*");
	}

	/** Whether the client asks to keep the connection open (HTTP/1.1 default). */
	public boolean isKeepAlive() {
		return !"close".equalsIgnoreCase(getHeader("Connection"));
	}

	@Nullable
	public String getCookie(@NotNull String name) {
		String[] headers = getHeaderValues("Cookie");
		for (String header : headers == null ? new String[0] : headers) {
			for (String cookie : header.split(";")) {
				int eq = cookie.indexOf('=');
				if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) return cookie.substring(eq + 1).trim();
			}
		}
		return null;
	}

	/** The query and form parameters. */
	@NotNull
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Nullable
	public String getParameter(@NotNull String name) {
		return parameters.get(name);
	}

	@Nullable
	public byte[] getBody() {
		return body;
	}

	/** The body parsed as a JSON object, read in the request's charset. */
	@NotNull
	public JsonObject getJsonBody() throws JsonParseException {
		if (body == null) {
			throw new JsonParseException("The request has no body.");
		}
		return JsonParser.parse(new String(body, getCharset()));
	}

	/** The response to the request when the request filter refuses it: 403, connection closed. */
	@NotNull
	public byte[] getDeniedResponse() {
		return "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The user name of a Basic Authorization header, or null. */
	@Nullable
	public String getBasicAuthUser() {
		String[] auth = getBasicAuth();
		return auth == null ? null : auth[0];
	}

	/** The password of a Basic Authorization header, or null. */
	@Nullable
	public String getBasicAuthPassword() {
		String[] auth = getBasicAuth();
		return auth == null ? null : auth[1];
	}

	@Nullable
	private String[] getBasicAuth() {
		String value = getHeader("Authorization");
		if (value == null || !value.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
	}
}

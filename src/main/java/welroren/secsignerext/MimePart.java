package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One part of a MIME message (RFC 2045/2046): its headers and its body, decoded from the
 * transfer encoding. Multipart parts are {@link MultipartBase} nodes whose children are the
 * sub-parts.
 */
public class MimePart extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;
	private static final Pattern paramPattern = Pattern.compile(";\\s*([^=;\\s]+)\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)");

	/** header lines, unfolded, as "Name: value" */
	private final List<String> headers = new ArrayList<>();
	private String mainType = "text";
	private String subtype = "plain";
	private String contentTypeHeader = "";
	private byte[] bytes = new byte[0];
	private byte[] bodyBytes = new byte[0];
	private byte[] encoded = new byte[0];
	/** Whether the part was read by {@link #parse}, not built. */
	private boolean parsed;

	/** Content types of {@link #MimePart(MimePart, int, byte[], int, String)} by code: 10 a detached PKCS #7 signature. */
	private static final Map<Integer, String> CONTENT_TYPES = Map.of(10, "application/pkcs7-signature");
	/** Transfer encodings by code: 2 base64, 9 7bit. */
	private static final Map<Integer, String> ENCODINGS = Map.of(2, "base64", 9, "7bit");

	/** Parameters appended to the Content-Type header of a written multipart, e.g. "; protocol=\"...\"". */
	protected String contentTypeParams = "";

	public MimePart(@Nullable MimePart parent) {
		if (parent != null) {
			parent.add(this);
		}
	}

	/**
	 * A part of the content type with the code, holding the data in the transfer encoding with the
	 * code, named by the file name if one is given.
	 */
	public MimePart(@Nullable MimePart parent, int type, @NotNull byte[] data, int encoding, @Nullable String fileName) {
		this(parent);
		String contentType = CONTENT_TYPES.get(type);
		if (contentType == null) {
			throw new IllegalArgumentException("Unknown MIME content type code " + type);
		}
		setContentTypeHeader(fileName == null ? contentType : contentType + "; name=\"" + fileName + '"');
		setEncoding(encoding);
		setBytes(data);
		if (fileName != null) {
			setFileName(fileName);
		}
	}

	/**
	 * Parses a MIME message or body part.
	 *
	 * @param parent the multipart the part belongs to, or null for a whole message
	 * @param data the raw part: headers, an empty line, the body
	 */
	@NotNull
	public static MimePart parse(@Nullable MimePart parent, byte[] data) throws IOException {
		int split = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int bodyStart = split + 4;
		int lf = indexOf(data, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (lf >= 0 && (split < 0 || lf < split)) {
			split = lf;
			bodyStart = lf + 2;
		}
		if (split < 0) {
			split = data.length;
			bodyStart = data.length;
		}
		List<String> lines = new ArrayList<>();
		for (String line : new String(data, 0, split, StandardCharsets.UTF_8).split("\r?\n")) {
			if (!lines.isEmpty() && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				lines.set(lines.size() - 1, lines.get(lines.size() - 1) + ' ' + line.trim());
			} else if (line.indexOf(':') > 0) {
				lines.add(line);
			}
		}
		String contentType = headerOf(lines, "Content-Type:");
		boolean multipart = contentType != null && contentType.trim().toLowerCase(Locale.ROOT).startsWith("multipart/");
		MimePart part = multipart ? new MultipartBase(parent, null) : new MimePart(parent);
		part.headers.addAll(lines);
		if (contentType != null) {
			part.setContentType(contentType);
		}
		part.encoded = data;
		part.parsed = true;
		part.bodyBytes = Arrays.copyOfRange(data, Math.min(bodyStart, data.length), data.length);
		if (multipart) {
			String boundary = part.getParameter("boundary");
			if (boundary == null) {
				throw new IOException("Multipart without boundary parameter");
			}
			for (byte[] child : splitParts(part.bodyBytes, boundary)) {
				parse(part, child);
			}
		} else {
			part.bytes = decode(part.bodyBytes, part.getHeader("Content-Transfer-Encoding:"));
		}
		return part;
	}

	private static List<byte[]> splitParts(byte[] body, String boundary) {
		List<byte[]> parts = new ArrayList<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = -1;
		for (int pos = 0; pos < body.length;) {
			int eol = indexOf(body, new byte[] { '\n' }, pos);
			int end = eol < 0 ? body.length : eol + 1;
			if (startsWith(body, pos, delimiter)) {
				if (start >= 0) {
					// the line break before the delimiter belongs to the delimiter
					int partEnd = pos > start && body[pos - 1] == '\n' ? pos - 1 : pos;
					if (partEnd > start && body[partEnd - 1] == '\r') {
						partEnd--;
					}
					parts.add(Arrays.copyOfRange(body, start, Math.max(start, partEnd)));
				}
				if (startsWith(body, pos + delimiter.length, new byte[] { '-', '-' })) {
					break;
				}
				start = end;
			}
			pos = end;
		}
		return parts;
	}

	private static byte[] decode(byte[] body, @Nullable String transferEncoding) {
		String enc = transferEncoding == null ? "" : transferEncoding.trim().toLowerCase(Locale.ROOT);
		if (enc.equals("base64")) {
			return Base64.getMimeDecoder().decode(new String(body, StandardCharsets.ISO_8859_1).replaceAll("[^A-Za-z0-9+/=]", ""));
		}
		if (!enc.equals("quoted-printable")) {
			return body;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < body.length; i++) {
			if (body[i] != '=') {
				out.write(body[i]);
			} else if (i + 1 < body.length && (body[i + 1] == '\r' || body[i + 1] == '\n')) {
				// soft line break
				i += body[i + 1] == '\r' && i + 2 < body.length && body[i + 2] == '\n' ? 2 : 1;
			} else if (i + 2 < body.length) {
				try {
					out.write(Integer.parseInt(new String(body, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
					i += 2;
				} catch (NumberFormatException e) {
					out.write(body[i]);
				}
			} else {
				out.write(body[i]);
			}
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			if (startsWith(data, i, pattern)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean startsWith(byte[] data, int pos, byte[] prefix) {
		if (pos + prefix.length > data.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[pos + i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	@Nullable
	private static String headerOf(List<String> lines, String nameWithColon) {
		for (String line : lines) {
			if (line.regionMatches(true, 0, nameWithColon, 0, nameWithColon.length())) {
				return line.substring(nameWithColon.length()).trim();
			}
		}
		return null;
	}

	/**
	 * @param nameWithColon the header name followed by a colon, e.g. "Subject:"
	 * @return the unfolded value of the first such header, or null
	 */
	@Nullable
	public String getHeader(@NotNull String nameWithColon) {
		return headerOf(headers, nameWithColon);
	}

	@Nullable
	public String getSubject() {
		return getHeader("Subject:");
	}

	/** @return the date of the Date header, or null if there is none or it is not an RFC 5322 date */
	@Nullable
	public Date getDate() {
		String date = getHeader("Date:");
		try {
			return date == null ? null : Date.from(ZonedDateTime.parse(date.replaceAll("\\s*\\(.*\\)$", ""), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * @return the decoded subject with each match of a pattern replaced by its replacement, or null
	 *         without a subject
	 */
	@Nullable
	public String getSubjectWithReplacements(@NotNull Map<Pattern, String> replacements) {
		String subject = MimeDecoder.decode(getSubject());
		if (subject != null) {
			for (Map.Entry<Pattern, String> e : replacements.entrySet()) {
				subject = e.getKey().matcher(subject).replaceAll(e.getValue());
			}
		}
		return subject;
	}

	/** Replaces each address of the To header that is a key of the map (ignoring case) by its value. */
	public void applyToDiversions(@NotNull Map<String, String> diversions) {
		String to = getHeader("To:");
		if (to == null || diversions.isEmpty()) {
			return;
		}
		for (Map.Entry<String, String> e : diversions.entrySet()) {
			to = Pattern.compile(Pattern.quote(e.getKey()), Pattern.CASE_INSENSITIVE).matcher(to).replaceAll(Matcher.quoteReplacement(e.getValue()));
		}
		setHeader("To:", to);
	}

	/** Adds the address to the Cc header. */
	public void addRecipient(@NotNull String address) {
		String cc = getHeader("Cc:");
		setHeader("Cc:", cc == null ? address : cc + ", " + address);
	}

	/** Sets the header (replacing the first one of the name) and encodes the part again with it. */
	private void setHeader(@NotNull String nameWithColon, @NotNull String value) {
		String line = nameWithColon + ' ' + value;
		int i = 0;
		while (i < headers.size() && !headers.get(i).regionMatches(true, 0, nameWithColon, 0, nameWithColon.length())) {
			i++;
		}
		if (i < headers.size()) {
			headers.set(i, line);
		} else {
			headers.add(line);
		}
		reencode();
	}

	/** Writes the part again from its headers and its transfer-encoded body. */
	private void reencode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes((String.join("\r\n", headers) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.writeBytes(bodyBytes);
		encoded = out.toByteArray();
	}

	/** Sets the Content-Type header, e.g. "application/octet-stream". */
	public void setContentTypeHeader(@NotNull String value) {
		setContentType(value);
		setHeader("Content-Type:", value);
	}

	/** Sets the disposition ("inline", "attachment"), keeping the file name. */
	public void setDisposition(@NotNull String disposition) {
		String name = getParameter("filename");
		setHeader("Content-Disposition:", name == null ? disposition : disposition + "; filename=\"" + name + '"');
	}

	/** Sets the file name of the disposition; without a disposition the part becomes an attachment. */
	public void setFileName(@NotNull String fileName) {
		String disposition = getDisposition();
		setHeader("Content-Disposition:", (disposition == null ? "attachment" : disposition) + "; filename=\"" + fileName + '"');
	}

	/** Sets the transfer encoding of the body: "base64", or "7bit", "8bit", "binary" for none. */
	public void setTransferEncoding(@NotNull String encoding) {
		setHeader("Content-Transfer-Encoding:", encoding);
		setBytes(bytes);
	}

	/** Sets the transfer encoding by its code (2 base64, 9 7bit). */
	public void setEncoding(int encoding) {
		String name = ENCODINGS.get(encoding);
		if (name == null) {
			throw new IllegalArgumentException("Unknown MIME transfer encoding code " + encoding);
		}
		setTransferEncoding(name);
	}

	/** Sets the body; it is written in the part's transfer encoding. */
	public void setBytes(@NotNull byte[] bytes) {
		this.bytes = bytes;
		String encoding = getHeader("Content-Transfer-Encoding:");
		bodyBytes = encoding != null && encoding.trim().equalsIgnoreCase("base64")
				? Base64.getMimeEncoder(76, new byte[] { '\r', '\n' }).encode(bytes) : bytes;
		reencode();
	}

	/** sets the type from a Content-Type header value, e.g. "text/plain; charset=utf-8" */
	protected void setContentType(@NotNull String value) {
		contentTypeHeader = value;
		String type = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
		int slash = type.indexOf('/');
		mainType = slash < 0 ? type : type.substring(0, slash);
		subtype = slash < 0 ? "" : type.substring(slash + 1);
	}

	/** @return main type and subtype, lower case and without parameters, e.g. "text/plain" */
	@NotNull
	public String getContentType() {
		return mainType + '/' + subtype;
	}

	@NotNull
	public String getSubtype() {
		return subtype;
	}

	/** @return a parameter of the Content-Disposition or Content-Type header, or null */
	@Nullable
	public String getParameter(@NotNull String name) {
		for (String header : new String[] { getHeader("Content-Disposition:"), contentTypeHeader }) {
			Matcher m = paramPattern.matcher(header == null ? "" : header);
			while (m.find()) {
				if (m.group(1).equalsIgnoreCase(name)) {
					return m.group(3) != null ? m.group(3) : m.group(2);
				}
			}
		}
		return null;
	}

	/** @return the disposition ("inline", "attachment") or null */
	@Nullable
	public String getDisposition() {
		String disposition = getHeader("Content-Disposition:");
		return disposition == null ? null : disposition.split(";", 2)[0].trim();
	}

	/** @return the decoded file name of the disposition's filename or the type's name parameter */
	@Nullable
	public String getFileName() {
		String name = getParameter("filename");
		return MimeDecoder.decode(name != null ? name : getParameter("name"));
	}

	/** @return the body, decoded from its transfer encoding; empty for a multipart */
	public byte[] getBytes() {
		return bytes;
	}

	/** @return the header lines of the part, unfolded, as "Name: value" */
	@NotNull
	public List<String> getHeaderLines() {
		return java.util.Collections.unmodifiableList(headers);
	}

	/**
	 * @return the part as it is to be sent: a built multipart with its headers and its sub-parts
	 *         between boundaries, any other part as {@link #getEncoded()}
	 */
	public byte[] toBytes() {
		if (!(this instanceof MultipartBase) || parsed) {
			return encoded;
		}
		String boundary = "----=_Part_" + Long.toHexString(System.nanoTime()) + '_' + Integer.toHexString(System.identityHashCode(this));
		StringBuilder head = new StringBuilder("Content-Type: " + getContentType() + "; boundary=\"" + boundary + '"' + contentTypeParams + "\r\n");
		for (String line : headers) {
			if (!line.regionMatches(true, 0, "Content-Type:", 0, 13)) {
				head.append(line).append("\r\n");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < getChildCount(); i++) {
			out.writeBytes(("--" + boundary + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.writeBytes(((MimePart) getChildAt(i)).toBytes());
			out.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	/** @return the part as it was parsed: headers, empty line and body */
	public byte[] getEncoded() {
		return encoded;
	}

	/** @return the body as it stands in the message, still transfer-encoded */
	public byte[] getBodyBytes() {
		return bodyBytes;
	}

	/** @return the body as text in the part's charset, or in defaultCharset if it names none */
	@NotNull
	public String getStringContent(@NotNull String defaultCharset) {
		String charset = getParameter("charset");
		try {
			return new String(bytes, Charset.forName(charset != null ? charset : defaultCharset));
		} catch (IllegalArgumentException e) {
			return new String(bytes, Charset.forName(defaultCharset));
		}
	}
}

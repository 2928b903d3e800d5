/*
 * Parses a MIME part tree once, at construction, into a decoded subject, a list of attachments and
 * a single body text, and keeps the root part for header lookups. All three are computed eagerly
 * by walking the tree recursively. collectAttachments gathers the file parts, while extractBody
 * picks one text part through findPreferredTextPart and findPart, both of which skip anything
 * isAttachment classifies as an attachment.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParsedMail {
    private final MimePart mimeBodyPart;
    private final String subject;
    @NotNull
    private final List<ParsedAttachment> attachments;
    private final byte[] body;

    public ParsedMail(@NotNull final MimePart mimeBodyPart) {
        this.mimeBodyPart = Objects.requireNonNull(mimeBodyPart, "ParsedMail.ParsedMail: mimeBodyPart must not be null");
        this.attachments = new ArrayList<>();
        this.subject = MimeDecoder.decode(mimeBodyPart.getSubject());
        collectAttachments(mimeBodyPart);
        this.body = extractBody(mimeBodyPart);
    }

    /**
     * Accepts the header name with or without its trailing colon, so "From" and "From:" both look
     * up "From:".
     */
    public String getHeaderValue(@NotNull String headerName) {
        Objects.requireNonNull(headerName, "ParsedMail.getHeaderValue: headerName must not be null");
        if (headerName.endsWith(":")) {
            return this.mimeBodyPart.getHeader(headerName);
        }
        return this.mimeBodyPart.getHeader(headerName + ':');
    }

    public String getSubject() {
        return this.subject;
    }

    @NotNull
    public List<ParsedAttachment> getAttachments() {
        return this.attachments;
    }

    public byte[] getBody() {
        return this.body;
    }

    /**
     * Tries three sources in order. First is the text/plain part of a multipart/alternative that
     * also holds text/html. Next is the first non-attachment text/plain part in depth-first order.
     * Last is the first text/html part, converted to plain text and re-encoded as UTF-8. If the
     * HTML conversion throws, the raw HTML bytes are returned instead; with no text part at all
     * the body is null.
     */
    private final byte[] extractBody(@NotNull final MimePart bodyPart) {
        final MimePart alternativeTextPart = findPreferredTextPart(bodyPart);
        if (alternativeTextPart != null) {
            return alternativeTextPart.getBytes();
        }
        MimePart plainTextPart = findPart(bodyPart, "text/plain");
        if (plainTextPart != null) {
            return plainTextPart.getBytes();
        }
        MimePart htmlPart = findPart(bodyPart, "text/html");
        if (htmlPart == null) {
            return null;
        }
        try {
            String htmlContent = htmlPart.getStringContent("utf-8");
            String htmlToTextContent = StringUtils.htmlToText(htmlContent);
            return htmlToTextContent.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        return htmlPart.getBytes();
    }

    /**
     * Walks every descendant depth-first and adds parts that have a filename or an attachment
     * disposition and a non-empty content type. Multipart containers are never added but are still
     * descended into, as are attachments themselves.
     */
    private final void collectAttachments(@NotNull final MimePart bodyPart) {
        final Enumeration<?> enumParts = bodyPart.children();
        while (enumParts.hasMoreElements()) {
            final MimePart part = (MimePart) enumParts.nextElement();
            if (!(part instanceof MultipartBase) && isAttachment(part) && StringUtils.isNotEmpty(part.getContentType())) {
                this.attachments.add(new ParsedAttachment(part.getFileName(), part.getContentType(), part.getBytes()));
            }
            collectAttachments(part);
        }
    }

    @Nullable
    private final MimePart findPreferredTextPart(@NotNull final MimePart bodyPart) {
        if (isAlternative(bodyPart)) {
            MimePart alternativePlainTextPart = findPart(bodyPart, "text/plain");
            MimePart alternativeHtmlPart = findPart(bodyPart, "text/html");
            if (alternativePlainTextPart != null && alternativeHtmlPart != null) {
                return alternativePlainTextPart;
            }
        }
        final Enumeration<?> enumParts = bodyPart.children();
        while (enumParts.hasMoreElements()) {
            final MimePart part = (MimePart) enumParts.nextElement();
            MimePart preferredTextPart = findPreferredTextPart(part);
            if (preferredTextPart != null) {
                return preferredTextPart;
            }
        }
        return null;
    }

    @Nullable
    private final MimePart findPart(@NotNull final MimePart part,@NotNull String contentType) {
        if (contentType.equalsIgnoreCase(part.getContentType()) && !isAttachment(part)) {
            return part;
        }
        final Enumeration<?> enumParts = part.children();
        while (enumParts.hasMoreElements()) {
            final MimePart child = (MimePart) enumParts.nextElement();
            MimePart foundPart = findPart(child, contentType);
            if (foundPart != null) {
                return foundPart;
            }
        }
        return null;
    }

    private final boolean isAlternative(@NotNull MimePart part) {
        return part instanceof MultipartBase && "alternative".equalsIgnoreCase(part.getSubtype());
    }

    /**
     * A non-empty filename alone is enough to count as an attachment, even when the disposition is
     * inline.
     */
    private final boolean isAttachment(@NotNull MimePart part) {
        return StringUtils.isNotEmpty(part.getFileName()) || "attachment".equalsIgnoreCase(part.getDisposition());
    }
}

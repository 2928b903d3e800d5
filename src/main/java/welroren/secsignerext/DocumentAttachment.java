/*
 * Holds one named, typed document whose content comes either from a byte array or from a callback
 * that streams it to an OutputStream. Each public constructor fills one of the two sources and
 * leaves the other null, so callers read the content either through writeTo or through getBytes.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

public class DocumentAttachment {
    private final ContentWriter<OutputStream> writer;
    private final byte[] bytes;
    private final String name;
    private final DocumentKind type;
    private final Long ownerId;

    /**
     * Shared by every public constructor; writer and bytes are never both set by them.
     */
    private DocumentAttachment(ContentWriter<OutputStream> writer, byte[] bytes, String name, DocumentKind type, Long ownerId) {
        this.writer = writer;
        this.bytes = bytes;
        this.name = name;
        this.type = type;
        this.ownerId = ownerId;
    }

    public DocumentAttachment(ContentWriter<OutputStream> writer, String name, DocumentKind type, Long ownerId) {
        this(writer, null, name, type, ownerId);
    }

    public DocumentAttachment(byte[] bytes, String name, DocumentKind type, Long ownerId) {
        this(null, bytes, name, type, ownerId);
    }

    /**
     * Same as the byte-array constructor with an owner id, but ownerId stays null.
     */
    public DocumentAttachment(byte[] bytes, String name, DocumentKind type) {
        this(null, bytes, name, type, null);
    }

    /**
     * Only the streaming callback is used here: for an attachment built from bytes, nothing is
     * written, and the content is reached through getBytes.
     */
    public void writeTo(OutputStream outputStream) throws IOException {
        if (writer != null) {
            writer.write(outputStream);
        }
    }

    /**
     * Null when the attachment was built with a ContentWriter.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public String getName() {
        return name;
    }

    public DocumentKind getType() {
        return type;
    }

    @Override
    public String toString() {
        return getName() + " (" + getType() + ")";
    }

    /**
     * Callback that streams content to the target it is given; writeTo passes it the caller's
     * OutputStream.
     */
    @FunctionalInterface
    public interface ContentWriter<T> {
        void write(T out) throws IOException;
    }
}

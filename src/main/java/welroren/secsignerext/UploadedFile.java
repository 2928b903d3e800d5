package welroren.secsignerext;

import java.util.Arrays;

/**
 * Instances of this Class represent the contents of uploaded files of a form.
 * The class can hold the file data for the uploaded file in the form of a byte array.
 */
public class UploadedFile implements Comparable<UploadedFile>{

    /**
     * The content of the file (may be <code>null</code>).
     */
    private byte[] content;

    /**
     * The name of the field that this uploaded file corresponds to.
     */
    private String fieldName;
    /**
     * The content-type of this file, for example <code>application/pdf</code>.
     */
    private String contentType;

    /**
     * The file name of this file.
     */
    private String fileName;

    private Long ownerId;

    /**
     * Only this class and its subclasses can set this flag.
     */
    private boolean stored;

    private Long size;

    private String label;

    private boolean required;

    /**
     * The character set of the content, as named by a response's Content-Type (may be <code>null</code>).
     */
    private String charset;

    public UploadedFile(
            byte[] content,
            Long ownerId,
            String contentType,
            String fileName,
            String fieldName

    )
    {
        super();
        this.content = content;
        this.ownerId = ownerId;
        this.contentType = contentType;
        this.fileName = fileName;
        this.fieldName = fieldName;
    }

    public UploadedFile(
            byte[] content,
            String contentType,
            String fileName
    )
    {
        // Owner ID and field name are left null.
        this(content,null,contentType,fileName,null);
    }

    public UploadedFile(
            byte[] content,
            String fileName
    )
    {
        // Content type, owner ID and field name are all left null.
        this(content,null,null,fileName,null);
    }
    /**
     * Sets the content of this uploaded file.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    public long getLength() {
        // Null content counts as length 0, so hasContent is false for both null and empty content.
        return null != this.content ? this.content.length : 0;
    }

    public boolean hasContent() {
        return 0 < getLength();
    }
    /**
     * Retrieves the content-type of this file.
     *
     * @return the content-type or <code>null</code>.
     */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    /**
     * Retrieves the file name of this file.
     * @return the file name or <code>null</code>.
     */
    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    protected void setStored(boolean stored) {
        this.stored = stored;
    }

    public boolean isStored() {
        return stored;
    }

    public void reset() {
    }

    @Override
    public int compareTo(UploadedFile reference) {
        // A null reference returns 1; a reference without a name returns 1 unless this name is also missing.
        if (null
                == reference) {
            return 1;
        }
        final String referenceName = reference.fileName;

        if (null == referenceName) {
            return null == this.fileName ? 0 : 1;
        }
        if (null == this.fileName) {
            return -1;
        }
        // Plain String order, which is case-sensitive, e.g. "B.pdf" sorts before "a.pdf".
        return this.fileName.compareTo(referenceName);
    }
    public Long getSize() {
        return this.size;
    }

    public String getLabel() {
        return this.label;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public String toString() {
        // Falls back to Object.toString when there is no file name.
        return null != fileName ? fileName : (super.toString());
    }

    /**
     * Retrieves the first bytes of this file's content.
     * @param length Number of bytes to be read. Must be non-negative.
     * @return Header bytes
     * @throws WorkflowException
     */
    public byte[] readHeader(int length) throws WorkflowException {
        // If length exceeds the content, the result is zero-padded. Null content throws
        // NullPointerException, and a negative length throws IllegalArgumentException.
        return Arrays.copyOfRange(content, 0, length);
    }
    public boolean hasValidHeader() throws WorkflowException {
        // Checks the first four bytes. Content shorter than that is padded with zeros first.
        return StringUtils.isKnownHeader(readHeader(4));
    }

    public boolean isRequired() {
        return this.required;
    }
}

package welroren.secsignerext;

/**
 * Certificate extension holding a plain text.
 */
public class TextContent extends CertificateExtension {

    private String text;

    /**
     * Creates a text content object.
     * @param text The text
     */
    public TextContent(String text) {
        // Builds the value as an IA5 string under the text content OID, and the extension is
        // always non-critical.
        this.text = text;
        this.oid = ObjectIdentifier.of(ObjectIdentifier.TEXT_CONTENT);
        this.critical = false;
        value = new Asn1Ia5Text(text);
    }

    /**
     * Creates the text content from an ASN value.
     *
     * @param oid The OID for this extension
     * @param critical Whether the content is critical
     * @param value The ASN value containing the text
     */
    public TextContent(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // Here text is the ASN value's toString, so its form depends on that object.
        this.text = value.toString();
    }

    /**
     * Get the plain text.
     * @return The plain text.
     */
    public String getText() {
        return text;
    }

    @Override
    public String toDisplayString(String indent, boolean additionalIndent) {
        final StringBuilder sb = new StringBuilder();
        // The indent is added only when additionalIndent is set.
        if (additionalIndent)
            sb.append(indent);
        sb.append(text);
        return sb.toString();
    }
}

package welroren.secsignerext;

/**
 * A generic certificate extension whose value is displayed as text.
 */
public class TextExtension extends CertificateExtension {

    /**
     * The text string of the extension value.
     */
    private String text;
    
    /**
     * Construct the extension.
     * 
     * @param oid is the OID of the extension
     * @param critical flags criticality
     * @param value is the extension value (data specific)
     */
    public TextExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        
        // The text is captured once, at construction. A null value throws NullPointerException.
        this.text = value.toString();
    }

    /**
     * Construct a non-critical text extension holding the text.
     *
     * @param text the text of the extension
     */
    public TextExtension(String text) {
        this(ObjectIdentifier.of(ObjectIdentifier.TEXT_EXTENSION), false, new Asn1Utf8String(text));
    }
    
    @Override
    public String toDisplayString(String indent, boolean doIndentFirst)
    {
        StringBuilder buffer = new StringBuilder();
        if (doIndentFirst) { buffer.append(indent); }
        
        // The indent applies only before the first line of multi-line text.
        buffer.append(text);
        
        return buffer.toString();
    }
    
}

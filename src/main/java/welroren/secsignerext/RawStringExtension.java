/*
 * Captures the extension value's toString once at construction and prints that text, with only an
 * optional leading indent.
 */
package welroren.secsignerext;

public class RawStringExtension extends CertificateExtension {

    private String value2;

    public RawStringExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The text is fixed here, so later changes to value do not affect the display. A null
        // value throws NullPointerException.
        this.value2 = value.toString();
    }

    @Override
    public String toDisplayString(String indent, boolean html) {
        StringBuilder sb = new StringBuilder();
        if (html) {
            sb.append(indent);
        }
        sb.append(this.value2);
        return sb.toString();
    }
}

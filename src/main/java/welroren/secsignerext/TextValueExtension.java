/*
 * Wraps an extension as text captured at construction, and reports a fixed identifier instead of
 * the one it was given.
 */
package welroren.secsignerext;

public class TextValueExtension extends CertificateExtension {

    private String value3;

    public TextValueExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // Text is captured once. format returns it unchanged, after indent in HTML mode.
        this.value3 = value.toString();
    }

    @Override
    public ObjectIdentifier getOid() {
        // The stored oid field is not consulted, so whatever oid the constructor received never
        // comes back from here.
        return ObjectIdentifier.of(ObjectIdentifier.TEXT_VALUE_EXTENSION);
    }

    @Override
    public String toDisplayString(String indent, boolean html) {
        StringBuilder sb = new StringBuilder();
        if (html) {
            sb.append(indent);
        }
        sb.append(this.value3);
        return sb.toString();
    }
}

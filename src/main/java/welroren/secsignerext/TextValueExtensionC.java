/*
 * Keeps an extension value as display text captured once, paired with a fixed identifier returned
 * by getOid.
 */
package welroren.secsignerext;

public class TextValueExtensionC extends CertificateExtension {

    private String value5;

    public TextValueExtensionC(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // Text is captured once. format returns it unchanged, after indent in HTML mode.
        this.value5 = value.toString();
    }

    @Override
    public ObjectIdentifier getOid() {
        // The constructor's oid argument stays in the field but is bypassed here, so this constant
        // is always reported instead.
        return ObjectIdentifier.of(ObjectIdentifier.TEXT_VALUE_EXTENSION_C);
    }

    @Override
    public String toDisplayString(String indent, boolean html) {
        StringBuilder sb = new StringBuilder();
        if (html) {
            sb.append(indent);
        }
        sb.append(this.value5);
        return sb.toString();
    }
}

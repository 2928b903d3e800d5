/*
 * Holds an extension's text from value.toString() and always reports one fixed identifier as its
 * oid.
 */
package welroren.secsignerext;

public class TextValueExtensionB extends CertificateExtension {

    private String value4;

    public TextValueExtensionB(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // Text is captured once. format returns it unchanged, after indent in HTML mode.
        this.value4 = value.toString();
    }

    @Override
    public ObjectIdentifier getOid() {
        // This overrides the oid passed to the constructor, so callers always see this constant
        // even though the field keeps the argument.
        return ObjectIdentifier.of(ObjectIdentifier.TEXT_VALUE_EXTENSION_B);
    }

    @Override
    public String toDisplayString(String indent, boolean html) {
        StringBuilder sb = new StringBuilder();
        if (html) {
            sb.append(indent);
        }
        sb.append(this.value4);
        return sb.toString();
    }
}

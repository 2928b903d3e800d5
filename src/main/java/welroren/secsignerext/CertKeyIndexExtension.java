/*
 * Decodes an extension whose value is one ASN.1 integer into a certificate index and a key index,
 * and prints the pair as a single line.
 */
package welroren.secsignerext;

public class CertKeyIndexExtension extends CertificateExtension {

    // Certificate index.
    private int certIndex;

    // Key index.
    private int keyIndex;

    public CertKeyIndexExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        int intValue = ((ASN1Integer) value).getValue().intValue();
        // The low 16 bits become certIndex and the next 16 bits become keyIndex. For example,
        // 0x00020005 gives certIndex 5 and keyIndex 2. The 0xFFFF mask keeps both results in
        // 0..65535, even when the arithmetic shift carries the sign bit down.
        this.certIndex = intValue & 0xFFFF;
        this.keyIndex = (intValue >> 16) & 0xFFFF;
    }

    @Override
    public String toDisplayString(String indent, boolean html) {
        StringBuilder sb = new StringBuilder();
        if (html) {
            sb.append(indent);
        }
        sb.append("certIndex = " + this.certIndex + ", keyIndex = " + this.keyIndex);
        return sb.toString();
    }
}

/*
 * Wraps an extension whose value is a single ASN.1 integer, kept as a BigInteger so large values
 * survive.
 */
package welroren.secsignerext;

import java.math.BigInteger;

public class SkipCertsExtension extends CertificateExtension {

    private BigInteger skipCerts;

    public SkipCertsExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // value must be an ASN1Integer; any other type throws ClassCastException here.
        this.skipCerts = ((ASN1Integer) value).getValue();
    }

    @Override
    public String toDisplayString(String indent, boolean html) {
        // indent and html are ignored, so this line never gets a prefix.
        return "SkipCerts = " + this.skipCerts;
    }
}

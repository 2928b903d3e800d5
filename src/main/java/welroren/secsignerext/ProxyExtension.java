package welroren.secsignerext;

/**
 * The certificate extension holding the proxy certificate information (RFC 3820), shown as text.
 */
public class ProxyExtension extends TextExtension {

    public ProxyExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        super(oid, critical, value);
    }
}

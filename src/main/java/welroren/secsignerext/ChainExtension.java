package welroren.secsignerext;

/**
 * The certificate extension holding a reference to the certificate chain, shown as text.
 */
public class ChainExtension extends TextExtension {

    public ChainExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        super(oid, critical, value);
    }
}

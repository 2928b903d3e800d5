package welroren.secsignerext;

/**
 * The certificate extension holding a reference to further information, shown as text.
 */
public class ReferenceExtension extends TextExtension {

    public ReferenceExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        super(oid, critical, value);
    }
}

package welroren.secsignerext;

/**
 * The certificate extension holding the name at birth of the subject (Common PKI), shown as text.
 */
public class NameExtension extends TextExtension {

    public NameExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        super(oid, critical, value);
    }
}

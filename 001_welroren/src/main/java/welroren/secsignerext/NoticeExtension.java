package welroren.secsignerext;

/**
 * The certificate extension holding a notice to the relying party, shown as text.
 */
public class NoticeExtension extends TextExtension {

    public NoticeExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        super(oid, critical, value);
    }
}

package welroren.secsignerext;

/**
 * The certificate extension holding a notice to the relying party, shown as text.
 */
public class NoticeExtension extends TextExtension {

    public NoticeExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        super(oid, critical, value);
    }

    public NoticeExtension(String text) {
        super(ObjectIdentifier.of(ObjectIdentifier.NOTICE_EXTENSION), false, new Asn1Utf8String(text));
    }
}

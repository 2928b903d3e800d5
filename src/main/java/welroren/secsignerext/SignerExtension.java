package welroren.secsignerext;

/**
 * The certificate extension holding the signer the certificate acts for, shown as text.
 */
public class SignerExtension extends TextExtension {

    public SignerExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        super(oid, critical, value);
    }
}

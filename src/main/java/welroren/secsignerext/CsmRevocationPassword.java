package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Certificate extension containing the certificate's revocation password used by
 * the D-Trust CSM.
 */
public class CsmRevocationPassword extends CertificateExtension
{

    /**
     * The CSM revocation password as stated in the certificate.
     */
    private String password;

    /**
     * Construct the certificate extension.
     * 
     * @param oid is the OID
     * @param critical flags criticality
     * @param value is the extension value
     */
    public CsmRevocationPassword(ObjectIdentifier oid, boolean critical, ASN1Object value)
        throws ParseException
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        
        try {
            // The octets are decoded as UTF-8; invalid sequences become replacement characters
            // rather than errors. A value that is not an OCTET STRING throws ClassCastException,
            // which is not turned into ParseException.
            this.password = new String(
                    ((ASN1OctetString) value).getOctets(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ParseException(
                "The D-Trust CSM revocation password could not be parsed: "
                    + e.getMessage(), 0);
        }
    }
    
    
    /**
     * Construct a new CsmRevocationPassword certificate extension.
     *
     * @param password is the revocation password
     */
    public CsmRevocationPassword(String password) {
        this.oid = ObjectIdentifier.of(ObjectIdentifier.CSM_REVOCATION_PASSWORD);
        this.critical = false;
        this.password = password;
        // Encodes as UTF-8 like the parsing constructor, so a password round-trips unchanged. A
        // null password throws NullPointerException.
        this.value =  new ASN1OctetString(password.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toDisplayString(String indent, boolean doIndentFirst)
    {
        StringBuilder buffer = new StringBuilder();
        if (doIndentFirst) { buffer.append(indent); }

        // The output ends with a newline, unlike most extensions here.
        buffer.append("" + password  + '\n');
        return buffer.toString();
    }
}

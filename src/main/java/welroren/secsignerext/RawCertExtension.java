package welroren.secsignerext;

import java.text.ParseException;

/**
 * This class represents generic X.509 certificate extension.
 * Such an extension can contain the extension value either parsed in the {@code value}
 * property or as raw data in {@code rawValue} for values that could not be parsed.
 */
public class RawCertExtension extends CertificateExtension
{
    /**
     * Creates a new raw X.509 certificate extension.
     * 
     * @param oid the ID of the extension type
     * @param isCritical a flag whether this extension is marked as "critical"
     * @param parsedValue the parsed value
     * @param rawValue the raw value octets
     */
    public RawCertExtension(ObjectIdentifier oid, boolean isCritical, ASN1Object parsedValue,
        byte[] rawValue)
    {
        // Either value may be null, but toDisplayString needs at least one of them.
        this.oid = oid;
        this.critical = isCritical;
        this.value = parsedValue;
        this.rawValue = rawValue;
    }

    /**
     * @see CertificateExtension#toDisplayString(String, boolean)
     */
    @Override
    public String toDisplayString(String indent, boolean doIndentFirst) throws ParseException
    {
        // The parsed value wins when both are set. Raw octets are shown as hex without any indent.
        if(value != null)
        {
            // Parsed value
            return value.toDisplayString(indent, doIndentFirst);
        }
        else if(rawValue != null)
        {
            // Octets of value
            return HexUtil.toHex(rawValue);
        }
        else
        {
            // With neither value set, displaying fails and names the OID.
            throw new IllegalStateException(
                "No value is set for the cert extension " + oid.getOidString());
        }
    }
}

package welroren.secsignerext;

import java.io.IOException;

/**
 * A certificate extension holding a key identifier.
 */
public class KeyIdentifierExtension extends CertificateExtension {
    /**
     * The key identifier octets.
     */
    private ASN1OctetString keyIdentifierOctets;

    /**
     * Construct the extension.
     * 
     * @param oid is the OID of the extension
     * @param critical flags criticality
     * @param value is the extension value (data specific)
     */
    public KeyIdentifierExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        
        // The value must be an OCTET STRING, otherwise a ClassCastException escapes.
        keyIdentifierOctets = (ASN1OctetString) value;
    }
    
    
    /**
     * Construct a new extension.
     * 
     * @param octets is the value (the key identifier)
     */
    public KeyIdentifierExtension(byte[] octets) {
        this.oid = ObjectIdentifier.of(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER);
        this.critical = false;

        this.keyIdentifierOctets = new ASN1OctetString(octets);
        this.value = keyIdentifierOctets;
    }
    

    /**
     * Get the octets of the key identifier.
     */
    public byte[] getKeyIdentifier() throws IOException {
        return keyIdentifierOctets.getOctets();
    }

    @Override
    public String toDisplayString(String indent, boolean doIndentFirst)
    {
        String level1Indent = indent + "    ";
        // The sixteen extra spaces match the width of "keyIdentifier = ", so continuation lines
        // line up under the value.
        String level2Indent = level1Indent + "                "; // 16 blanks
        StringBuilder buffer = new StringBuilder();

        if (doIndentFirst) {
            buffer.append(indent);
        }

        buffer.append("{\n");
        buffer.append(level1Indent + "keyIdentifier = " + keyIdentifierOctets.toDisplayString(level2Indent, false) + '\n');
        buffer.append(indent + '}');

        return buffer.toString();
    }

}

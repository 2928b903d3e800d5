/*
 * Maps the key usage bit string to nine boolean flags in either direction. One constructor decodes
 * an existing ASN.1 value. The other builds a critical extension from seven flags and encodes them
 * into a single-byte bit string. toDisplayString lists one description line per flag that is set.
 */
package welroren.secsignerext;

public class KeyUsageExtension extends CertificateExtension {

    private boolean digitalSignature;
    private boolean nonRepudiation;
    private boolean keyEncipherment;
    private boolean dataEncipherment;
    private boolean keyAgreement;
    private boolean keyCertSign;
    private boolean cRLSign;
    private boolean encipherOnly;
    private boolean decipherOnly;

    /**
     * Bits 0 to 7 come from the first byte, most significant bit first. Bit 8, decipherOnly, lies
     * in the next byte and is read through isBitSet(8). For example, a first byte of 0xA0 sets
     * digitalSignature and keyEncipherment only. A bit string with no bytes fails with
     * ArrayIndexOutOfBoundsException.
     */
    public KeyUsageExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        ASN1BitString bitStr = (ASN1BitString) value;
        byte usageBits = bitStr.getBytes()[0];
        // The byte is sign-extended to int, but masking with 0x80 leaves either 0 or 128, so the
        // comparison with zero still works.
        this.digitalSignature = (usageBits & 0x80) > 0; // 10000000
        this.nonRepudiation = (usageBits & 0x40) > 0; // 01000000
        this.keyEncipherment = (usageBits & 0x20) > 0; // 00100000
        this.dataEncipherment = (usageBits & 0x10) > 0; // 00010000
        this.keyAgreement = (usageBits & 0x08) > 0; // 00001000
        this.keyCertSign = (usageBits & 0x04) > 0; // 00000100
        this.cRLSign = (usageBits & 0x02) > 0; // 00000010
        this.encipherOnly = (usageBits & 0x01) > 0; // 00000001
        this.decipherOnly = bitStr.isBitSet(8);
    }

    /**
     * Always marked critical with the key usage OID. encipherOnly and decipherOnly cannot be
     * passed in and stay false.
     */
    public KeyUsageExtension(boolean digitalSignature, boolean nonRepudiation, boolean keyEncipherment,
            boolean dataEncipherment, boolean keyAgreement, boolean keyCertSign, boolean cRLSign) {
        this.oid = ObjectIdentifier.of(ObjectIdentifier.KEY_USAGE);
        this.critical = true;
        this.digitalSignature = digitalSignature;
        this.nonRepudiation = nonRepudiation;
        this.keyEncipherment = keyEncipherment;
        this.dataEncipherment = dataEncipherment;
        this.keyAgreement = keyAgreement;
        this.keyCertSign = keyCertSign;
        this.cRLSign = cRLSign;
        byte usageBits = 0;
        if (this.digitalSignature) {
            // The compound assignment narrows back to byte, so 0x80 is stored as -128 but keeps
            // the intended bit pattern.
            usageBits |= 0x80; // 10000000
        }
        if (this.nonRepudiation) {
            usageBits |= 0x40; // 01000000
        }
        if (this.keyEncipherment) {
            usageBits |= 0x20; // 00100000
        }
        if (this.dataEncipherment) {
            usageBits |= 0x10; // 00010000
        }
        if (this.keyAgreement) {
            usageBits |= 0x08; // 00001000
        }
        if (this.keyCertSign) {
            usageBits |= 0x04; // 00000100
        }
        if (this.cRLSign) {
            usageBits |= 0x02; // 00000010
        }
        // The encoded value only ever holds bits 0 to 6, built from the flags above.
        this.value = new ASN1BitString((byte) 1, new byte[] { usageBits });
    }

    public boolean getDigitalSignature() {
        return this.digitalSignature;
    }

    public boolean getNonRepudiation() {
        return this.nonRepudiation;
    }

    public boolean getKeyEncipherment() {
        return this.keyEncipherment;
    }

    public boolean getDataEncipherment() {
        return this.dataEncipherment;
    }

    public boolean getKeyAgreement() {
        return this.keyAgreement;
    }

    public boolean getKeyCertSign() {
        return this.keyCertSign;
    }

    public boolean getCRLSign() {
        return this.cRLSign;
    }

    public boolean getEncipherOnly() {
        return this.encipherOnly;
    }

    public boolean getDecipherOnly() {
        return this.decipherOnly;
    }

    @Override
    public String toDisplayString(String indent, boolean html) {
        StringBuilder sb = new StringBuilder();
        String indent2 = indent + "    ";
        if (html) {
            sb.append(indent);
        }
        if (digitalSignature) {
            sb.append("Generation of digital signatures");
            sb.append('\n');
            sb.append(indent2);
        }
        if (nonRepudiation) {
            sb.append("Generation of non-repudiation signatures");
            sb.append('\n');
            sb.append(indent2);
        }
        if (keyEncipherment) {
            sb.append("Encipherment of symmetric keys");
            sb.append('\n');
            sb.append(indent2);
        }
        if (dataEncipherment) {
            sb.append("Direct data encipherment");
            sb.append('\n');
            sb.append(indent2);
        }
        if (keyAgreement) {
            sb.append("Key agreement for Diffie/Hellman keys");
            sb.append('\n');
            sb.append(indent2);
        }
        if (keyCertSign) {
            sb.append("Generation of certificate signatures");
            sb.append('\n');
            sb.append(indent2);
        }
        if (cRLSign) {
            sb.append("Generation of signatures for certificate revocation lists");
            sb.append('\n');
            sb.append(indent2);
        }
        if (encipherOnly) {
            sb.append("Enciphering data while performing key agreement.");
            sb.append('\n');
            sb.append(indent2);
        }
        if (decipherOnly) {
            sb.append("Deciphering data while performing key agreement.");
            sb.append('\n');
            sb.append(indent2);
        }
        // Removes that trailing newline and indent2. With indent "" (so indent2 is four spaces)
        // and only dataEncipherment set, the text "Direct data encipherment\n    " loses its last
        // five characters. With no flags set, the length is at most indent's length and nothing is
        // cut.
        if (sb.length() > indent2.length()) {
            sb.setLength(sb.length() - indent2.length() - 1);
        }
        return sb.toString();
    }
}

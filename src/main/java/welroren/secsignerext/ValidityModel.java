package welroren.secsignerext;

import java.text.ParseException;

/**
 * A certificate extension stating the validity model (chain or shell).
 */
public class ValidityModel extends CertificateExtension
{
    /**
     * Flags a chain model, otherwise this is a shell model.
     */
    private boolean chainModel;

    /**
     * Reads the model from the first element of the SEQUENCE, which must be an OID.
     */
    public ValidityModel(ObjectIdentifier oid, boolean critical, ASN1Object value) throws ParseException
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;

        // Checked before casting, so a wrong type or a null value gives ParseException instead of
        // ClassCastException.
        if (!(value instanceof ASN1Sequence)) {
            throw new ParseException("ValidityModel must be SEQUENCE, not " + value, 0);
        }

        ObjectIdentifier type = (ObjectIdentifier) ((ASN1Sequence) value).get(0);

        // Any OID other than the chain and rejected ones counts as the shell model.
        if (type.matches(ObjectIdentifier.CHAIN_MODEL)) {
            this.chainModel = true;

        } else if (type.matches(ObjectIdentifier.REJECTED_VALIDITY_MODEL)) {
            // This OID fails parsing outright instead of falling back to shell.
            throw new ParseException("ValidityModel must be chain or shell, not " + type, 0);
        } else {
            this.chainModel = false;
        }
    }

    /**
     * Check if this is a chain model (otherwise, it's the shell model)
     */
    public boolean isChain() {
        return (chainModel);
    }

    @Override
    public String toDisplayString(String indent, boolean doIndentFirst)
    {
        StringBuilder buffer = new StringBuilder();
        if (doIndentFirst) { buffer.append(indent); }
        buffer.append(chainModel ? "chain " : "shell");
        return buffer.toString();
    }
    
}

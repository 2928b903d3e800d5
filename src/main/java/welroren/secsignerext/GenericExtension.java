package welroren.secsignerext;

/**
 * A certificate extension containing a value of a type that is not explicitly supported.
 */
public class GenericExtension extends CertificateExtension
{
    /**
     * Construct the extension.
     * 
     * @param oid is the OID under which this extension is instantiated
     * @param critical flags criticality
     * @param value is the value of the extension
     */
    public GenericExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) {

        // Stores the value unparsed and checks nothing.
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toDisplayString(String indent, boolean doIndentFirst)
    {
        StringBuilder buffer = new StringBuilder();

        if (doIndentFirst) {
            buffer.append(indent);

        }

        // Uses toString, not toDisplayString, so nested content is not indented. A null value
        // throws NullPointerException.
        buffer.append(value.toString());
        return buffer.toString();
    }

}

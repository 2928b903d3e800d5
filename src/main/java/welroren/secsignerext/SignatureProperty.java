package welroren.secsignerext;

/**
 * One attribute of a CMS signer: its OID and its value as display text.
 */
public class SignatureProperty {

    private final String oid;
    private final String value;

    public SignatureProperty(String oid, String value) {
        this.oid = oid;
        this.value = value;
    }

    public String getOid() {
        return oid;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return oid + "=" + value;
    }
}

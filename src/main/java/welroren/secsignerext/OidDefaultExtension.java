/*
 * Parses the value exactly as CRLDistPointsExt does, but getOid always reports the fixed
 * default-extension OID, whatever OID was passed in.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class OidDefaultExtension extends CRLDistPointsExt {

    public OidDefaultExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) throws ParseException {
        super(oid, critical, value);
    }

    @Override
    public ObjectIdentifier getOid() {
        return ObjectIdentifier.of(ObjectIdentifier.DEFAULT_EXTENSION);
    }
}

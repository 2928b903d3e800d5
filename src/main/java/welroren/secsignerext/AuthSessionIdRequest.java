/*
 * Carries an auth session id as a long, written as an ASN.1 integer right after the client-info
 * parameters in a sequence. Parsing and writing use that same position, so both methods must
 * change together.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public class AuthSessionIdRequest extends ClientInfoMessage {

    private long authSessionId;

    public AuthSessionIdRequest(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }

    @Override
    public int parseRequiredParams(ASN1Sequence sequence) throws ParseException {
        // The base class reads its own fields first and returns the index of the next unread
        // element, which this method then moves past.
        int index = super.parseRequiredParams(sequence);
        ASN1Object asnParameter = sequence.get(index++);
        if (!(asnParameter instanceof ASN1Integer))
            throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
        authSessionId = ((ASN1Integer)asnParameter).getValue().longValue();
        return index;
    }

    @Override
    public void writeRequiredParams(ASN1Sequence sequence) throws ParseException {
        super.writeRequiredParams(sequence);
        ASN1Integer asnSessionId = new ASN1Integer(BigInteger.valueOf(authSessionId));
        sequence.add(asnSessionId);
    }

    public long getAuthSessionId() {
        return authSessionId;
    }
}

/*
 * Carries a user identity together with server details. It has four required fields (user id, an
 * enumerated status, server info and a version string), followed by up to three tagged optionals
 * for two info messages and a ticket expiry date. parseFields and writeFields handle the required
 * fields in the same fixed order, while parseOptional and writeOptional map tags 102, 103 and 104
 * to the optional fields. The two info messages are only ever assigned while parsing, whereas the
 * expiry can also be set through its setter before encoding.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import welroren.secsignerext.ASN1Enumerated;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.Asn1Time;
import welroren.secsignerext.Asn1Utf8String;

/**
 * User and server identity message.
 *
 */
public class UserIdentity extends ExtendedMessage {

    /*
     * UserIdentity ::= SEQUENCE {
     * userID UTF8String,
     * userStatus ENUMERATED,
     * serverInfo UTF8String,
     * secPKIVersion UTF8String,
     * ...,
     * identityInfoMessage [102] EXPLICIT UTF8String OPTIONAL,
     * serverInfoMessage [103] EXPLICIT UTF8String OPTIONAL,
     * ticketExpiry [104] EXPLICIT GeneralizedTime OPTIONAL
     * }
     */

    /** User identifier [required] */
    protected String userId;

    /** User status [required] */
    protected int userStatus;

    /** Server information [required] */
    private String serverInfo;

    /** Version string [required] */
    private String secPKIVersion;

    /** Info message about the identity [optional] */
    private String identityInfoMessage;

    /** Info message about the server [optional] */
    private String serverInfoMessage;

    /** Expiry date of the ticket [optional] */
    private Date ticketExpiry;

    public UserIdentity(String userId, int userStatus, int variant, String serverInfo, String secPKIVersion) {
        // Type 26 and version 1 are fixed; only the variant, which is handled in the parent, comes
        // from the caller.
        super(26, 1, variant);
        this.userId = userId;
        this.userStatus = userStatus;
        this.serverInfo = serverInfo;
        this.secPKIVersion = secPKIVersion;
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        // Required fields start where the parent's fields end, so the four reads below depend on
        // that index.
        int i = next;

        // userID
        ASN1Object object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            userId = object.toString();
        } else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }

        // userStatus
        object = seq.get(i++);
        if (object instanceof ASN1Enumerated) {
            // intValue keeps only the low 32 bits of the status value.
            userStatus = ((ASN1Integer) object).getValue().intValue();
        } else {
            throw new ParseException("Parameter 'userStatus' is not of type ASNEnumerated", 0);
        }

        // serverInfo
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            serverInfo = object.toString();
        } else {
            throw new ParseException("Parameter 'serverInfo' is not of type ASNUTF8String", 0);
        }

        // secPKIVersion
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            secPKIVersion = object.toString();
        } else {
            throw new ParseException("Parameter 'secPKIVersion' is not of type ASNUTF8String", 0);
        }

        // The returned index marks where the tagged optionals begin.
        return i;
    }

    @Override
    public void parseOptional(ASN1TaggedObject obj) throws ParseException {
        ASN1Object object;
        // Each case unwraps the tagged object's inner value and checks its type before storing it.
        switch (obj.getTagNo()) {
        case 102:
            object = obj.getObject(12);
            // If the inner object comes back null, the tag is logged at info level and skipped.
            // identityInfoMessage keeps its value rather than failing the parse.
            if (object != null) {
                if (object instanceof Asn1Utf8String) {
                    identityInfoMessage = object.toString();
                } else {
                    throw new ParseException("Parameter 'identityInfoMessage' is not of type ASNUTF8String", 0);
                }
            } else {
                Logger.info("Could parameter tagged as 'identityInfoMessage' is null.");
            }
            break;

        case 103:
            object = obj.getObject(12);
            if (object != null) {
                if (object instanceof Asn1Utf8String) {
                    serverInfoMessage = object.toString();
                } else {
                    throw new ParseException("Parameter 'serverInfoMessage' is not of type ASNUTF8String", 0);
                }
            } else {
                Logger.info("Could parameter tagged as 'serverInfoMessage' is null.");
            }
            break;

        case 104:
            object = obj.getObject(23);
            if (object != null) {
                // The time value is converted to a Date; any other inner type aborts parsing.
                if (object instanceof Asn1Time) {
                    ticketExpiry = ((Asn1Time) object).getDate();
                } else {
                    throw new ParseException("Parameter 'ticketExpiry' is not of type ASNGeneralizedTime", 0);
                }
            } else {
                Logger.info("Could parameter tagged as 'ticketExpiry' is null.");
            }
            break;
        default:
            // Tags other than 102, 103 and 104 go to the parent's handling of unknown tags.
            super.parseOptional(obj);
            break;
        }
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);

        // These are written in exactly the order parseFields reads them; reordering would shift
        // every index on the reading side.
        seq.add(new Asn1Utf8String(userId));
        seq.add(new ASN1Enumerated(BigInteger.valueOf(userStatus)));
        seq.add(new Asn1Utf8String(serverInfo));
        seq.add(new Asn1Utf8String(secPKIVersion));
    }

    @Override
    public void writeOptional(ASN1Sequence seq) {
        super.writeOptional(seq);

        // Each optional is emitted only when set, so unset fields are simply absent and parse back
        // as null.
        if (identityInfoMessage != null) {
            seq.add(new ASN1TaggedObject(new Asn1Utf8String(identityInfoMessage), 102, true));
        }

        if (serverInfoMessage != null) {
            seq.add(new ASN1TaggedObject(new Asn1Utf8String(serverInfoMessage), 103, true));
        }

        if (ticketExpiry != null) {
            // The expiry is wrapped under tag 104, matching the case that parseOptional reads it
            // from.
            seq.add(new ASN1TaggedObject(new Asn1Time(ticketExpiry, false), 104, true));
        }
    }

    /**
     * @param ticketExpiry the ticketExpiry to set
     */
    public void setTicketExpiry(Date ticketExpiry) {
        this.ticketExpiry = ticketExpiry;
    }

}

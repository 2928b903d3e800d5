/*
 * Parses one X.509 GeneralName from a tagged ASN.1 object into typed fields, or wraps a
 * distinguished name as a tag 4 name. The parsing constructor selects the field by tag number. For
 * tag 0 (other name) it also selects by the OID held inside the name. Encoding and lengths always
 * come from the tagged object kept at construction, not from the decoded fields. toDisplayString
 * prints whichever fields were filled in.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class GeneralName extends ASN1Object implements ASN1Encodable {

    /**
     * The exact tagged object this name was built from or wrapped in. Every encode and length
     * method delegates to it.
     */
    private ASN1TaggedObject asn1Value;
    private Asn1Ia5Text email;
    private Asn1Ia5Text dnsName;
    private byte[] ipAddressBytes;
    private DistinguishedName directoryName;
    private Asn1Ia5Text uri;
    private ObjectIdentifier registeredId;

    // Given name.
    private String givenName;

    // Surname.
    private String surname;

    // Title.
    private String title;

    // MS principal name.
    private ASN1Object msPrincipalName;

    // Permanent ID.
    private ASN1Sequence permanentId;

    // Swiss ZEFIX ID.
    private ASN1Object swissZefixId;

    // IK MPSV Number.
    private String czechIkMpsvId;

    private String placeOfBirth;

    private String organizationalUnit;

    // Description.
    private String description;

    /**
     * Builds the name with tag 4, the same tag the parsing constructor reads as a directory name.
     */
    public GeneralName(DistinguishedName directoryName) {
        super();
        this.directoryName = directoryName;
        this.asn1Value = new ASN1TaggedObject(directoryName, 4, false);
    }

    /**
     * Throws ParseException for tags that have no case below, for example 3 and 5, and passes the
     * tag as the error offset. A failed cast on malformed content surfaces as ClassCastException
     * instead, except for tags 4 and 7.
     */
    public GeneralName(ASN1TaggedObject tObj) throws ParseException {
        super();
        this.asn1Value = tObj;
        int tag = tObj.getTagNo();
        switch (tag) {
        case 0:
            // An other name is read as a SEQUENCE (universal tag 16). Element 0 is the type OID,
            // and element 1 is the tagged value that each branch below unwraps.
            ASN1Sequence otherNameOid = (ASN1Sequence) tObj.getObject(16);
            ObjectIdentifier nameOid = (ObjectIdentifier) otherNameOid.get(0);
            // The value holds a full distinguished name. Surname, given name and title are copied
            // out of it, and directoryName is also set, so the display shows both the name and
            // those parts.
            if (nameOid.matches(ObjectIdentifier.NAME_ATTRIBUTES)) {
                ASN1TaggedObject taggedValue = (ASN1TaggedObject) otherNameOid.get(1);
                this.directoryName = new DistinguishedName((ASN1Sequence) taggedValue.getObject());
                this.surname = this.directoryName.getSurname();
                this.givenName = this.directoryName.getGivenName();
                this.title = this.directoryName.getTitle();
            }
            else if (nameOid.matches(ObjectIdentifier.MS_PRINCIPAL_NAME)) {
                this.msPrincipalName = ((ASN1TaggedObject) otherNameOid.get(1)).getObject();
            }
            else if (nameOid.matches(ObjectIdentifier.PERMANENT_ID)) {
                ASN1Object permId = otherNameOid.get(1);
                // The permanent ID is accepted either as a bare sequence or wrapped in one more
                // tagged object.
                if (permId instanceof ASN1Sequence) {
                    this.permanentId = (ASN1Sequence) permId;
                }
                else {
                    this.permanentId = (ASN1Sequence) ((ASN1TaggedObject) permId).getObject();
                }
            }
            else if (nameOid.matches(ObjectIdentifier.SWISS_ZEFIX_ID)) {
                this.swissZefixId = ((ASN1TaggedObject) otherNameOid.get(1)).getObject();
            }
            else if (nameOid.matches(ObjectIdentifier.CZECH_IK_MPSV)) {
                this.czechIkMpsvId = ((ASN1TaggedObject) otherNameOid.get(1)).getObject().toString();
            }
            else if (nameOid.matches(ObjectIdentifier.PLACE_OF_BIRTH)) {
                this.placeOfBirth = ((ASN1TaggedObject) otherNameOid.get(1)).getObject().toString();
            }
            else if (nameOid.matches(ObjectIdentifier.DESCRIPTION)) {
                this.description = ((ASN1TaggedObject) otherNameOid.get(1)).getObject().toString();
            }
            else if (nameOid.matches(ObjectIdentifier.IGNORED_OTHER_NAME)) {
                // Known type, its value is not stored.
            }
            else if (nameOid.matches(ObjectIdentifier.ORGANIZATIONAL_UNIT)) {
                this.organizationalUnit = ((ASN1TaggedObject) otherNameOid.get(1)).getObject().toString();
            }
            else if (nameOid.matches(ObjectIdentifier.TOLERATED_OTHER_NAME)) {
                // Known type, its value is not stored.
            }
            else {
                // An unrecognised OID is only logged. Construction still succeeds, with every
                // typed field left null.
                Logger.info(
                        "Found unknown type " + nameOid.getOidString() + " in subject other name: " + otherNameOid);
            }
            break;
        case 1:
            // Tags 1, 2 and 6 are read as IA5String, universal tag 22.
            this.email = (Asn1Ia5Text) tObj.getObject(22);
            break;
        case 2:
            this.dnsName = (Asn1Ia5Text) tObj.getObject(22);
            break;
        case 4:
            // The content is first read without a tag. If that result is not a sequence, the cast
            // fails and the name is read again as an implicitly tagged SEQUENCE (tag 16).
            try {
                this.directoryName = new DistinguishedName((ASN1Sequence) tObj.getObject());
            }
            catch (ClassCastException cce) {
                Logger.warn("Trying implicit encoding for General name, directory name.");
                this.directoryName = new DistinguishedName((ASN1Sequence) tObj.getObject(16));
            }
            break;
        case 6:
            this.uri = (Asn1Ia5Text) tObj.getObject(22);
            break;
        case 7:
            try {
                // Tag 7 is read as an OCTET STRING (universal tag 4). Any failure is logged and
                // rethrown as ParseException with offset 0.
                this.ipAddressBytes = ((ASN1OctetString) tObj.getObject(4)).getOctets();
            }
            catch (Exception e) {
                Logger.error(e);
                throw new ParseException("IP address in general name cannot be parsed: " + e.getMessage(), 0);
            }
            break;
        case 8:
            // Tag 8 is read as an OBJECT IDENTIFIER, universal tag 6.
            this.registeredId = (ObjectIdentifier) tObj.getObject(6);
            break;
        default:
            throw new ParseException("General name tag " + tag + " not known", tag);
        }
    }

    /**
     * Both branches of the conditional yield the field itself, so this returns null when no
     * surname was found. The same holds for the next two getters.
     */
    public String getSurname() {
        return null != this.surname ? this.surname : null;
    }

    public String getGivenName() {
        return null != this.givenName ? this.givenName : null;
    }

    public String getTitle() {
        return null != this.title ? this.title : null;
    }

    public String getEmail() {
        return this.email != null ? this.email.toString() : null;
    }

    public String getMsPrincipalName() {
        return this.msPrincipalName != null ? this.msPrincipalName.toString() : null;
    }

    public String getDnsName() {
        return this.dnsName != null ? this.dnsName.toString() : null;
    }

    /**
     * Returns the array held by this object, or null when the tag was not 7.
     */
    public byte[] getIpAddressBytes() {
        return this.ipAddressBytes != null ? this.ipAddressBytes : null;
    }

    /**
     * Set by tag 4, by the wrapping constructor, and by a name-attributes other name.
     */
    public DistinguishedName getDirectoryName() {
        return this.directoryName;
    }

    public String getUri() {
        return null != this.uri ? this.uri.toString() : null;
    }

    @Override
    public long getContentLength() {
        return this.asn1Value.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return this.asn1Value.getEncodedLength();
    }

    @Override
    public byte[] getEncoded() {
        return this.asn1Value.getEncoded();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        this.asn1Value.encode(out);
    }

    @Override
    public String toDisplayString(String indent, boolean html) throws ParseException {
        StringBuilder sb = new StringBuilder();
        if (html) {
            sb.append(indent);
        }
        if (null != this.email) {
            sb.append("E-mail = ");
            sb.append(
                    this.email.toString()
                            + ' ');
        }
        if (null != this.dnsName) {
            sb.append("DNS = ");
            sb.append(
                    this.dnsName.toString()
                            + ' ');
        }
        if (null != this.ipAddressBytes) {
            sb.append("IP address bytes = ");
            sb.append(
                    HexUtil.toHex(this.ipAddressBytes)
                            + ' ');
        }
        if (null != this.directoryName) {
            sb.append("Directory name = ");
            sb.append(
                    this.directoryName.toDisplayString(indent, false)
                            + ' ');
        }
        if (null != this.uri) {
            sb.append("URI = ");
            sb.append(
                    this.uri.toString()
                            + ' ');
        }
        if (null != this.registeredId) {
            sb.append("registered ID = ");
            sb.append(
                    this.registeredId.toString()
                            + ' ');
        }
        if (null != this.givenName) {
            sb.append("Given name = " + this.givenName + ' ');
        }
        if (null != this.surname) {
            sb.append("Surname = " + this.surname + ' ');
        }
        if (null != this.title) {
            sb.append("Title = " + this.title + ' ');
        }
        if (null != this.description) {
            sb.append("Description = " + this.description + ' ');
        }
        if (null != this.msPrincipalName) {
            sb.append("MS principal name = " + this.msPrincipalName + ' ');
        }
        if (null != this.permanentId) {
            sb.append("Permanent ID = " + this.permanentId.toDisplayString(indent, false) + ' ');
        }
        if (null != this.swissZefixId) {
            sb.append("Swiss ZEFIX ID = " + this.swissZefixId + ' ');
        }
        if (null != czechIkMpsvId) {
            sb.append("Czech IK MPSV (Ministry of labour and social affairs) = " + this.czechIkMpsvId + ' ');
        }
        return sb.toString();
    }
}

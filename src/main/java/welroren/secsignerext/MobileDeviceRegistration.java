/*
 * Describes a mobile device being registered. Its type, personal user data, public key, signed
 * public key and device-id hash travel as required ASN.1 elements that follow the versioned base
 * fields in a fixed order. Thirteen optional values travel as tagged objects, and each one has a
 * single tag number shared by writeOptionalParams and parseOptionalParam. Optional values are
 * written only when set, or for publicKeyType and savedInTee only when they differ from their
 * defaults, so on parsing any field that is absent keeps its default.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class MobileDeviceRegistration extends VersionedMessage {

    private String alias;
    private String deviceId;
    private String clientName;
    private int deviceType;
    private String deviceLabel;
    /**
     * Null until parseRequiredParams decodes it, since neither constructor sets it.
     */
    private PersonalUserData userData;
    private byte[] publicKey;
    private byte[] signedPublicKey;
    private byte[] deviceIdHash;
    private byte[] deviceToken;
    /**
     * Defaults to 1. writeOptionalParams omits the tag while the value is still 1, and a parse
     * without tag 10002 leaves it at 1.
     */
    private long publicKeyType = 1L;
    /**
     * False unless tag 106 arrives. Only a true value is ever written, so false and absent encode
     * the same way.
     */
    private Boolean savedInTee = false;
    private String deviceModel;
    private String osVersion;
    private String createdByApp;
    private String emailAddress;
    /**
     * Left null unless tag 121 is parsed, so it keeps absent apart from an explicit false; it is
     * written whenever it is non-null.
     */
    private Boolean activateRestore;
    private String deviceDescription;

    /**
     * Defaults to version 11.1 for callers that build a registration without naming a version.
     */
    public MobileDeviceRegistration() {
        this(11,1);
    }

    public MobileDeviceRegistration(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }

    @Override
    public int parseRequiredParams(ASN1Sequence sequence) throws ParseException {
        // Versioned base parameters come first; the returned index is the first registration
        // element.
        int index = super.parseRequiredParams(sequence);
        ASN1Object asn1Parameter = sequence.get(index++);
        // deviceType must arrive as an enumerated value, matching the ASN1Enumerated that
        // writeRequiredParams emits.
        if (!(asn1Parameter instanceof ASN1Enumerated))
            throw new ParseException("Parameter 'deviceType' is not of type ASNEnumerated", 0);
        // The enumerated value is read as an int, matching the int field that is written back with
        // BigInteger.valueOf.
        deviceType = ((ASN1Integer)asn1Parameter).getValue().intValue();

        asn1Parameter = sequence.get(index++);
        // User data is a nested sequence handed whole to PersonalUserData to decode.
        if (!(asn1Parameter instanceof ASN1Sequence))
            throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
        userData = new PersonalUserData((ASN1Sequence) asn1Parameter);

        // Each of the three byte fields here is checked for octet-string type. A decoding
        // IOException is rethrown as ParseException, so callers deal with only one exception type.
        asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof ASN1OctetString))
            throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
        try {
            publicKey = ((ASN1OctetString)asn1Parameter).getOctets();
        } catch (IOException e) {
            throw new ParseException("Could not decode the parameter 'publicKey': " + e.getMessage(), 0);
        }

        asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof ASN1OctetString))
            throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
        try {
            signedPublicKey = ((ASN1OctetString)asn1Parameter).getOctets();
        } catch (IOException e) {
            throw new ParseException("Could not decode the parameter 'signedPublicKey': " + e.getMessage(), 0);
        }

        asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof ASN1OctetString))
            throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);
        try {
            deviceIdHash = ((ASN1OctetString)asn1Parameter).getOctets();
        } catch (IOException e) {
            throw new ParseException("Could not decode the parameter 'deviceIdHash': " + e.getMessage(), 0);
        }
        // The index now sits past deviceIdHash, so a subclass can read further required elements
        // from there.
        return index;
    }

    @Override
    public void parseOptionalParam(ASN1TaggedObject asnTagged) throws ParseException {
        Asn1Ia5Text stringParameter;
        ASN1Boolean asnParameter;
        switch (asnTagged.getTagNo()) {
            case 10001:
                // Tag 10001 holds the device token as octets; a decoding failure becomes a
                // ParseException, the same as for the required byte fields.
                ASN1OctetString asnDeviceToken = (ASN1OctetString)asnTagged.getObject(4);
                try {
                    deviceToken = asnDeviceToken.getOctets();
                } catch (IOException e) {
                    throw new ParseException("Could not decode the deviceToken: " + e.getMessage(), 0);
                }
                break;
            // Tags 10022, 10023, 10025 and 10026 each unwrap an Asn1Ia5Text and keep its string
            // form.
            case 10022:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                deviceId = stringParameter.toString();
                break;
            case 10023:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                clientName = stringParameter.toString();
                break;
            case 10025:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                deviceLabel = stringParameter.toString();
                break;
            case 10026:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                alias = stringParameter.toString();
                break;
            case 10002:
                // publicKeyType is read with intValue and then widened into the long field. A null
                // inner object is only logged, and the current value stays.
                ASN1Integer asnPublicKeyType = (ASN1Integer)asnTagged.getObject(2);
                if (asnPublicKeyType != null) {
                    publicKeyType = asnPublicKeyType.getValue().intValue();
                } else {
                    Logger.info("Could parameter tagged as 'publicKeyType' is null.");
                }
                break;
            case 106:
                // A null boolean is logged, and savedInTee keeps its previous value, which starts
                // as false.
                asnParameter = (ASN1Boolean) asnTagged.getObject(1);
                if (asnParameter != null) {
                    savedInTee = asnParameter.getValue();
                } else {
                    Logger.info("Could parameter tagged as 'savedInTee' is null.");
                }
                break;
            // Tags 107, 108, 111 and 120 follow the same pattern: set the string when it is
            // present, otherwise log and leave the field unchanged.
            case 107:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                if (stringParameter != null) {
                    deviceModel = stringParameter.toString();
                } else {
                    Logger.info("Could parameter tagged as 'asnDeviceModel' is null.");
                }
                break;
            case 108:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                if (stringParameter != null) {
                    osVersion = stringParameter.toString();
                } else {
                    Logger.info("Could parameter tagged as 'asnOsVersion' is null.");
                }
                break;
            case 111:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                if (stringParameter != null) {
                    createdByApp = stringParameter.toString();
                } else {
                    Logger.info("Could parameter tagged as 'asnCreatedByApp' is null.");
                }
                break;
            case 120:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                if (stringParameter != null) {
                    emailAddress = stringParameter.toString();
                } else {
                    Logger.info("Could parameter tagged as 'asnEmailAddress' is null.");
                }
                break;
            // activateRestore is assigned the boxed value directly, so a parsed false stays
            // distinct from the null default.
            case 121:
                asnParameter = (ASN1Boolean) asnTagged.getObject(1);
                if (asnParameter != null) {
                    activateRestore = asnParameter.getValue();
                } else {
                    Logger.info("Could parameter tagged as 'asnActivateRestore' is null.");
                }
                break;
            case 125:
                stringParameter = (Asn1Ia5Text) asnTagged.getObject(12);
                deviceDescription = stringParameter.toString();
                break;
            // Any other tag goes to the base class, so fields the base defines still parse through
            // this override.
            default:
                super.parseOptionalParam(asnTagged);
                break;
        }
    }

    @Override
    public void writeRequiredParams(ASN1Sequence sequence) throws ParseException {
        // Write order mirrors parseRequiredParams exactly: base fields, deviceType, userData,
        // publicKey, signedPublicKey, deviceIdHash. Reordering one side breaks the other.
        super.writeRequiredParams(sequence);
        // deviceType is written as ASN1Enumerated because the parser rejects anything else in this
        // slot.
        ASN1Enumerated aSN1Enumerated = new ASN1Enumerated(BigInteger.valueOf(deviceType));
        sequence.add(aSN1Enumerated);
        // userData has to be non-null here because toAsn is called on it.
        ASN1Sequence asn1UserData = userData.toAsn();
        sequence.add(asn1UserData);
        ASN1OctetString asnPublicKey = new ASN1OctetString(publicKey);
        sequence.add(asnPublicKey);
        ASN1OctetString asn1SignData = new ASN1OctetString(signedPublicKey);
        sequence.add(asn1SignData);
        ASN1OctetString asnDeviceIdHas = new ASN1OctetString(deviceIdHash);
        sequence.add(asnDeviceIdHas);
    }

    @Override
    public void writeOptionalParams(ASN1Sequence sequence) {
        // Base optional parameters are added first, then each set field of this class as a tagged
        // object.
        super.writeOptionalParams(sequence);

        if (deviceToken != null) {
            ASN1OctetString asnDeviceToken = new ASN1OctetString(deviceToken);
            // Tag 10001 here must match case 10001 in parseOptionalParam. Changing one number
            // without the other sends the token to the base class's handling instead.
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnDeviceToken, 10001, true);
            sequence.add(asnTaggedParameter);
        }

        if (deviceId != null) {
            Asn1Ia5Text asnDeviceId = new Asn1Ia5Text(deviceId);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnDeviceId, 10022, true);
            sequence.add(asnTaggedParameter);
        }

        if (clientName != null) {
            Asn1Ia5Text asnClientName = new Asn1Ia5Text(clientName);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnClientName, 10023, true);
            sequence.add(asnTaggedParameter);
        }

        if (deviceLabel != null) {
            Asn1Ia5Text asnDeviceLabel = new Asn1Ia5Text(deviceLabel);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnDeviceLabel, 10025, true);
            sequence.add(asnTaggedParameter);
        }

        if (alias != null) {
            Asn1Ia5Text asnAlias = new Asn1Ia5Text(alias);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnAlias, 10026, true);
            sequence.add(asnTaggedParameter);
        }

        // Example: publicKeyType 1 writes nothing, while publicKeyType 3 writes an integer under
        // tag 10002, which the parser stores back as 3.
        if (publicKeyType != 1L) {
            ASN1Integer asnPublicKeyType = new ASN1Integer(BigInteger.valueOf(publicKeyType));
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnPublicKeyType, 10002, true);
            sequence.add(asnTaggedParameter);
        }

        // Only TRUE is written; savedInTee must not be null here because equals is called on it.
        if (savedInTee.equals(Boolean.TRUE)) {
            ASN1Boolean asnSavedInTee = ASN1Boolean.valueOf(savedInTee);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnSavedInTee, 106, true);
            sequence.add(asnTaggedParameter);
        }

        if (deviceModel != null) {
            Asn1Ia5Text asnDeviceModel = new Asn1Ia5Text(deviceModel);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnDeviceModel, 107, true);
            sequence.add(asnTaggedParameter);
        }

        if (osVersion != null) {
            Asn1Ia5Text asnOsVersion = new Asn1Ia5Text(osVersion);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnOsVersion, 108, true);
            sequence.add(asnTaggedParameter);
        }

        if (createdByApp != null) {
            Asn1Ia5Text asnCreatedByApp = new Asn1Ia5Text(createdByApp);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnCreatedByApp, 111, true);
            sequence.add(asnTaggedParameter);
        }

        if (emailAddress != null) {
            Asn1Ia5Text asnEmailAddress = new Asn1Ia5Text(emailAddress);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnEmailAddress, 120, true);
            sequence.add(asnTaggedParameter);
        }

        // Both TRUE and FALSE are written here, unlike savedInTee, so the parser can restore all
        // three states.
        if (activateRestore != null) {
            ASN1Boolean asnActivateRestore = ASN1Boolean.valueOf(activateRestore);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnActivateRestore, 121, true);
            sequence.add(asnTaggedParameter);
        }

        if (deviceDescription != null) {
            Asn1Ia5Text asnDeviceDescription = new Asn1Ia5Text(deviceDescription);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnDeviceDescription, 125, true);
            sequence.add(asnTaggedParameter);
        }
    }

    public String getAlias() {
        return alias;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    /**
     * The byte-array getters return the stored arrays themselves, so callers that modify them
     * change this message.
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSignedPublicKey() {
        return signedPublicKey;
    }

    public byte[] getDeviceIdHash() {
        return deviceIdHash;
    }

    public byte[] getDeviceToken() {
        return deviceToken;
    }

    public PersonalUserData getUserData() {
        return userData;
    }

    public String getDeviceId() { return deviceId; }

    public String getClientName() { return clientName; }

    public long getPublicKeyType() {
        return publicKeyType;
    }

    /**
     * Returns the boxed Boolean; it starts as false, and parsing only ever replaces it with a
     * decoded value.
     */
    public Boolean isSavedInTee() {
        return savedInTee;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getCreatedByApp() {
        return createdByApp;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Returns null when tag 121 was never parsed.
     */
    public Boolean getActivateRestore() {
        return activateRestore;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }
}

/*
 * Holds the registration data of a mobile device and converts it to and from an ASN.1 sequence.
 * Five mandatory values are handled by position in parse and encode, always in the same order:
 * device type, user data, public key, signed public key and device ID hash. Optional values travel
 * as explicitly tagged objects. encodeOptional writes only those that are set or differ from their
 * defaults, and parseTagged maps each tag number back to its field. Fields left out on encoding
 * therefore keep their initial values after parsing.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Boolean;
import welroren.secsignerext.ASN1Enumerated;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Payload object containing details of a mobile device to be registered, including the public
 * keys and all device relevant parameters.
 */
public class MobileDeviceRegistration extends TaggedPayload {

  private String deviceId;

  /**
   * Written as an ASN.1 ENUMERATED, not as a plain INTEGER.
   */
  private int deviceType;

  private String appVersion;

  private byte[] publicKey;

  private byte[] signedPublicKey;

  private byte[] deviceIdHash;

  private byte[] deviceToken;

  /**
   * Encoded as a nested sequence through toAsn1 and rebuilt from such a sequence during parsing.
   */
  private UserData userData;

  private String deviceName;

  private String deviceLanguage;

  /**
   * The default of 1 is never written, so a parsed object without tag 10002 reads back as 1.
   */
  private long publicKeyType = 1;

  /**
   * Only TRUE is encoded; FALSE is the default and is implied when tag 106 is absent.
   */
  private Boolean savedInTee = Boolean.FALSE;

  private String deviceModel;

  private String osVersion;

  private String createdByApp;

  private String emailAddress;

  /**
   * Null means absent; unlike savedInTee, both TRUE and FALSE are encoded under tag 121 once set.
   */
  private Boolean activateRestore;
  
  private String deviceLabel;

  /**
   * Default constructor. See {@link MobileDeviceRegistration#MobileDeviceRegistration(int, int)}
   */
  public MobileDeviceRegistration() {
    // Delegates to the two-argument constructor, so every field keeps its initial value until
    // parse or parseTagged fills it.
    this(11, 1);
  }

  /**
   * Constructor
   * 
   * @param tagClass integer representation of the tag class
   * @param tag integer representation of the tag
   */
  public MobileDeviceRegistration(int tagClass, int tag) {
    super(tagClass, tag);
  }

  /**
   * Parses the parameters from a sequence and builds the object
   * 
   * @param pSeq the sequence containing all the parameters
   * @return the sequence position of the last parsed parameter
   * @throws ParseException if a wrong format of the input sequence is detected
   */
  @Override
  public int parse(ASN1Sequence pSeq) throws ParseException {
    // The superclass consumes its own leading elements first and returns the index where device
    // type starts. For example, a return of 1 puts device type at 1, user data at 2, the keys at 3
    // and 4 and the hash at 5, and 6 is returned.
    int sequencePos = super.parse(pSeq);
    ASN1Object nextObj = pSeq.get(sequencePos++);
    String parameterName = "deviceType";
    // Any other type stops parsing with a ParseException, and fields assigned before that point
    // keep their new values.
    if (nextObj instanceof ASN1Enumerated) {
      this.deviceType = ((ASN1Integer) nextObj).getValue().intValue();
    } else {
      throw new ParseException("Parameter '" + parameterName + "' is not of type ASNEnumerated",
          0);
    }
    nextObj = pSeq.get(sequencePos++);
    parameterName = "userData";
    if (nextObj instanceof ASN1Sequence) {
      // The nested sequence is handed to UserData, which decodes its own contents.
      this.userData = new UserData((ASN1Sequence) nextObj);
    } else {
      throw new ParseException("Parameter '" + parameterName + "' is not of type ASNSequenceOrSet",
          0);
    }
    nextObj = pSeq.get(sequencePos++);
    parameterName = "publicKey";
    if (nextObj instanceof ASN1OctetString) {
      try {
        // getOctets may throw IOException, which is rethrown as a ParseException carrying its
        // message.
        this.publicKey = ((ASN1OctetString) nextObj).getOctets();
      } catch (IOException e) {
        throw new ParseException("Could not decode the parameter '" + parameterName + "': "
            + e.getMessage(), 0);
      }
    } else {
      throw new ParseException("Parameter '" + parameterName + "' is not of type ASNOctetString", 0);
    }
    nextObj = pSeq.get(sequencePos++);
    parameterName = "signedPublicKey";
    if (nextObj instanceof ASN1OctetString) {
      try {
        this.signedPublicKey = ((ASN1OctetString) nextObj).getOctets();
      } catch (IOException e) {
        throw new ParseException("Could not decode the parameter '" + parameterName + "': "
            + e.getMessage(), 0);
      }
    } else {
      throw new ParseException("Parameter '" + parameterName + "' is not of type ASNOctetString", 0);
    }
    nextObj = pSeq.get(sequencePos++);
    parameterName = "deviceIdHash";
    if (nextObj instanceof ASN1OctetString) {
      try {
        this.deviceIdHash = ((ASN1OctetString) nextObj).getOctets();
      } catch (IOException e) {
        throw new ParseException("Could not decode the parameter '" + parameterName + "': "
            + e.getMessage(), 0);
      }
    } else {
      throw new ParseException("Parameter '" + parameterName + "' is not of type ASNOctetString", 0);
    }
    // The returned index points just past deviceIdHash.
    return sequencePos;
  }

  @Override
  public void encode(ASN1Sequence pSeq) throws ParseException {
    // The order must match parse exactly, because parse reads these values by position.
    super.encode(pSeq);
    pSeq.add(new ASN1Enumerated(BigInteger.valueOf(this.deviceType)));
    // userData must be set, because toAsn1 is called on it without a check.
    pSeq.add(this.userData.toAsn1());
    pSeq.add(new ASN1OctetString(this.publicKey));
    pSeq.add(new ASN1OctetString(this.signedPublicKey));
    pSeq.add(new ASN1OctetString(this.deviceIdHash));
  }

  /**
   * Writes the optional tagged parameters that are set.
   */
  @Override
  public void encodeOptional(ASN1Sequence pSeq) {
    // The superclass writes its optional objects first. Each object below is explicitly tagged, so
    // parseTagged can pick out its field by tag number alone.
    super.encodeOptional(pSeq);
    if (this.deviceToken != null) {
      pSeq.add(new ASN1TaggedObject(new ASN1OctetString(this.deviceToken), 10001, true));
    }
    if (this.deviceName != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.deviceName), 10022, true));
    }
    if (this.deviceLanguage != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.deviceLanguage), 10023, true));
    }
    if (this.appVersion != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.appVersion), 10025, true));
    }
    if (this.deviceId != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.deviceId), 10026, true));
    }
    // Only a key type other than 1 is written; 1 is left out and restored by the field initializer
    // on parsing.
    if (this.publicKeyType != 1) {
      pSeq.add(new ASN1TaggedObject(new ASN1Integer(BigInteger.valueOf(this.publicKeyType)), 10002,
          true));
    }
    // savedInTee must not be null here, because equals is called on it.
    if (this.savedInTee.equals(Boolean.TRUE)) {
      pSeq.add(new ASN1TaggedObject(ASN1Boolean.valueOf(this.savedInTee.booleanValue()), 106, true));
    }
    if (this.deviceModel != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.deviceModel), 107, true));
    }
    if (this.osVersion != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.osVersion), 108, true));
    }
    if (this.createdByApp != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.createdByApp), 111, true));
    }
    if (this.emailAddress != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.emailAddress), 120, true));
    }
    // Written whenever set, including FALSE, so the receiver can tell an explicit false from a
    // missing value.
    if (this.activateRestore != null) {
      pSeq.add(new ASN1TaggedObject(ASN1Boolean.valueOf(this.activateRestore.booleanValue()), 121,
          true));
    }
    if (this.deviceLabel != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.deviceLabel),125, true));
    }
  }

  /**
   * Reads an optional tagged parameter.
   */
  @Override
  public void parseTagged(ASN1TaggedObject pTaggedObject) throws ParseException {
    ASN1Boolean tmpBoolean;
    // Dispatches on the tag number alone. The argument to getObject is the ASN.1 universal tag of
    // the expected type: 1 BOOLEAN, 2 INTEGER, 4 OCTET STRING, 12 UTF8String.
    switch (pTaggedObject.getTagNo()) {
    case 10001:
      // A failure while decoding the token surfaces as a ParseException, as with the mandatory
      // octet strings in parse.
      ASN1OctetString tmpOctetString = (ASN1OctetString) pTaggedObject.getObject(4);
      try {
        this.deviceToken = tmpOctetString.getOctets();
      } catch (IOException e) {
        throw new ParseException("Could not decode the deviceToken: " + e.getMessage(), 0);
      }
      break;
    case 10022:
      this.deviceName = ((Asn1Utf8String) pTaggedObject.getObject(12)).toString();
      break;
    case 10023:
      this.deviceLanguage = ((Asn1Utf8String) pTaggedObject.getObject(12)).toString();
      break;
    case 10025:
      this.appVersion = ((Asn1Utf8String) pTaggedObject.getObject(12)).toString();
      break;
    case 10026:
      this.deviceId = ((Asn1Utf8String) pTaggedObject.getObject(12)).toString();
      break;
    case 10002:
      ASN1Integer tmpInt = (ASN1Integer) pTaggedObject.getObject(2);
      if (tmpInt != null) {
        // intValue narrows the value to 32 bits before it is stored in the long field.
        this.publicKeyType = tmpInt.getValue().intValue();
      } else {
        // A null object leaves publicKeyType at its previous value, initially 1, and is only
        // logged.
        Logger.info("Could parameter tagged as 'publicKeyType' is null.");
      }
      break;
    case 106:
      tmpBoolean = (ASN1Boolean) pTaggedObject.getObject(1);
      if (tmpBoolean != null) {
        // A null object is only logged, so savedInTee stays FALSE unless tag 106 supplies a value.
        this.savedInTee = tmpBoolean.getValue();
      } else {
        Logger.info("Could parameter tagged as 'savedInTee' is null.");
      }
      break;

    case 107:
      // Tags 107, 108, 111 and 120 share this pattern: a decoded string is stored, and a null
      // result is logged and leaves the field unchanged.
      Asn1Utf8String tmpString = (Asn1Utf8String) pTaggedObject.getObject(12);
      if (tmpString != null) {
        this.deviceModel = tmpString.toString();
      } else {
        Logger.info("Could parameter tagged as 'asnDeviceModel' is null.");
      }
      break;

    case 108:
      tmpString = (Asn1Utf8String) pTaggedObject.getObject(12);
      if (tmpString != null) {
        this.osVersion = tmpString.toString();
      } else {
        Logger.info("Could parameter tagged as 'asnOsVersion' is null.");
      }
      break;

    case 111:
      tmpString = (Asn1Utf8String) pTaggedObject.getObject(12);
      if (tmpString != null) {
        this.createdByApp = tmpString.toString();
      } else {
        Logger.info("Could parameter tagged as 'asnCreatedByApp' is null.");
      }
      break;

    case 120:
      tmpString = (Asn1Utf8String) pTaggedObject.getObject(12);
      if (tmpString != null) {
        this.emailAddress = tmpString.toString();
      } else {
        Logger.info("Could parameter tagged as 'asnEmailAddress' is null.");
      }
      break;

    case 121:
      tmpBoolean = (ASN1Boolean) pTaggedObject.getObject(1);
      if (tmpBoolean != null) {
        // Assigned only when tag 121 is present, so otherwise the field stays at its initial null.
        this.activateRestore = tmpBoolean.getValue();
      } else {
        Logger.info("Could parameter tagged as 'asnActivateRestore' is null.");
      }
      break;

    case 125:
      this.deviceLabel = ((Asn1Utf8String) pTaggedObject.getObject(12)).toString();
      break;

    default:
      // Tags not listed here are passed to the superclass's parseTagged.
      super.parseTagged(pTaggedObject);
      break;
    }
  }

  /**
   * @return the deviceId
   */
  public String getDeviceId() {
    return this.deviceId;
  }

  /**
   * @return the deviceType
   */
  public int getDeviceType() {
    return this.deviceType;
  }

  /**
   * @return the appVersion
   */
  public String getAppVersion() {
    return this.appVersion;
  }

  /**
   * @return the publicKey
   */
  public byte[] getPublicKey() {
    // Returns the stored array itself, so changes made by the caller alter this object's key.
    return this.publicKey;
  }

  /**
   * @return the signedPublicKey
   */
  public byte[] getSignedPublicKey() {
    return this.signedPublicKey;
  }

  /**
   * @return the deviceIdHash
   */
  public byte[] getDeviceIdHash() {
    return this.deviceIdHash;
  }

  /**
   * @return the deviceToken
   */
  public byte[] getDeviceToken() {
    return this.deviceToken;
  }

  /**
   * @return the userData
   */
  public UserData getUserData() {
    return this.userData;
  }

  /**
   * @return the deviceName
   */
  public String getDeviceName() {
    return this.deviceName;
  }

  /**
   * @return the deviceLanguage
   */
  public String getDeviceLanguage() {
    return this.deviceLanguage;
  }

  /**
   * @return the publicKeyType
   */
  public long getPublicKeyType() {
    // Holds 1 unless tag 10002 supplied a different value.
    return this.publicKeyType;
  }

  /**
   * @return the savedInTee
   */
  public Boolean getSavedInTee() {
    return this.savedInTee;
  }

  /**
   * @return the deviceModel
   */
  public String getDeviceModel() {
    return this.deviceModel;
  }

  /**
   * @return the osVersion
   */
  public String getOsVersion() {
    return this.osVersion;
  }

  /**
   * @return the createdByApp
   */
  public String getCreatedByApp() {
    return this.createdByApp;
  }

  /**
   * @return the emailAddress
   */
  public String getEmailAddress() {
    return this.emailAddress;
  }

  /**
   * @return the activateRestore
   */
  public Boolean getActivateRestore() {
    // Null when tag 121 was not present in the parsed data.
    return this.activateRestore;
  }
  
  /**
   * @return the deviceLabel
   */
  public String getDeviceLabel() {
    return this.deviceLabel;
  }

}

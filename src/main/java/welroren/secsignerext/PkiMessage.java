package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Provides a class for receiving and creating PKI messages as specified in RFC 4210.
 * For receiving a message instantiate from a byte array or stream. Verification of the signature
 * occurs automatically.
 */
public class PkiMessage extends ASN1Object implements ASN1Encodable {

  /** Holds the PKIMessage as its one element; it is not encoded itself */
  private ASN1Sequence message;
  
  /** The PKIMessage sequence with header, body, protection and extra certificates; its encoding is the message's */
  private ASN1Sequence messageBody;
  
  /** The header fields of the request */
  private ASN1Sequence header;
  
  /**
   * The SHA-256 digest over the protected part, which is header and body.
   * It is the value to be signed for {@link #setSignature(byte[])}.
   */
  private byte[] protectedPartHash;
  
  /**
   * The list of certificates included in the PkiMessage we retrieved from the PTC.
   */
  private Certificate2[] certificates;
  
  /** Indicates whether the PTC needs more time to respond (status waiting or a poll response) */
  private boolean pollRequired;
  
  /** Indicates whether the PTC granted our request with modifications */
  private boolean grantedWithMods;
  
  /** The octet string carried with tag 4 in the header of the PkiMessage */
  private byte[] senderKeyId;
  
  /**
   * Creates a certification request message for a new certificate.
   *
   * @param senderCertificate the certificate of the sender
   * @param issuerName the distinguished name of the issuer as a string
   * @param certReqId the id of the certificate request
   * @param subject the distinguished name of the subject
   * @param nameLabel passed to the name list extension
   * @param nameValue passed to the name list extension
   * @param names the entries of the name list extension
   * @param rsaKey the public RSA key to certify, or null if an ECC key is given
   * @param ecKey the public ECC key to certify, or null if an RSA key is given
   * @param extensionText the value of the text extension
   * @param extensionNote the value of the note extension
   * @throws XmlCryptoException if not exactly one public key is given or the ECC key cannot be
   *     encoded
   */
  public PkiMessage(Certificate2 senderCertificate, String issuerName, BigInteger certReqId,
      DistinguishedName subject, String nameLabel, String nameValue, String[] names,
      CertificateRequestParams rsaKey, CertificateProfile ecKey, String extensionText,
      String extensionNote) throws XmlCryptoException {
    this(senderCertificate, null);
    if ((null == rsaKey) == (null == ecKey)) {
      throw new XmlCryptoException("Either the public RSA key or the public ECC key have to be"
          + " provided to build a PKI certificate request message.");
    }
    ASN1Sequence certReqMessages = new ASN1Sequence(true);
    ASN1TaggedObject pkiBodyTagged = new ASN1TaggedObject(certReqMessages, 2, false);
    messageBody.insert(pkiBodyTagged, 1);
    ASN1Sequence certReqMsg = new ASN1Sequence(true);
    certReqMessages.add(certReqMsg);
    ASN1Sequence certRequest = new ASN1Sequence(true);
    certReqMsg.add(certRequest);
    certRequest.add(new ASN1Integer(certReqId));
    ASN1Sequence certTemplate = new ASN1Sequence(true);
    certRequest.add(certTemplate);
    certTemplate.add(new ASN1TaggedObject(new AlgorithmIdentifier(
        ObjectIdentifier.of(ObjectIdentifier.SHA256_WITH_RSA), null), 2, true));
    DistinguishedName issuer = new DistinguishedName();
    issuer.setName(issuerName);
    certTemplate.add(new ASN1TaggedObject(issuer, 3, false));
    certTemplate.add(new ASN1TaggedObject(subject, 5, false));
    ObjectIdentifier keyAlgorithm = ObjectIdentifier.of(
        null != ecKey ? ObjectIdentifier.EC_PUBLIC_KEY : ObjectIdentifier.RSA_ENCRYPTION);
    ASN1Object keyParameters = null == ecKey
        ? ASN1Null.INSTANCE : ObjectIdentifier.of(ecKey.getCurve().getOid());
    ASN1Sequence publicKeyInfo = new ASN1Sequence(true);
    ASN1Sequence keyAlgorithmSeq = new ASN1Sequence(true);
    publicKeyInfo.add(keyAlgorithmSeq);
    keyAlgorithmSeq.add(keyAlgorithm);
    if (keyParameters != null) {
      keyAlgorithmSeq.add(keyParameters);
    }
    byte[] keyBytes;
    if (null != ecKey) {
      try {
        keyBytes = ecKey.getPublicKeyBytes();
      } catch (IOException e) {
        throw new XmlCryptoException("Could not encode the EC public key for a PKI message.", e);
      }
    } else {
      ASN1Sequence rsaKeySeq = new ASN1Sequence(true);
      rsaKeySeq.add(new ASN1Integer(rsaKey.getModulus()));
      rsaKeySeq.add(new ASN1Integer(rsaKey.getPublicExponent()));
      keyBytes = rsaKeySeq.getEncoded();
    }
    // the bit string content starts with a zero byte followed by the key
    byte[] bitStringBytes = new byte[keyBytes.length + 1];
    System.arraycopy(keyBytes, 0, bitStringBytes, 1, keyBytes.length);
    publicKeyInfo.add(new ASN1BitString(bitStringBytes));
    certTemplate.add(new ASN1TaggedObject(publicKeyInfo, 6, true));
    ASN1Sequence extensions = new ASN1Sequence(true);
    certTemplate.add(new ASN1TaggedObject(extensions, 9, true));
    byte[][] nameEncodings = null;
    extensions.add(new NameListExtension(names, nameEncodings, nameLabel, nameValue));
    extensions.add(new TextExtension(extensionText));
    extensions.add(new NoticeExtension(extensionNote));
    ASN1Sequence control = new ASN1Sequence(true);
    control.add(ObjectIdentifier.of(ObjectIdentifier.PROTOCOL_ENCR_KEY));
    ASN1Sequence senderKeyInfo = new ASN1Sequence(true);
    control.add(senderKeyInfo);
    senderKeyInfo.add(new AlgorithmIdentifier(
        ObjectIdentifier.of(ObjectIdentifier.RSA_ENCRYPTION), ASN1Null.INSTANCE));
    senderKeyInfo.add(new ASN1BitString((byte) 0, senderCertificate.getPublicKeyBytes()));
    ASN1Sequence controls = new ASN1Sequence(true);
    controls.add(control);
    certRequest.add(controls);
    certReqMsg.add(new ASN1TaggedObject(ASN1Null.INSTANCE, 0, true));
    protectedPartHash = hashProtectedPart(header, pkiBodyTagged);
  }
  
  /**
   * Creates a poll request message for a pending certificate request.
   *
   * @param senderCertificate the certificate of the sender
   * @param certReqId the id of the certificate request to poll for
   * @param senderKeyId the octet string put with tag 4 into the header
   */
  public PkiMessage(Certificate2 senderCertificate, BigInteger certReqId, byte[] senderKeyId) {
    this(senderCertificate, senderKeyId);
    ASN1Sequence pollReqContent = new ASN1Sequence(true);
    ASN1TaggedObject pkiBodyTagged = new ASN1TaggedObject(pollReqContent, 25, false);
    messageBody.insert(pkiBodyTagged, 1);
    ASN1Sequence pollReq = new ASN1Sequence(true);
    pollReqContent.add(pollReq);
    pollReq.add(new ASN1Integer(certReqId));
    protectedPartHash = hashProtectedPart(header, pkiBodyTagged);
  }
  
  /**
   * Creates a revocation request message for a certificate.
   *
   * @param senderCertificate the certificate of the sender
   * @param revokedCertificate the certificate to revoke
   * @param reason the revocation reason code
   */
  public PkiMessage(Certificate2 senderCertificate, Certificate2 revokedCertificate, int reason) {
    this(senderCertificate, null);
    ASN1Sequence revReqContent = new ASN1Sequence(true);
    ASN1TaggedObject pkiBodyTagged = new ASN1TaggedObject(revReqContent, 11, false);
    messageBody.insert(pkiBodyTagged, 1);
    ASN1Sequence revDetails = new ASN1Sequence(true);
    revReqContent.add(revDetails);
    ASN1Sequence certDetails = new ASN1Sequence(true);
    revDetails.add(certDetails);
    certDetails.add(new ASN1TaggedObject(
        new ASN1Integer(revokedCertificate.getSerialNumber()), 1, true));
    certDetails.add(new ASN1TaggedObject(revokedCertificate.getIssuerName(), 3, false));
    ASN1Sequence crlEntryDetails = new ASN1Sequence(true);
    crlEntryDetails.add(new RawCertExtension(ObjectIdentifier.of(ObjectIdentifier.REASON_CODE), false,
        new ASN1Enumerated(Integer.valueOf(reason)), null));
    revDetails.add(crlEntryDetails);
    protectedPartHash = hashProtectedPart(header, pkiBodyTagged);
  }
  
  /**
   * Builds the header and the extra certificates shared by all created messages.
   *
   * @param senderCertificate the certificate of the sender
   * @param senderKeyId the octet string put with tag 4 into the header, may be null
   */
  private PkiMessage(Certificate2 senderCertificate, byte[] senderKeyId) {
    message = new ASN1Sequence(true);
    messageBody = new ASN1Sequence(true);
    message.add(messageBody);
    header = new ASN1Sequence(true);
    messageBody.add(header);
    header.add(new ASN1Integer(BigInteger.valueOf(2L)));
    header.add(new GeneralName(senderCertificate.getSubjectName()));
    header.add(new GeneralName(new DistinguishedName()));
    header.add(new ASN1TaggedObject(new AlgorithmIdentifier(
        ObjectIdentifier.of(ObjectIdentifier.SHA256_WITH_RSA), null), 1, false));
    if (null != senderKeyId) {
      header.add(new ASN1TaggedObject(new ASN1OctetString(senderKeyId), 4, false));
      this.senderKeyId = senderKeyId;
    }
    ASN1Sequence infoTypeAndValue = new ASN1Sequence(true);
    infoTypeAndValue.add(ObjectIdentifier.of(ObjectIdentifier.IMPLICIT_CONFIRM));
    ASN1Sequence generalInfo = new ASN1Sequence(true);
    generalInfo.add(infoTypeAndValue);
    header.add(new ASN1TaggedObject(generalInfo, 8, false));
    ASN1Sequence extraCerts = new ASN1Sequence(true);
    messageBody.add(new ASN1TaggedObject(extraCerts, 1, false));
    extraCerts.add(senderCertificate);
  }
  
  /**
   * Returns the digest over header and body which has to be signed.
   *
   * @return the SHA-256 digest of the protected part
   */
  public byte[] getProtectedPartHash() {
    return protectedPartHash;
  }
  
  /**
   * Inserts the signature over the protected part as protection into the message.
   *
   * @param signature the signature bytes
   */
  public void setSignature(byte[] signature) {
    messageBody.insert(new ASN1TaggedObject(new ASN1BitString((byte) 0, signature), 0, false), 2);
  }
  
  /**
   * Instantiates a new PkiMessage by parsing a byte array.
   *
   * @param encoded the message to parse
   * @throws ParseException if the decoding of the ASN.1 sequence went wrong
   * @throws IOException if the reading of the encoded message fails
   */
  public PkiMessage(byte[] encoded) throws ParseException, IOException {
    this(new ByteArrayInputStream(encoded));
  }
  
  /**
   * Instantiates a new PkiMessage by parsing a stream containing an ASN.1 sequence.
   *
   * @param encoded the message to parse
   * @throws ParseException if the decoding of the ASN.1 sequence went wrong
   * @throws IOException if the reading of the encoded message from the stream fails
   */
  public PkiMessage(InputStream encoded) throws ParseException, IOException {
    
    message = new ASN1Sequence(true);
    message.add(AsnReader.read(encoded));
    
    messageBody = (ASN1Sequence) message.get(0);
    
    header = (ASN1Sequence) messageBody.get(0);
    ASN1TaggedObject pkiBodyTagged = (ASN1TaggedObject) messageBody.get(1);
    byte[] protectedPart = hashProtectedPart(header, pkiBodyTagged);
    
    // sender and recipient are decoded to validate them
    GeneralName sender = new GeneralName((ASN1TaggedObject) header.get(1));
    GeneralName recipnt = new GeneralName((ASN1TaggedObject) header.get(2));
    
    for (int i = 3; i < header.size(); i++) {
      ASN1TaggedObject optionalPart = (ASN1TaggedObject) header.get(i);
      int tag = optionalPart.getTagNo();
      switch (tag) {
        case 1:
          optionalPart.getObject(16);
          break;
        case 4:
          senderKeyId = ((ASN1OctetString) optionalPart.getObject(4)).getOctets();
          break;
        case 8:
          optionalPart.getObject(16);
          break;
        default:
          throw new ParseException("Found a component with" + " tag " + tag
              + " in the PKIHeader.", 0);
      }
    }
    
    int bodyTag = pkiBodyTagged.getTagNo();
    switch (bodyTag) {
      case 2: {
        ASN1Sequence certReqMessages = (ASN1Sequence) pkiBodyTagged.getObject();
        for (int i = 0; i < certReqMessages.size(); i++) {
          ASN1Sequence certRequest =
              (ASN1Sequence) ((ASN1Sequence) certReqMessages.get(i)).get(0);
          ((ASN1Integer) certRequest.get(0)).getValue();
          ASN1Sequence certTemplate = (ASN1Sequence) certRequest.get(1);
          for (int j = 0; j < certTemplate.size(); j++) {
            ASN1TaggedObject templateField = (ASN1TaggedObject) certTemplate.get(j);
            int fieldTag = templateField.getTagNo();
            switch (fieldTag) {
              case 2:
                templateField.getObject(16);
                break;
              case 3:
                new DistinguishedName((ASN1Sequence) templateField.getObject());
                break;
              case 5:
                new DistinguishedName((ASN1Sequence) templateField.getObject());
                break;
              case 6:
                templateField.getObject(16);
                break;
              case 9: {
                ASN1Sequence extensions = (ASN1Sequence) templateField.getObject(16);
                for (int k = 0; k < extensions.size(); k++) {
                  CertificateExtension.parse((ASN1Sequence) extensions.get(k));
                }
                break;
              }
              default:
                throw new ParseException("Found a certificate template with tag " + fieldTag
                    + " in the PKIMessage.", 0);
            }
          }
          if (certRequest.size() > 2) {
            ASN1Sequence controls = (ASN1Sequence) certRequest.get(2);
            for (int j = 0; j < controls.size(); j++) {
              ASN1Sequence control = (ASN1Sequence) controls.get(j);
              if (((ObjectIdentifier) control.get(0)).matches(
                  ObjectIdentifier.PROTOCOL_ENCR_KEY)) {
                control.get(1);
              }
            }
          }
        }
        break;
      }
      case 3: {
        ASN1Sequence certRepMessage = (ASN1Sequence) pkiBodyTagged.getObject();
        ArrayList<Certificate2> certList = new ArrayList<>();
        if (certRepMessage.size() == 2) {
          ASN1TaggedObject caPubs = (ASN1TaggedObject) certRepMessage.get(0);
          if (caPubs.getTagNo() != 1) {
            throw new ParseException("caPubs in the CertRepMessage has the tag " + caPubs.getTagNo()
                + " instead of 1.", 0);
          }
          ASN1Sequence caCerts = (ASN1Sequence) caPubs.getObject();
          for (int i = 0; i < caCerts.size(); i++) {
            certList.add(new Certificate2((ASN1Sequence) caCerts.get(i)));
          }
        }
        ASN1Sequence responses = (ASN1Sequence) certRepMessage.get(certRepMessage.size() - 1);
        for (int i = 0; i < responses.size(); i++) {
          ASN1Sequence certResponse = (ASN1Sequence) responses.get(i);
          int status;
          try {
            status = parseStatus((ASN1Sequence) certResponse.get(1));
          } catch (ParseException e) {
            throw new ParseException("The received CertResponse contains the error message: "
                + e.getMessage(), 0);
          }
          if (3 == status) {
            this.pollRequired = true;
          } else if (1 == status) {
            this.grantedWithMods = true;
          }
          for (int j = 2; j < certResponse.size(); j++) {
            ASN1Object responsePart = certResponse.get(j);
            if (responsePart instanceof ASN1Sequence) {
              ASN1TaggedObject certOrEncCert =
                  (ASN1TaggedObject) ((ASN1Sequence) responsePart).get(0);
              int certTag = certOrEncCert.getTagNo();
              if (certTag != 0) {
                if (certTag == 1) {
                  ASN1Sequence encryptedCert = (ASN1Sequence) certOrEncCert.getObject();
                  throw new ParseException("Received encryptedCert. This CSM option is not suported. "
                      + encryptedCert, 0);
                }
                throw new ParseException("The received CertifiedKeyPair has the unsupported tag "
                    + certTag, 0);
              }
              certList.add(0, new Certificate2((ASN1Sequence) certOrEncCert.getObject()));
              certificates = certList.toArray(new Certificate2[0]);
            }
          }
        }
        break;
      }
      case 12:
        ASN1Sequence revReps = (ASN1Sequence) pkiBodyTagged.getObject();
        ASN1Sequence pkiStatusInfo = (ASN1Sequence) revReps.get(0);
        int statuses = pkiStatusInfo.size();
        if (statuses < 1) {
          throw new ParseException("Missing status in the received RevRepContent"
              + ": " + revReps, 0);
        }
        try {
          parseStatus((ASN1Sequence) pkiStatusInfo.get(0));
        } catch (ParseException e) {
          throw new ParseException("The received RevRepContent contains the "
              + "error message: " + e.getMessage(), 0);
        }
        if (statuses > 1) {
          throw new ParseException("There are " + statuses + " status in the"
              + " received RevRepContent although we try to" + " revoke just one"
              + " certificate: " + revReps, 0);

        }
        Logger.info("Certificate revocation accepted by the trustcenter.");
        break;
      case 23:
        ASN1Sequence errorSeq = (ASN1Sequence) pkiBodyTagged.getObject();
        String errorMsg;
        try {
          parseStatus((ASN1Sequence) errorSeq.get(0));
          errorMsg = "";
        } catch (Exception e) {
          errorMsg = e.getMessage();
        }
        for (int i = 1; i < errorSeq.size(); i++) {
          
          ASN1Object detailmsg = errorSeq.get(i);
          
          if (detailmsg instanceof ASN1Sequence) {
            ASN1Sequence statusStringSeq = (ASN1Sequence) detailmsg;
            for (int j = 0; j < statusStringSeq.size(); j++) {
              String statusString = statusStringSeq.get(j).toString();
              errorMsg += ", " + statusString;
            }
          } else {
            ASN1Integer errorCode = (ASN1Integer) detailmsg;
            errorMsg += ", errorCode=" + errorCode;
          }
        }
        throw new ParseException("The received PKIMessage contains the error"
            + " message: " + errorMsg, 0);
      case 26:
        this.pollRequired = true;
        ASN1Sequence pollRepSeq = (ASN1Sequence) ((ASN1Sequence) pkiBodyTagged.getObject()).get(0);
        int secondsToPoll = ((ASN1Integer) pollRepSeq.get(1)).getValue().
            intValue();
        Logger.debug("The D-Trust CSM wants us to poll"
            + " again in " + secondsToPoll + " seconds.");
        if (pollRepSeq.size() > 2) {
          String reason = pollRepSeq.get(2).toString();
          Logger.debug("Reason to poll CSM: " + reason);
        }
        break;
      default:
        throw new ParseException("Found the unsupported body type "
            + bodyTag + "  in the PKIMessage.", 0);
    }
    
    Certificate2 certificate = null;
    byte[] signatureBits = null;
    for (int i = 2; i < messageBody.size(); i++) {
      ASN1TaggedObject component = (ASN1TaggedObject) messageBody.get(i);
      int tag = component.getTagNo();
      switch (tag) {
        case 0:
          signatureBits = ((ASN1BitString) component.getObject())
              .getBytes();
          break;
        case 1:
          ASN1Sequence extraCerts = (ASN1Sequence) component.getObject();
          for (int j = 0; j < extraCerts.size(); j++) {
            ASN1Sequence extraCert = (ASN1Sequence) extraCerts.get(j);
            
            // the last of the extra certificates is taken as the signer
            certificate = new Certificate2(extraCert);
          }
          break;
        default:
          throw new ParseException("Found an element with tag" + " " + tag
              + " in the PKIMessage.", 0);
      }
    }
    
    if (null == signatureBits) {
      throw new ParseException("The CSM response message lacks a signature." 
          + "", 0);
    }
    if (null == certificate) {
      throw new ParseException("The signature of the CSM response message "
          + "was not validated since no signing certificate is known.", 0);
    }
    CertificateRequestParams publicKey =
        new CertificateRequestParams(
            new BigInteger(1, certificate.getModulus()),
            new BigInteger(1, certificate.getPublicExponent()));
    if (!RsaVerifier.verify(signatureBits, protectedPart, 0,
        new Sha256Digest().getAlgorithmOid(), publicKey)) {
      throw new ParseException("The signature of the CSM response is not valid.", 0);
    }
    Logger.debug("The CSM response message has a valid signature of '"
        + certificate.getSubjectName()
        + "'. However, no certificate chain validation for it has been performed.");
  }

  /**
   * Creates the sha256 digest of the sequence with the header and body the message.
   *
   * @param header the first part of the sequence to hash
   * @param body the second part of the sequence, must be tagged
   * @return the digest of the sequence
   */
  private static byte[] hashProtectedPart(ASN1Sequence header, ASN1TaggedObject body) {
    ASN1Sequence protectedPart = new ASN1Sequence(true);
    protectedPart.add(header);
    protectedPart.add(body);
    byte[] ppEncoded = protectedPart.getEncoded();
    Sha256Digest hashFunction = new Sha256Digest();
    hashFunction.update(ppEncoded);
    return hashFunction.digest();
  }

  /**
   * Interprets the received ASN.1 sequence for a status.
   *
   * @param pkiStatusInfo the sequence with the encoded status to parse
   * @return the first argument of the sequence, if interpretation succeeds
   * @throws ParseException if the status is neither accepted, granted with mods nor waiting
   */
  private static int parseStatus(ASN1Sequence pkiStatusInfo) throws ParseException {
    int status = ((ASN1Integer) pkiStatusInfo.get(0)).getValue().
        intValue();
    
    // accepted (0), granted with mods (1) and waiting (3) are no errors
    if (0 == status || 1 == status || 3 == status) {
      return status;
    }
    
    String errorMsg = statusText(status);
    
    for (int i = 1; i < pkiStatusInfo.size(); i++) {
      ASN1Object errorString = pkiStatusInfo.get(i);
      if (errorString instanceof ASN1Sequence) {
        ASN1Sequence statusStringSeq = (ASN1Sequence) errorString;
        for (int j = 0; j < statusStringSeq.size(); j++) {
          String statusString = statusStringSeq.get(j).toString();
          errorMsg += ", " + statusString;
        }
      } else {
        ASN1BitString failInfoBits = (ASN1BitString) errorString;
        // FailInfo is a bit string, so several failure bits may be set in one message
        for (int j = 0; j < 27; j++) {
          if (failInfoBits.isBitSet(j)) {
            errorMsg += ", " + failureInfoText(j);
          }
        }
      }
    }
    throw new ParseException(errorMsg, 0);
  }

  /**
   * Returns the certificates from a received certificate response: the issued certificate
   * first, followed by the CA certificates included in caPubs.
   *
   * @return the certificates included in the PKI certificate message
   */
  public Certificate2[] getCertificates() {
    return certificates;
  }
  
  /**
   * Indicates whether the PTC needs more time to respond.
   *
   * @return true if another message has to be sent to check on a certificate status
   */
  public boolean isPollRequired() {
    return pollRequired;
  }

  /**
   * Indicates whether the PTC has accepted the request but not answered it yet (status waiting
   * or a poll response), so that the client polls for the answer.
   *
   * @return true while the answer to the request is pending
   */
  public boolean isAccepted() {
    return pollRequired;
  }

  /**
   * Indicates whether the request has been granted with modifications.
   *
   * @return true if a certificate response had the status granted with mods
   */
  public boolean isGrantedWithMods() {
    return grantedWithMods;
  }

  /**
   * Returns the octet string carried with tag 4 in the header of the PkiMessage.
   *
   * @return the key identifier
   */
  public byte[] getSenderKeyId() {
    return senderKeyId;
  }

  // The following methods delegate to the PKIMessage sequence.
  
  @Override
  public byte[] getContentBytes() {
    return messageBody.getContentBytes();
  }
  
  @Override
  public void encode(OutputStream out) throws IOException {
    messageBody.encode(out);
  }
  
  @Override
  public byte[] getEncoded() {
    return messageBody.getEncoded();
  }
  
  @Override
  public long getEncodedLength() {
    return messageBody.getEncodedLength();
  }

  @Override
  public long getContentLength() {
    return messageBody.getContentLength();
  }

  @Override
  public String toDisplayString(String separator, boolean language) throws ParseException {
    return messageBody.toDisplayString(separator, language);
  }

  /**
   * Returns a String indicating the meaning of the status code in a PkiMessage returned by a PTC.
   *
   * @param code the number of the enumerator
   * @return a description of the status code
   */
  public static String statusText(int code) {
    switch (code) {
      case 0: {
        return "accepted";
      }
      case 1: {
        return "granted with mods";
      }
      case 2: {
        return "rejection";
      }
      case 3: {
        return "waiting";
      }
      case 4: {
        return "revocation warning";
      }
      case 5: {
        return "revocation notification";
      }
      case 6: {
        return "key update warning";
      }
      default:
        throw new IllegalArgumentException("CMP PKIStatus " + code + " is undefined.");
    }
  }
  
  /**
   * Returns a String indicating the meaning of the status code in a failed PkiMessage returned
   * by a PTC.
   *
   * @param code the index of one of the bit strings
   * @return a description of the failed status code
   */
  public static String failureInfoText(int code) {
    switch (code) {
      case 0: {
        return "badAlg";
      }
      case 1: {
        return "badMessageCheck";
      }
      case 2: {
        return "badRequest";
      }
      case 3: {
        return "badTime";
      }
      case 4: {
        return "badCertId";
      }
      case 5: {
        return "badDataFormat";
      }
      case 6: {
        return "wrongAuthority";
      }
      case 7: {
        return "incorrectData";
      }
      case 8: {
        return "missingTimeStamp";
      }
      case 9: {
        return "badPOP";
      }
      case 10: {
        return "certRevoked";
      }
      case 11: {
        return "certConfirmed";
      }
      case 12: {
        return "wrongIntegrity";
      }
      case 13: {
        return "badRecipientNonce";
      }
      case 14: {
        return "timeNotAvailable";
      }
      case 15: {
        return "unacceptedPolicy";
      }
      case 16: {
        return "unacceptedExtension";
      }
      case 17: {
        return "addInfoNotAvailable";
      }
      case 18: {
        return "badSenderNonce";
      }
      case 19: {
        return "badCertTemplate";
      }
      case 20: {
        return "signerNotTrusted";
      }
      case 21: {
        return "transactionIdInUse";
      }
      case 22: {
        return "unsupportedVersion";
      }
      case 23: {
        return "notAuthorized";
      }
      case 24: {
        return "systemUnavail";
      }
      case 25: {
        return "systemFailure";
      }
      case 26: {
        return "duplicateCertReq";
      }
      default:
        throw new IllegalArgumentException(
            "CMP PKIFailureInfo bit index " + code + " is undefined.");
    }
  }
}

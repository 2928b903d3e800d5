package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Class for generating the AES or Triple DES cipher used for the decryption of a PBES2
 * encrypted PKCS#8 file.
 */
public class Pbes2Decryptor {
  
  /**
   * AlgorithmIdentifier of the encryption algorithm used.
   * Used if we need to determine the initialization vector later.
   */
  private AlgorithmIdentifier encryptionAlgorithm;
  
  /** The OID the encryption algorithm used */
  private ObjectIdentifier encryptionScheme;
  
  /** Tells whether AES encryption is used using the variable key length */
  private boolean usesAes;
  
  /** Tells whether triple DES encryption is used instead of AES */
  private boolean usesTripleDes;
  
  /** The key size in bytes required by the algorithm */
  private int keyLength;
  
  /** The salt used in the Password based key derivation */
  private byte[] salt;
  
  /** The iteration count used in the Password based key derivation */
  private int iterationCount; 
  
  /** The hash algorithm used in the Password based key derivation */
  private Digest prf;
  
  /**
   * Constructs a new instance.
   *
   * @param encryptionParams the PBES2 parameters: key derivation function and encryption scheme
   * @throws ParseException if the parameters are malformed or use an unsupported algorithm
   */
  public Pbes2Decryptor(ASN1Sequence encryptionParams) throws ParseException {
    
    AlgorithmIdentifier keyDerivation = new AlgorithmIdentifier(
        (ASN1Sequence) encryptionParams.get(0));
    encryptionAlgorithm = new AlgorithmIdentifier((ASN1Sequence) encryptionParams.get(1));
    encryptionScheme = encryptionAlgorithm.getAlgorithm();

    if (encryptionScheme.equals(ObjectIdentifier.of(ObjectIdentifier.AES_256))) {
      usesAes = true;
      keyLength = 32;
    } else if (encryptionScheme.equals(ObjectIdentifier.of(ObjectIdentifier.AES_128))) {
      usesAes = true;
      keyLength = 16;
    } else {
      if (encryptionScheme.equals(ObjectIdentifier.of(ObjectIdentifier.TRIPLE_DES))) {
        usesTripleDes = true;
        keyLength = 24;
      } else {
        throw new ParseException("Encryption scheme " + encryptionScheme
            + " not supported in PBES2 in PKCS#8 decryption.", 0);
      }
    }

    ObjectIdentifier keyDerivationOid = keyDerivation.getAlgorithm();
    if (!keyDerivationOid.matches(ObjectIdentifier.PBKDF2)) {
      throw new ParseException("Cannot" + " decrypt the PKCS#8 file since the PBES2 key derivation"
          + " function is not PBKDF2 but: " + keyDerivationOid, 0);
    }

    ASN1Sequence keyDerivationParams = (ASN1Sequence) keyDerivation.getParameters();
    ASN1Object saltAsn1 = keyDerivationParams.get(0);
    if (!(saltAsn1 instanceof ASN1OctetString)) {
      throw new ParseException("Cannot" + " decrypt the PKCS#8 file since the PBKDF2 salt is of type: "
          + saltAsn1.getClass().getName(), 0);
    }
    try {
      salt = saltAsn1.getContentBytes();
    } catch (Exception e) {
      throw new ParseException("Salt decoding error during PKCS#8 decryption with"
          + " PBKDF2:" + e, 0);
    }
    iterationCount = ((ASN1Integer) keyDerivationParams.get(1)).getValue().
        intValue();

    ObjectIdentifier macAlgorithm = ObjectIdentifier.of(ObjectIdentifier.HMAC_SHA1);
    for (int i = 2; i < keyDerivationParams.size(); i++) {
      ASN1Object param = keyDerivationParams.get(i);
      if (param instanceof ASN1Integer) {
        keyLength = ((ASN1Integer) param).getValue().intValue();
      } else if (param instanceof ASN1Sequence) {
        macAlgorithm = new AlgorithmIdentifier((ASN1Sequence) param).getAlgorithm();
      } else {
        Logger.warn("Unknown parameter found" +
            " in PBKDF2 in PKCS#8 decryption");
      }
    }
    if (macAlgorithm.matches(ObjectIdentifier.HMAC_SHA256)) {
      prf = new Sha256Digest();
    } else {
      if (macAlgorithm.matches(ObjectIdentifier.HMAC_SHA1)) {
        prf = new Sha1Digest();
      } else {
        throw new ParseException("PRF " + macAlgorithm
            + " not supported in PKCS#8 decryption.", 0);
      }
    }
  }

  /**
   * Generates the cipher from the password and the encryption parameters saved in this instance.
   * The cipher is returned together with the initialization vector.
   *
   * @param password the password to use during the decryption
   * @return a pair of the initialization vector and the cipher to be used
   * @throws ParseException if the decoding of the parameters went wrong
   * @throws XmlCryptoException if the key cannot be derived or the cipher cannot be created
   */
  public Pair<byte[], SymmetricCipher> deriveCipher(String password)
      throws ParseException, XmlCryptoException {
    byte[] key = 
        Pbkdf2Hasher.deriveKey(new Pbkdf2Prf(prf), password.getBytes(StandardCharsets.UTF_8),
        salt, iterationCount, keyLength);
    SymmetricCipher cipherObject;
    byte[] iv;
    if (usesAes) {
      cipherObject = new AesCipher(key);
      try {
        iv = encryptionAlgorithm.getParameters().getContentBytes();
      } catch (Exception e) {
        throw new ParseException("PBES2 AES IV:" + e, 0);
      }
    } else {
      if (usesTripleDes) {
        cipherObject = new TripleDesCipher();
        ((TripleDesCipher) cipherObject).setKey(key);
        try {
          iv = encryptionAlgorithm.getParameters().getContentBytes();
        } catch (Exception e) {
          throw new ParseException("PBES2 Triple DES IV:" + e, 0);
        }
      } else {
        throw new ParseException("Encryption scheme " +
            encryptionScheme + " not supported in PBES2 in PKCS#8 decryption.", 0);
      }
    }
    return new Pair<>(iv, cipherObject);
  }
}

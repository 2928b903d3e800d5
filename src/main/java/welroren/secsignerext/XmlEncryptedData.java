package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Objects;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/** An XML EncryptedData element. It can be decrypted using the private key
 * of the receiver or created for a recipient's certificate.
 * The XML elements contains the encrypted XML data block
 * including the key information.
 *
 */
public class XmlEncryptedData extends XmlElement {

    /**
     * Set by both constructors. After decryption, it holds the decrypted UTF-8 text.
     */
    private String plainContent;
    /**
     * A fixed serialized form. toXmlString returns this string, so later changes to any tree are
     * not reflected.
     */
    private String encryptedXml;
    /**
     * Only the encrypting constructor sets this. It stays null after decryption. This object's own
     * tag is never set; the built tree is held here.
     */
    private XmlElement encryptedElement;

    /** Creates an in memory representation by decoding the given encrypted
     * data.
     *
     * @param encryptedData The encrypted {@link XmlElement} object.
     * @param keyHolder The object holding the private key of the address used for
     * encryption.
     * @throws ParseException Thrown if there were problems while parsing the encrypted data.
     * @throws XmlCryptoException Thrown if the session key or the content could not be decrypted.
     */
    public XmlEncryptedData(XmlElement encryptedData, PrivateKeyHolder keyHolder) throws ParseException, XmlCryptoException {
        // Each lookup below uses getChild by local name in any namespace. A missing child throws a
        // ParseException, and a duplicated child makes getChild throw.
        encryptedXml = encryptedData.toXmlString();
        XmlElement encryptMethod = encryptedData.getChild("EncryptionMethod");
        if (null == encryptMethod) {
            throw new ParseException("EncryptionMethod not found in EncrpytedData", 0);
        }
        String encryptAlgo = encryptMethod.getAttributeValue("Algorithm");
        if (null == encryptAlgo) {
            throw new ParseException("No Algorithm in EncryptionMethod", 0);
        }
        // Only AES-256-GCM content is accepted. Any other identifier is rejected before any key is
        // touched.
        if (!encryptAlgo.equals("http://www.w3.org/2009/xmlenc11#aes256-gcm")) {
            throw new ParseException("Unknown encr method " + encryptAlgo, 0);
        }
        XmlElement keyInfo = encryptedData.getChild("KeyInfo");
        if (null == keyInfo) {
            throw new ParseException("KeyInfo not found in EncryptedData", 0);
        }
        XmlElement encryptedKey = keyInfo.getChild("EncryptedKey");
        if (null == encryptedKey) {
            throw new ParseException("EncryptedKey not found in KeyInfo", 0);
        }
        XmlElement keyEncryptMethod = encryptedKey.getChild("EncryptionMethod");
        if (null == keyEncryptMethod) {
            throw new ParseException("EncryptionMethod not found in EncryptedKey", 0);
        }
        String keyEncryptAlgo = keyEncryptMethod.getAttributeValue("Algorithm");
        if (null == keyEncryptAlgo) {
            throw new ParseException("No Algorithm in KeyInfo-EncryptionMethod", 0);
        }
        // Only RSA-OAEP key transport is accepted.
        if (!keyEncryptAlgo.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
            throw new ParseException("Unknown key encr method " + keyEncryptAlgo, 0);
        }
        XmlElement digestMethod = keyEncryptMethod.getChild("DigestMethod");
        if (null == digestMethod) {
            throw new ParseException("DigestMethod not found in EncryptedKey-EncryptionMethod", 0);
        }
        String digestAlgo = digestMethod.getAttributeValue("Algorithm");
        if (null == digestAlgo) {
            throw new ParseException("No Algorithm in KeyInfo-EncryptionMethod-DigestMethod", 0);
        }
        // The digest must be SHA-256 to fit the OAEP transformation used below.
        if (!digestAlgo.equals("http://www.w3.org/2001/04/xmlenc#sha256")) {
            throw new ParseException("Unknown key encr method " + digestAlgo, 0);
        }
        XmlElement keyCipherData = encryptedKey.getChild("CipherData");
        if (null == keyCipherData) {
            throw new ParseException("CipherData not found in EncryptedKey", 0);
        }
        XmlElement keyCipherValue = keyCipherData.getChild("CipherValue");
        if (null == keyCipherValue) {
            throw new ParseException("CipherValue not found in CipherData", 0);
        }
        // implicit line separators are not allowed!
        String encryptedKeyBase64 = keyCipherValue.toXmlFragment();
        // The base64 text is read back as serialized in mode 1. The carriage-return reference and
        // newlines are removed so the decoder sees one continuous run.
        encryptedKeyBase64 = encryptedKeyBase64.replace("&#13;", "").replace("\n", "");
        byte encryptedKeyBytes[] = Base64Codec.decode(encryptedKeyBase64);
        XmlElement cipherDataElem = encryptedData.getChild("CipherData");
        if (null == cipherDataElem) {
            throw new ParseException("CipherData not found in EncryptedData", 0);
        }
        XmlElement cipherValueElem = cipherDataElem.getChild("CipherValue");
        if (null == cipherValueElem) {
            throw new ParseException("CipherValue not found in CipherData", 0);
        }
        // implicit line separators are not allowed!
        String encryptedContentBase64 = cipherValueElem.toXmlFragment();
        encryptedContentBase64 = encryptedContentBase64.replace("&#13;", "").replace("\n", "");
        byte encryptedContent[] = Base64Codec.decode(encryptedContentBase64);
        /* first decrypt the session key using the private address key */
        byte sessionKey[];
        try {
            // The key is re-encoded as PKCS#8 and rebuilt as an RSA key. Any failure, including a
            // non-RSA key, surfaces as an XmlCryptoException.
            byte[] privRsaKeyBytes = keyHolder.getPrivateKey().getEncoded();
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privRsaKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privKey = keyFactory.generatePrivate(privateKeySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            sessionKey = cipher.doFinal(encryptedKeyBytes);
        } catch (Exception ex) {
            throw new XmlCryptoException("Could not decrypt the session key: " + ex.getMessage(), ex);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec aesKeySpec = new SecretKeySpec(sessionKey, "AES");
            byte ivBytes[] = new byte[12]; // in case of AES GCM it´s 12 bytes
            // The decoded content is the 12-byte IV followed by the ciphertext, which ends in a
            // 16-byte tag. Example: 100 decoded bytes give a 12-byte IV, 88 bytes for doFinal and
            // 72 bytes of plain text.
            System.arraycopy(encryptedContent, 0, ivBytes, 0, ivBytes.length);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, gcmSpec);
            byte ciphertext[] = new byte[encryptedContent.length - 12];
            System.arraycopy(encryptedContent, 12, ciphertext, 0, encryptedContent.length - 12);
            // doFinal also verifies the tag, so altered data or a wrong key fails here.
            byte payload[] = cipher.doFinal(ciphertext);
            plainContent = new String(payload, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.error(ex);
            throw new XmlCryptoException("Can't decrypt XML content using AES-GCM: " + ex);
        }
    }

    /** This constructor creates a (so far supported) EncryptedData element for
     * a given plain text.
     *
     * @param plainText The plain text to be encrypted.
     * @param recipCert The recipient´s certificate whose public key encrypts the session key.
     * @param dsPrefix The XML namespace prefix used for the XML signature elements.
     * @param encPrefix The XML namespace prefix used for the XML encryption elements.
     * @param useNamespaces If true the XML namespaces will be declared on the {@link XmlElement} created.
     * @param rng the random numbers generator to generate the session key and IV. It is
     * recommended to use a <b>cryptographically secure</b> random number generator
     * @throws ParseException Thrown if there were problems while generating the encrypted data.
     * @throws XmlCryptoException Thrown if there were errors creating the cipher or performing crypto
     * operations.
     */
    public XmlEncryptedData(String plainText, Certificate2 recipCert, String dsPrefix, String encPrefix, boolean useNamespaces, @NotNull Random rng) throws ParseException, XmlCryptoException {
        plainContent = plainText;
        Objects.requireNonNull(rng, "Cannot create instance of XmlEncryptedData. Random object is null.");
        // A fresh key and IV are drawn for each instance. GCM must never reuse an IV with the same
        // key.
        byte sessionKey[] = new byte[32]; // AES-256 needs 32 bytes session key
        rng.nextBytes(sessionKey);
        /* use 12 bytes IV for AES GCM */
        byte ivBytes[] = new byte[12];
        rng.nextBytes(ivBytes);
        XmlElement encryptedData = new XmlElement(encPrefix, "EncryptedData");
        encryptedData.setAttribute("Type", "http://www.w3.org/2001/04/xmlenc#Element");
        // Without useNamespaces, the prefixes stay undeclared and must be declared by the
        // enclosing document.
        if (useNamespaces) {
            encryptedData.setAttribute("xmlns:" + encPrefix, "http://www.w3.org/2001/04/xmlenc#");
            encryptedData.setAttribute("xmlns:" + dsPrefix, "http://www.w3.org/2000/09/xmldsig#");
        }
        XmlElement encryptMethod = new XmlElement(encPrefix, "EncryptionMethod");
        encryptMethod.setAttribute("Algorithm", "http://www.w3.org/2009/xmlenc11#aes256-gcm");
        encryptedData.addChild(encryptMethod);
        XmlElement keyInfo = new XmlElement(dsPrefix, "KeyInfo");
        encryptedData.addChild(keyInfo);
        XmlElement encryptedKey = new XmlElement(encPrefix, "EncryptedKey");
        keyInfo.addChild(encryptedKey);
        XmlElement keyEncryptMethod = new XmlElement(encPrefix, "EncryptionMethod");
        keyEncryptMethod.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
        encryptedKey.addChild(keyEncryptMethod);
        // Created with the signature prefix. The decrypting constructor finds it by local name
        // only.
        XmlElement digestMethod = new XmlElement(dsPrefix, "DigestMethod");
        digestMethod.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
        keyEncryptMethod.addChild(digestMethod);
        XmlElement keyCipherData = new XmlElement(encPrefix, "CipherData");
        encryptedKey.addChild(keyCipherData);
        /* encrypt the session key using RSA with OAEP padding and MGF1P with SHA-256 */
        byte encryptedKeyBytes[];
        try {
            // The recipient key is parsed as an X.509 SubjectPublicKeyInfo and must be an RSA key.
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(recipCert.getPublicKeyInfo().getEncoded());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            encryptedKeyBytes = cipher.doFinal(sessionKey);
        } catch (Exception ex) {
            throw new XmlCryptoException("Could not encrypt the session key: " + ex.getMessage(), ex);
        }
        XmlElement keyCipherValue = new XmlElement(encPrefix, "CipherValue");
        keyCipherValue.addChild(new XmlText(new String(Base64Codec.encode(encryptedKeyBytes, false))));
        keyCipherData.addChild(keyCipherValue);
        byte encryptedContent[];
        try {
            /* encrypt the plain text using AES GCM with 128 bit tag (auth key) size */
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec aesKeySpec = new SecretKeySpec(sessionKey, "AES");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, gcmSpec);
            byte payload[] = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The IV is prepended to the ciphertext and tag, which is the layout the decrypting
            // constructor splits.
            encryptedContent = ByteArrays.concat(ivBytes, payload);
        } catch (Exception ex) {
            Logger.error(ex);
            throw new XmlCryptoException("Can't encrypt XML content using AES-GCM: " + ex);
        }
        XmlElement cipherData = new XmlElement(encPrefix, "CipherData");
        encryptedData.addChild(cipherData);
        XmlElement contentCipherValue = new XmlElement(encPrefix, "CipherValue");
        contentCipherValue.addChild(new XmlText(new String(Base64Codec.encode(encryptedContent, false))));
        cipherData.addChild(contentCipherValue);
        // Serialized once, after the tree is complete.
        encryptedXml = encryptedData.toXmlString();
        encryptedElement = encryptedData;
    }

    @Override
    public String toXmlString() {
      return encryptedXml;
    }

    /** The created XML element containing all XMLEnc information.
     */
    public XmlElement getEncryptedElement() {
        return encryptedElement;
    }

    /** Returns the plain text content that was encrypted or decrypted.
     *
     * @return The plain text content or null.
     */
    public String getPlainContent() {
        return plainContent;
    }

}

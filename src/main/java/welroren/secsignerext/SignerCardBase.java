/*
 * Drives a smart card that holds a PKCS#15 structure through a javax.smartcardio channel. When
 * asked, the constructor reads the object directory, the private key, PIN and certificate
 * directories and the token info. It stores the file paths, key references and PIN descriptions it
 * finds in fields. Later calls use that state to select the right directory and then build ISO
 * 7816 APDUs for signing, deciphering, reading certificates, and verifying, changing or unblocking
 * PINs. Subclasses supply key selection, secure messaging and extended-length choices, and may
 * override the key classification and reselect hooks. The fallback flag, switched on once by a
 * 64A8 answer, is handed to the later path selections.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import javax.smartcardio.CardChannel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class for signer cards with a PKCS#15 structure.
 */
public abstract class SignerCardBase extends CardBase implements SignerCard {

    /**
     * AID of the signature application.
     */
    private static final byte[] appAid = new byte[] { (byte) 0xe8, 0x28, (byte) 0xbd, 0x08, 0x0f, (byte) 0xa0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4e};

    /**
     * Set by readAuthCertificate to the length of the modulus array of the certificate it returns;
     * keeps its previous value when that certificate cannot be parsed.
     */
    protected int cardCounter;

    /**
     * PKCS#15 signature certificate path.
     */
    private FilePath signCert;

    /**
     * Path of the optional authentication certificate.
     */
    private FilePath authCert;

    /**
     * Path of the certificate whose CDF ID matched the decryption key's ID; null when none
     * matched, and readDecryptCertificate then returns null.
     */
    private FilePath decryptCert;

    /**
     * Paths of the CA certificates and other certificates.
     */
    private Collection<FilePath> caCerts = new LinkedList<FilePath>();

    /**
     * All certificates contained in PKCS#15 structures on the token, indexed by label.
     */
    private Map<String, FilePath> certsByLabel = new Hashtable<String, FilePath>();

    /**
     * Raw signature certificate bytes kept after the first read, so later calls to
     * readSignCertificate send no APDUs.
     */
    private byte[] cachedSignCert;

    /**
     * Subject of the selected certificate.
     */
    protected String certSubject;

    /**
     * Key reference of the signing key.
     */
    protected byte[] signKeyId;

    /**
     * Key reference of authentication key.
     */
    protected byte[] authKeyId;

    /**
     * Key reference of the decryption key from the PrKDF; when it is null, decryption uses the
     * authentication key and then the signing key.
     */
    private byte[] decryptKeyId;

    /**
     * Usage flags of the key chosen as signing key during PrKDF parsing, kept for subclasses.
     */
    protected ASN1BitString keyUsage;

    /**
     * Directory of the signing key, taken from the [1] attributes of its PrKDF entry; when it is
     * null or empty, the select helpers send nothing.
     */
    protected FilePath signPath;

    /**
     * Directory of the authentication key; it stays null when the PrKDF has no key classed as
     * authentication key.
     */
    protected FilePath authPath;

    /**
     * Directory of the decryption key, used by selectDecryptPath and decryptPayload.
     */
    private FilePath decryptPath;

    /**
     * PIN from the AODF that guards the signing key; it also stands in for the authentication PIN
     * in every getter that falls back when authPin is null.
     */
    protected PinInfo signPin;

    /**
     * Set when a PIN's ID equals the decryption key's auth ID; only its PUK link is made here.
     */
    private PinInfo decryptPin;

    /**
     * Null when no AODF PIN matched the authentication key's auth ID. The change, unblock and
     * secure verify methods for the authentication PIN then throw, while the getters use signPin.
     */
    protected PinInfo authPin;

    /**
     * Parameters passed on file selection.
     */
    private byte protocolCla, protocolIns;

    /**
     * Set to true once a file selection failed with status 64A8 and had to be repeated in fallback mode.
     */
    private boolean useFallback;
    
    /**
     * Sent as P1 of INTERNAL AUTHENTICATE in decipher; subclasses may assign a different value.
     */
    protected byte keyRef = (byte) 0x10;
    
    /**
     * Set only after verifyAuth or verifyPinForAuth returns from the PIN check without an
     * exception; nothing in this class clears it.
     */
    protected boolean authenticated;

    /**
     * Label of each certificate entry found in the CDF files, in reading order, duplicates
     * included.
     */
    private Collection<String> certNames = new LinkedList<String>();

    /**
     * Label read from EF.TokenInfo; stays null when the optional label element is absent.
     */
    private String tokenLabel;

    /**
     * Serial number octets from EF.TokenInfo; null when element 1 is not an octet string.
     */
    private byte[] tokenSerial;

    /**
     * @param channel Card channel to use
     * @param init Initialize card structures by reading PKCS#15 and caching data.
     */
    protected SignerCardBase(CardChannel channel, byte protocolCla, byte protocolIns, boolean init) throws ApduException, ServiceException {
        // The channel is handed to the base class before any command is sent.
        super(channel);

        this.protocolCla = protocolCla;
        this.protocolIns = protocolIns;

        // With init false no card traffic happens here, so the paths, key IDs and PINs stay null
        // until readPkcs15 is called.
        if (init) {
            resetSelection();
            try {
                readPkcs15();
            }
            catch (Exception ex) {
                Logger.error(ex);
                throw new ApduException(0x6a, -127, ex.toString());
            }
        }
    }

    /**
     * Calls this(channel, protocolCla, 0, true).
     */
    protected SignerCardBase(CardChannel channel, byte protocolCla) throws ApduException, ServiceException {
        // Delegates with protocol INS 0 and full initialization.
        this(channel, protocolCla, (byte) 0, true);
    }

    /**
     * Hook: returning true makes selectPath, selectSignPath, selectAuthPath and
     * readAuthCertificate call resetSelection before each selection.
     */
    protected boolean needsReselect() {
        return false;
    }

    protected void selectPath(FilePath filePath) throws ApduException, ServiceException {
        // A null or empty path sends nothing, so the card's current selection stays in place.
        if (null == filePath || filePath.getPath().length <= 0) {
            return;
        }

        if (needsReselect()) {
            resetSelection();
        }

        // The constant 0x0c fills the position that the protocolIns field takes in other calls;
        // the fallback flag from parsing carries over.
        selectPathFile(filePath.getPath(), protocolCla, (byte) 0x0c, useFallback);
    }

    /**
     * Does the same as selectPath, using the signing key's directory.
     */
    protected void selectSignPath() throws ApduException, ServiceException {
        if (null == signPath || signPath.getPath().length <= 0) {
            return;
        }

        if (needsReselect()) {
            resetSelection();
        }

        selectPathFile(signPath.getPath(), protocolCla, (byte) 0x0c, useFallback);
    }

    protected void selectAuthPath() throws ApduException, ServiceException {
        // Falls back to the signing key's directory when no authentication key ID was found,
        // matching the key that decrypt chooses.
        FilePath path = authKeyId == null ? signPath : authPath;

        if (null == path || path.getPath().length <= 0) {
            return;
        }        

        if (needsReselect()) {
            resetSelection();
        }
        
        selectPathFile(path.getPath(), protocolCla, (byte) 0x0c, useFallback);
    }

    /**
     * Picks the directory in the order decryption key, authentication key, signing key, as
     * decryptPayload does for the key. Unlike the other helpers, it always resets selection first.
     */
    protected void selectDecryptPath() throws ApduException, ServiceException {
        FilePath p = decryptPath;
        byte[] dKeyId = decryptKeyId;
        if (null == dKeyId) {
            dKeyId = authKeyId;
            p = authPath;
        }
        // Reached only when neither a decryption nor an authentication key ID was found.
        if (null == dKeyId) {
            p = signPath;
        }
        // A null path skips both the reset and the selection.
        if (null != p) {
            resetSelection();
            selectPathFile(p.getPath(), protocolCla, (byte) 0x0c, useFallback);
        }
    }

    protected void selectApplication() throws ApduException, ServiceException {
        // Five header bytes (CLA, INS, P1, P2, Lc) followed by the 15-byte AID, so 20 bytes in
        // total; no Le is sent.
        byte[] apdu = new byte[5 + appAid.length];
        apdu[0] = 0x00; // CLA
        apdu[1] = (byte) 0xA4; // SELECT FILE
        // P1 04 selects by DF name. P2 0C asks the card for no response data.
        apdu[2] = 0x04;
        apdu[3] = 0x0c;
        apdu[4] = (byte) appAid.length;
        System.arraycopy(appAid, 0, apdu, 5, appAid.length);
        byte[] resp = transmit(apdu);
        // Any status other than 9000 throws, with the AID in hex in the message.
        if (resp[resp.length - 2] != (byte) 0x90 || resp[resp.length - 1] != (byte) 0x00) {
            throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.formatWithArg(13000069, HexUtil.toHex(appAid)));
        }
    }

    /**
     * Selects the SigG application (DF.SigG).
     */
    protected void selectSigGApplication() throws ApduException, ServiceException {
        // The master file is selected first, then the application by DF name with a 6-byte AID and
        // P2 0C; any status other than 9000 throws.
        selectMasterFile();
        byte[] apdu = new byte[]{0x00, (byte)0xA4, 0x04, 0x0C, 0x06, (byte)0xD2, 0x76, 0x00, 0x00, 0x66, 0x01};
        
        byte[] response = transmit(apdu);
        if (response[response.length - 2] != (byte)0x90 || response[response.length - 1] != 0x00) {
            throw new ApduException(response[response.length - 2], response[response.length - 1], "Cannot select SigG Application.");
        }

    }

    /**
     * dataOrHash serves as the PIN for prepareSign, which selects the signing directory and sends
     * VERIFY. The signature then follows with inputIsHash false, so no second PIN entry is
     * requested.
     */
    @Override
    public byte[] signHash(byte[] readerName, byte[] hashAlgOid, Digest digest, boolean externalDigest, byte[] dataOrHash) throws ApduException, ServiceException {
    	prepareSign(dataOrHash);
        return computeSignatureSecure(readerName, hashAlgOid, digest, externalDigest, false, null);
    }

    public byte[] computeSignatureSecure(byte[] readerName, byte[] hashAlgOid, Digest digest, boolean externalDigest, boolean inputIsHash, Digest algorithm)
            throws ApduException, ServiceException {
        // Only when inputIsHash is true is the signature PIN first collected on the reader through
        // verifyAuthPin.
        if (inputIsHash) {
            verifyAuthPin(algorithm);
        }
        // The first argument goes on to signWithPath, which sends it as data when externalDigest
        // is true. The signing key's path and ID are used, with the protection flag set.
        return signWithPath(readerName, hashAlgOid, externalDigest, signPath, signKeyId, true);
    }

    /**
     * Computes a signature for the specified data after verifying the signature PIN.
     */
    @Override
    public byte[] signWithCallback(byte[] dataOrHash, byte[] hashAlgOid, Digest digest, boolean externalDigest, Digest algorithm) throws ApduException, ServiceException {
        // dataOrHash goes in the first position, where signWithPath treats it as the data to sign
        // when externalDigest is true. inputIsHash true requests a PIN entry before signing.
        return computeSignatureSecure(dataOrHash, hashAlgOid, digest, externalDigest, true, algorithm);
    }

    /**
     * Uses the authentication key, or the signing key if there is none.
     */
    @Override
    public byte[] decrypt(byte[] dataOrHash) throws ApduException, ServiceException {
        // Selection and key come from the same fallback, so INTERNAL AUTHENTICATE goes to the key
        // in the directory that was just selected.
        selectAuthPath();
        return decipher(dataOrHash, authKeyId == null ? signPath : authPath, authKeyId == null ? signKeyId : authKeyId);
    }

    @Override
    public void prepareSign(byte[] pinBlock) throws ApduException, ServiceException {
    	// Selecting first lets VERIFY reach the PIN in that directory; verifyPinCommand then
    	// checks pinBlock against signPin's length limits and padding.
    	selectSignPath();
    	verifyPinCommand(signPin, pinBlock);    	
    }
    
    /**
     * Verifies the signature PIN.
     */
    protected void verifyAuthPin(Digest algorithm) throws ApduException, ServiceException {
        // Uses signPin with the VERIFY form (isSignRequest false) of the PIN-pad command.
        selectSignPath();
        verifyPinWith(signPin, false, algorithm);
    }
    
    /**
     * Verifies the signature PIN.
     */
    protected void verifySignPin(boolean isSignRequest, Digest algorithm) throws ApduException, ServiceException {
        // isSignRequest true turns the PIN-pad command into CHANGE REFERENCE DATA with P1 01, as
        // set up in verifyPinWith.
        selectSignPath();
        verifyPinWith(signPin, isSignRequest, algorithm);
    }

    /**
     * Verifies the authentication PIN, or the signature PIN if there is no authentication PIN.
     */
    @Override
    public void verifyAuth(byte[] pin) throws ApduException, ServiceException {
        selectAuthPath();
        // A wrong PIN throws before authenticated is set.
        verifyPinCommand(authPin != null ? authPin : signPin, pin);
        authenticated = true;
    }

    @Override
    public boolean verifyPin(Digest algorithm) throws ApduException, ServiceException {
        // Sends the plain VERIFY form, so the authentication PIN, or signPin when there is none,
        // is entered on the reader.
        return verifyPinForAuth(false, algorithm);
    }

    public boolean verifyPinForAuth(boolean isSignRequest, Digest algorithm) throws ApduException, ServiceException {
        // Always returns true when it returns, because every failing status throws inside
        // verifyPinWith.
        selectAuthPath();
        verifyPinWith(authPin != null ? authPin : signPin, isSignRequest, algorithm);
        authenticated = true;
        return true;
    }

    /**
     * @return true once the authentication PIN was verified
     */
    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Returns its argument unchanged; readSignCertificate passes the raw certificate through it.
     */
    protected static byte[] identity(byte[] data) {
        return data;
    }

    /**
     * Resets the file selection before the certificate is read.
     */
    protected void ensureSelected() throws ServiceException, ApduException {
        // Hook called before the signature certificate is read; by default it only resets the
        // selection.
        resetSelection();
    }

    @Override
    public byte[] readSignCertificate() throws ApduException, ServiceException {
        // Only the first call selects and reads the file; later calls return the cached array.
        if (null == cachedSignCert) {
            if (null == signCert) {
                // signCert is null when no CDF entry's ID matched the signing key's ID, or when
                // readPkcs15 never ran.
                throw new ServiceException(Messages.getText(13000047));
            }
            ensureSelected();
            // selectPathFile's result is what readBinary reads from, together with the minimum
            // length from the certificate's PKCS#15 path entry.
            byte[] cert = readBinary(selectPathFile(signCert.getPath(), protocolCla, protocolIns, useFallback), signCert.getMinLength(), false);
            try {
                cachedSignCert = identity(cert);
                DistinguishedName subject = new Certificate2(cachedSignCert).getSubjectName();
                // Keeps the subject's given name, or null when the certificate has no subject
                // name; a parse failure becomes a ServiceException.
                certSubject = null == subject ? null : subject.getGivenName();
            }
            catch (Exception ex) {
                Logger.error(ex);
                throw new ServiceException(Messages.getText(13000048) + ex);
            }

        }
        return cachedSignCert;
    }

    @Override
    public byte[] readAuthCertificate() throws ApduException, ServiceException {
        byte[] cfData;
        if (null == authCert) {
            // Without an authentication certificate, the signature certificate, read or cached by
            // readSignCertificate, is returned instead.
            cfData = readSignCertificate();
        }
        else {
            if (needsReselect()) {
                resetSelection();
            }

            // Nothing caches this certificate, so each call reads it from the card again.
            cfData = readBinary(selectPathFile(authCert.getPath(), protocolCla, protocolIns, useFallback), authCert.getMinLength(), false);

        }
        try {
            // A parse failure is ignored so the bytes are still returned; cardCounter then keeps
            // its previous value.
            cardCounter = new Certificate2(cfData).getModulus().length;
        }
        catch (Exception ex) {
        }

        return cfData;
    }
    
    public byte[] readDecryptCertificate() throws ApduException, ServiceException {
        // Resets the selection and reads the certificate again on each call; returns null when the
        // CDF named no decryption certificate.
        if (null != decryptCert) {
            resetSelection();
            return readBinary(selectPathFile(decryptCert.getPath(), protocolCla, protocolIns, useFallback), decryptCert.getMinLength(), false);
        }
        return null;
    }

    /**
     * Decrypts with the decryption key, falling back to the authentication key and then to the signing key.
     *
     * @param encContent
     */
    @Override
    public byte[] decryptPayload(byte[] encContent) throws ApduException, ServiceException {
        // Selection and key choice follow the same fallback order; the chosen ID and path go to
        // signRaw, which sends PSO DECIPHER.
        selectDecryptPath();
        FilePath p = decryptPath;
        byte[] dKeyId = decryptKeyId;
        if (null == dKeyId) {
            dKeyId = authKeyId;
            p = authPath;
        }
        if (null == dKeyId) {
            dKeyId = signKeyId;
            p = signPath;
        }
        return signRaw(encContent, p, dKeyId);             
    }
    
    @Override
    public void changeSignPin(byte[] oldPin, byte[] newPin) throws ApduException, ServiceException {
        // The bounds are signPin's AODF minLength and maxLength, with maxLength falling back to
        // storedLength when absent. They are checked on the raw PIN before any format 2
        // conversion. Example: minLength 6 and a 5-byte new PIN throw with code 1034.
        if (newPin.length < getSignMinLen()) {
            throw new ServiceException(1034, Messages.getText(13000015) + ": " + getSignMinLen());
        }
        if (newPin.length > getSignMaxLen()) {
            throw new ServiceException(1035, Messages.getText(13000016) + ": " + getSignMaxLen());
        }
        selectSignPath();
        // The card gets CHANGE REFERENCE DATA with the old and new PIN; resetPinApdu pads them
        // when the PIN requires it.
        resetPinApdu(signPin, oldPin, newPin);
    }

    @Override
    public void changeAuthPin(byte[] oldPin, byte[] newPin) throws ApduException, ServiceException {
        // This method does not fall back to signPin: without an authentication PIN it throws
        // before any APDU.
        if (null == authPin) {
            throw new ApduException(0x6a, -127, Messages.getText(13000050));
        }
        if (newPin.length < getAuthMinLen()) {
            throw new ServiceException(1034, Messages.getText(13000015) + ": " + getAuthMinLen());
        }
        if (newPin.length > getAuthMaxLen()) {
            throw new ServiceException(1035, Messages.getText(13000016) + ": " + getAuthMaxLen());
        }
        selectAuthPath();
        resetPinApdu(authPin, oldPin, newPin);
    }

    @Override
    public void unblockAuthPin() throws ApduException, ServiceException {
        if (null == authPin) {
            throw new ApduException(0x6a, -127, Messages.getText(13000050));
        }
        selectAuthPath();
        // -1 sizes the old-PIN slot of the PIN-pad template to the stored length; the reader
        // collects both entries for CHANGE REFERENCE DATA.
        sendVerify(authPin, -1);
    }    
    
    @Override
    public void resetAuthPin(byte[] pukBlock, byte[] newPin) throws ApduException, ServiceException {
        // Sends RESET RETRY COUNTER for authPin with its linked PUK, without selecting a directory
        // first. sendResetPin throws when no PUK was linked.
        sendResetPin(authPin, authPin.getPuk(), pukBlock, newPin);        
    }
    
    @Override
    public void verifyPinSecure() throws ApduException, ServiceException {
        if (null == authPin) {
            throw new ApduException(0x6a, -127, Messages.getText(13000050));
        }
        // PIN-pad unblock of the authentication PIN. P1 is 01 when isAuthUnblockWithNewPin is
        // false, because the flag passed is its negation.
        sendUnblockSecure(authPin, authPin.getPuk(), !isAuthUnblockWithNewPin());
    }
    
    @Override
    public boolean hasPuk() {
        // False without an authentication PIN; otherwise true only when linkPuk found a PUK for
        // it.
        if (null == authPin) {
            Logger.debug(Messages.getText(13000050));
            return false;
        }
        return null != authPin.getPuk();
    }
    
    @Override
    public boolean hasNoAuthPin() {
        return authPin == null;
    }

    @Override
    public String getPinName() {
        // Names the PIN that the authentication operations use: authPin if present, else signPin.
        return (authPin == null ? signPin : authPin).getName();        
    }
    
    /**
     * Parses EF.ODF (file 5031) to locate the directories, then reads the PrKDF, PuKDF, AODF and
     * every CDF file, in that order, and finally EF.TokenInfo. The order matters: the AODF pass
     * matches PINs against auth IDs gathered from the PrKDF, and the CDF pass matches certificates
     * against key IDs from the PrKDF. A missing PrKDF, CDF or AODF throws a ServiceException, and
     * so does any parse failure after the ODF.
     */
    protected void readPkcs15() throws ApduException, ServiceException {
        // Each directory is kept as the list of 16-bit file IDs of its path; certificates may be
        // spread over several directory files.
        int[] prKdf = null;
        int[] puKdf = null;
        List<int[]> cdf = new ArrayList<int[]>();
        int[] aodf = null;
        try {
            byte[] df20 = null;
            try {
                df20 = selectFile(0x5031, protocolCla, protocolIns, useFallback);
            }
            catch (ApduException ex) {
                // A 64A8 answer turns on useFallback for all later selections and retries once.
                // Other APDU errors leave df20 null, and the ODF read then fails inside the outer
                // try.
                if (ex.getStatusWord() == 0x64a8) {
                    useFallback = true;
                    df20 = selectFile(0x5031, protocolCla, protocolIns, useFallback);
                }
            }
            byte[] odfBytes = readBinary(df20, 0, true);
            ByteArrayInputStream iStream = new ByteArrayInputStream(odfBytes);
            // isEndOfData stops at a next byte of 00 or FF, so filler after the last record is not
            // parsed as ASN.1.
            while (iStream.available() > 0 && !isEndOfData(iStream)) {
                ASN1TaggedObject odf = (ASN1TaggedObject) AsnReader.read(iStream);
                FilePath path = new FilePath((ASN1Sequence) odf.getObject());
                // Context tags follow the PKCS#15 ODF choice: [0] private keys, [1] public keys,
                // [4] to [6] certificates, [8] authentication objects. Other tags are skipped, and
                // a repeated [0], [1] or [8] keeps the last path.
                switch (odf.getTagNo()) {
                case 0: {
                    prKdf = path.getPath();
                    break;
                }
                case 1: {
                    puKdf = path.getPath();
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    cdf.add(path.getPath());
                    break;
                }
                case 8: {
                    aodf = path.getPath();
                    break;
                }
                }
            }
        }
        catch (Exception ex) {
            // A failure while reading the ODF is only logged and then shows up as one of the
            // missing-directory errors below.
            Logger.debug("pkcs15 ODF: " + ex);
        }
        if (null == prKdf) {
            throw new ServiceException(Messages.formatWithArg(13000052, "PrKDF"));

        }
        if (cdf.isEmpty()) {
            throw new ServiceException(Messages.formatWithArg(13000052, "CDF"));
        }
        if (null == aodf) {
            throw new ServiceException(Messages.formatWithArg(13000052, "AODF"));
        }

        // For each key class: the ID from the common key attributes, used to match certificates,
        // and the auth ID that links the key to a PIN in the AODF.
        byte[] signKeyRef = null, authKeyRef = null, decryptKeyRef = null;
        byte[] signAuthId = null, authAuthId = null, decryptAuthId = null;
        try {
            byte[] prKdfBytes = readBinary(selectPathFile(prKdf, protocolCla, protocolIns, useFallback), 0, true);

            ByteArrayInputStream iStream = new ByteArrayInputStream(prKdfBytes);

            int keyNum = 0;
            while (iStream.available() > 0 && !isEndOfData(iStream)) {
                ASN1Object obj = AsnReader.read(iStream);

                if (obj instanceof ASN1TaggedObject) {
                    // A context-tagged record is unwrapped to its inner SEQUENCE, universal tag
                    // 0x10.
                    obj = ((ASN1TaggedObject) obj).getObject(0x10);
                }

                ASN1Sequence prKey = (ASN1Sequence) obj;
                // True only for a PrKDF holding exactly one key, that is, the first record
                // followed by nothing but end of data. The default isSigningKey takes such a lone
                // key as the signing key whatever its usage bits.
                boolean first =  keyNum == 0 && isEndOfData(iStream);
                ASN1Sequence objSeq = (ASN1Sequence) prKey.get(0);

                String label = null;
                ASN1Object obj2 = objSeq.get(0);
                // A label is taken only when the first common object attribute is IA5 text;
                // otherwise obj2 is cleared, so the skip message logs null.
                if (obj2 instanceof Asn1Ia5Text) {
                    label = obj2.toString();
                    Logger.debug("prKey=" + label);
                }
                else {
                    obj2 = null;
                }
                // The auth ID is the first octet string among the first three common object
                // attributes; without one the key cannot be tied to a PIN.
                byte[] authId = getAuthId(objSeq);
                if (null == authId) {
                    Logger.debug("pkcs15 authId null");
                }

                objSeq = (ASN1Sequence) prKey.get(1);
                // First element of the common key attributes, the key's ID, which the CDF pass
                // compares with each certificate's ID.
                byte[] keyRef = objSeq.get(0).getContentBytes();
                ASN1BitString keyUsage = (ASN1BitString) objSeq.get(1);
                StringBuilder builder = new StringBuilder();
                // Bits 0 to 19 are collected only for the log line.
                for (int i = 0; i < 0x14; i++) {
                    if (keyUsage.isBitSet(i)) {
                        builder.append(i + " ");
                    }
                }
                Logger.debug("PKCS#15 key usage bits " + builder);

                // Classes are exclusive, with precedence signing, then authentication, then
                // decryption. Under the default tests a key with both bits 9 and 2 is only the
                // signing key, and a later key of the same class overwrites the earlier one.
                boolean foundSignKey = isSigningKey(keyUsage, label, first);

                boolean foundAuthKey = !foundSignKey && isAuthKey(keyUsage, label, first);

                boolean foundDecryptKey = !foundSignKey && !foundAuthKey && isDecryptionKey(keyUsage, label, first);

                byte[] keyId = null;
                // The key reference is the first INTEGER from index 2 on, after ID and usage;
                // optional attributes before it are passed over.
                for (int i = 2; i < objSeq.size(); i++) {
                    ASN1Object attr = objSeq.get(i);
                    if (attr instanceof ASN1Integer) {
                        keyId = ((ASN1Integer) attr).getContentBytes();
                        break;
                    }
                }
                
                if (null == keyId) {
                    Logger.warn("prKeyID not found for " + label);
                }
                FilePath keyPath = null;
                // The path comes from the [1] class attributes, and only when its first element is
                // a SEQUENCE; a later [1] element overrides an earlier one.
                for (int i = 2; i < prKey.size(); i++) {
                    ASN1TaggedObject to = (ASN1TaggedObject) prKey.get(i);
                    if (to.getTagNo() != 1) {
                        continue;
                    }
                    ASN1Object obj3 = ((ASN1Sequence) to.getObject()).get(0);
                    if (obj3 instanceof ASN1Sequence) {
                        keyPath = new FilePath((ASN1Sequence) obj3);
                    }
                }
                Logger.debug("Private key reference " + (keyId == null ? "null" : HexUtil.toHex(keyId)));
                Logger.debug("Private key path " + keyPath);
                // Only the chosen class's fields change; this.keyUsage records the usage of the
                // signing key alone.
                if (foundSignKey) {
                    signKeyRef = keyRef;
                    signPath = keyPath;
                    signKeyId = keyId;
                    this.keyUsage = keyUsage;
                    signAuthId = authId;
                    Logger.debug("signAuthId = " + HexUtil.toHex(signAuthId));
                }
                else if (foundAuthKey) {
                    authKeyRef = keyRef;
                    authPath = keyPath;
                    authKeyId = keyId;
                    authAuthId = authId;
                    Logger.debug("authAuthId = " + HexUtil.toHex(authAuthId));
                } else if(foundDecryptKey) {
                    decryptKeyRef = keyRef;
                    decryptPath = keyPath;
                    decryptKeyId = keyId;
                    decryptAuthId = authId;
                    Logger.debug("decryptAuthId = " + HexUtil.toHex(decryptAuthId));
                }
                else {
                    Logger.debug("skip prKey " + obj2);
                }
                keyNum++;
            }
        }
        catch (Exception ex) {
            Logger.debug("pkcs15 PrKDF: " + ex);
            throw new ServiceException(ex.toString(), ex);
        }

        // Read Public Key Directory, but do not store.
        if (null != puKdf) {
            // A parse error in the public key directory still aborts initialization with a
            // ServiceException.
            try {
                byte[] puKdfBytes = readBinary(selectPathFile(puKdf, protocolCla, protocolIns, useFallback), 0, true);

                ByteArrayInputStream iStream = new ByteArrayInputStream(puKdfBytes);

                while (iStream.available() > 0 && !isEndOfData(iStream)) {
                    AsnReader.read(iStream);
                }
            }
            catch (Exception ex) {
                Logger.debug("pkcs15 PuKDF: " + ex);
                throw new ServiceException(ex.toString(), ex);
            }
        }

        // Read PIN information from the AODF.
        try {
            byte[] aodfBytes = readBinary(selectPathFile(aodf, protocolCla, protocolIns, useFallback), 0, true);

            ByteArrayInputStream iStream = new ByteArrayInputStream(aodfBytes);

            // PIN objects not matched to a key, possibly PUKs
            Hashtable<BinaryValue, PinInfo> pukTable = new Hashtable<BinaryValue, PinInfo>();

            while (iStream.available() > 0 && !isEndOfData(iStream)) {
                ASN1Object obj = AsnReader.read(iStream);

                // Tagged records are authentication objects other than PINs and are skipped; only
                // untagged SEQUENCE records are read as PIN objects.
                if (obj instanceof ASN1TaggedObject) {
                    ASN1TaggedObject to = (ASN1TaggedObject) obj;
                    Logger.debug("Ignoring auth object with tag " + to.getTagNo());
                    continue;
                }

                ASN1Sequence objSeq = (ASN1Sequence) obj;
                // The PIN's own ID is the first element of its class attributes; it is compared
                // below with the key auth IDs from the PrKDF.
                ASN1OctetString idObj = (ASN1OctetString) ((ASN1Sequence) objSeq.get(1)).get(0);
                byte[] pinId = idObj.getContentBytes();

                Logger.debug("Read PIN with ID " + HexUtil.toHex(pinId));

                ASN1Sequence pinIdSeq = (ASN1Sequence) objSeq.get(0);
                String pinName = pinIdSeq.get(0).toString();
                PinInfo pi = new PinInfo(pinName);
                // The auth ID inside the PIN's common object attributes names its unblocking PIN,
                // and linkPuk looks it up later.
                pi.setPukId(getAuthId(pinIdSeq));
                // PIN attributes are tagged [1]; when element 2 carries another tag, element 3 is
                // used instead.
                ASN1TaggedObject toFlags = (ASN1TaggedObject) objSeq.get(2);
                if (toFlags.getTagNo() != 1) {
                    toFlags = (ASN1TaggedObject) objSeq.get(3);
                }
                ASN1Sequence flagsSeq = (ASN1Sequence) toFlags.getObject();
                ASN1BitString flags = (ASN1BitString) flagsSeq.get(0);
                // PinFlags bit 5 (needs-padding) turns padding on; bit 1 (local) later sets the
                // top bit of P2 in getPinP2.
                pi.setPadEnabled(flags.isBitSet(5));
                pi.setLocalPin(flags.isBitSet(1));
                flags.isBitSet(6);
                // PinType 4 (ISO 9564-1) turns on format 2 PIN blocks, and types 1 and 2 are sent
                // as given; any other type aborts parsing. An EALightCardOS5Card instance is
                // always treated as type 4.
                int formatEncoding = ((ASN1Integer) flagsSeq.get(1)).getValue().intValue();
                if (this instanceof EALightCardOS5Card) {
                    formatEncoding = 4;
                }
                if (4 == formatEncoding) {
                    pi.setFormat2(true);
                }
                else if (1 != formatEncoding && 2 != formatEncoding) {
                    throw new ServiceException("pkcs15 pinType " + formatEncoding);
                }
                // minLength and storedLength are required elements; storedLength is also the
                // length that padding fills up to.
                pi.setMinLen(((ASN1Integer) flagsSeq.get(2)).getValue().intValue());
                final int storedLen = ((ASN1Integer) flagsSeq.get(3)).getValue().intValue();
                pi.setStoredLen(storedLen);
                // opt walks the optional tail maxLength, pinReference, padChar, lastPinChange and
                // path, in that order. Each step advances only when the element type matches, and
                // obj2 then holds the element at opt, or null past the end.
                int opt = 4;
                ASN1Object obj2 = null;
                boolean isMaxLenRead = false;
                if (opt < flagsSeq.size()) {
                    obj2 = flagsSeq.get(opt);
                    if (obj2 instanceof ASN1Integer) {
                        pi.setMaxLen(((ASN1Integer) obj2).getValue().intValue());
                        isMaxLenRead = true;
                        opt++;
                        if (opt < flagsSeq.size()) {
                            obj2 = flagsSeq.get(opt);
                        }
                        else {
                            obj2 = null;
                        }
                    }
                }
                // Without maxLength the stored length becomes the upper bound. Example:
                // storedLength 8 and no maxLength give maxLen 8.
                if (!isMaxLenRead) {
                    pi.setMaxLen(storedLen);
                }
                boolean isPinP2Read = false;

                if (null != obj2 && obj2 instanceof ASN1TaggedObject) {
                    // The tagged reference is unwrapped as an INTEGER with tag 2. Values outside
                    // -255 to 254 abort, and otherwise the low byte is kept. For an
                    // EALightCardOS5Card it is forced to 1.
                    long v = ((ASN1Integer) ((ASN1TaggedObject) obj2).getObject(2)).getValue().longValue();
                    if (v > 0xFE || v < -0xFF) {
                        throw new ServiceException("pinP2 range " + v);
                    }
                    if (this instanceof EALightCardOS5Card) {
                        v = 1;
                    }
                    pi.setPinP2((byte) v);
                    isPinP2Read = true;
                    opt++;
                    if (opt < flagsSeq.size()) {
                        obj2 = flagsSeq.get(opt);
                    }
                    else {
                        obj2 = null;
                    }
                }
                // With no reference, P2 starts from 0 before getPinP2 applies the local bit.
                if (!isPinP2Read) {
                    pi.setPinP2((byte) 0);
                }

                if (null != obj2 && obj2 instanceof ASN1OctetString) {
                    ASN1OctetString padByteObj = (ASN1OctetString) obj2;
                    // Only the first byte of the pad string is used; without one, padChar stays 0.
                    pi.setPadChar(padByteObj.getContentBytes()[0]);
                    opt++;
                    if (opt < flagsSeq.size()) {
                        obj2 = flagsSeq.get(opt);
                    }
                    else {
                        obj2 = null;
                    }
                }
                // lastPinChange is stepped over without being stored.
                if (null != obj2 && obj2 instanceof Asn1Time) {
                    opt++;
                    if (opt < flagsSeq.size()) {
                        obj2 = flagsSeq.get(opt);
                    }
                    else {
                        obj2 = null;
                    }
                }
                if (null != obj2 && obj2 instanceof ASN1Sequence) {
                    pi.setPath(new FilePath((ASN1Sequence) obj2));
                }

                // A PIN becomes signPin when no signing auth ID is known or its ID equals that
                // auth ID. Otherwise a matching ID makes it authPin or decryptPin, and any other
                // PIN goes into pukTable. With no signing auth ID each PIN overwrites signPin, so
                // the last one wins. Example: signAuthId 01 and authAuthId 02 with PIN IDs 01, 02
                // and 03 give signPin, authPin and a table entry under 03.
                if (null != signAuthId && !Arrays.equals(signAuthId, pinId)) {
                    if (Arrays.equals(authAuthId, pinId)) {
                        authPin = pi;
                        Logger.debug("AuthPIN " + pi);
                    }
                    else if (Arrays.equals(decryptAuthId, pinId)) {
                        decryptPin = pi;
                        Logger.debug("DecryptPIN " + pi);
                    }
                    else {
                    	// This can be a sign PIN or a PUK, but we do not know yet
                        Logger.debug("Possible PUK " + pi + ", pinID=" + HexUtil.toHex(pinId));
                        pukTable.put(new BinaryValue(pinId), pi);
                    }
                }
                else {
                    signPin = pi;
                    Logger.debug("SignPIN " + pi);
                }
            }
            // Linking waits until every PIN object is read, because a PUK may come after the PIN
            // that refers to it.
            linkPuk(signPin, pukTable);
            linkPuk(authPin, pukTable);
            linkPuk(decryptPin, pukTable);
        }
        catch (Exception ex) {
            Logger.debug("pkcs15 AODF: " + ex);
            throw new ServiceException(ex.toString(), ex);
        }

        try {
            // Certificates from all CDF files are matched against the key IDs collected from the
            // PrKDF.
            for (int[] p : cdf) {
                byte[] cdfBytes = readBinary(selectPathFile(p, protocolCla, protocolIns, useFallback), 0, true);

                ByteArrayInputStream iStream = new ByteArrayInputStream(cdfBytes);
                while (iStream.available() > 0 && !isEndOfData(iStream)) {
                    ASN1Sequence cert = (ASN1Sequence) AsnReader.read(iStream);
                    // Label and ID come from the common object and common certificate attributes,
                    // elements 0 and 1.
                    String certLabel = ((ASN1Sequence) cert.get(0)).get(0).toString();
                    Logger.debug("Pkcs#15 cert: " + certLabel);
                    certNames.add(certLabel);

                    ASN1Sequence seq2 = (ASN1Sequence) cert.get(1);
                    ASN1OctetString idObj = (ASN1OctetString) seq2.get(0);
                    byte[] id = idObj.getContentBytes();
                    ASN1Object obj2 = cert.get(2);
                    ASN1TaggedObject to = (ASN1TaggedObject) obj2;
                    // Type attributes are tagged [1]; when element 2 has another tag, element 3 is
                    // used.
                    if (to.getTagNo() != 1) {
                        obj2 = cert.get(3);
                        to = (ASN1TaggedObject) obj2;
                    }
                    boolean isCA = false;
                    // The optional BOOLEAN after the ID marks an authority certificate; it is
                    // checked before any key match.
                    if (seq2.size() > 1) {
                        obj2 = seq2.get(1);
                        if (obj2 instanceof ASN1Boolean) {
                            isCA = ((ASN1Boolean) obj2).getValue();
                        }
                    }
                    ASN1Sequence certSeq = (ASN1Sequence) to.getObject();

                    FilePath certPath = new FilePath((ASN1Sequence) certSeq.get(0));
                    // A repeated label keeps the path of the last certificate with that label.
                    certsByLabel.put(certLabel, certPath);

                    // Checks run in this order: CA flag, signing, authentication, then decryption
                    // key ID. An unmatched certificate also goes into caCerts, and a null key ID
                    // matches no non-null certificate ID.
                    if (isCA) {
                        caCerts.add(certPath);
                        Logger.debug("CA certificate: " + certLabel);
                    }
                    else if (Arrays.equals(signKeyRef, id)) {
                        this.signCert = certPath;
                        Logger.debug("SigCert: " + certLabel);
                    }
                    else if (Arrays.equals(authKeyRef, id)) {
                        authCert = certPath;
                        Logger.debug("AuthCert: " + certLabel);
                    }
                    else if (Arrays.equals(decryptKeyRef, id)) {
                        this.decryptCert = certPath;
                        Logger.debug("DecrCert: " + certLabel);
                    } 
                    else {
                        caCerts.add(certPath);
                        Logger.debug("OthrCert: " + certLabel);
                    }

                }
            }

        }
        catch (Exception ex) {
            Logger.debug("pkcs15 CDF: " + ex);
            throw new ServiceException(ex.toString(), ex);
        }

        // TokenInfo is read last; a failure there also fails initialization.
        readTokenInfo();
    }

    /**
     * Reads serial number and label from EF.TokenInfo.
     * @throws ApduException
     * @throws ServiceException
     */
    private final void readTokenInfo() throws ApduException, ServiceException {
        // readFile retries in fallback mode on 64A8, just as the ODF selection does.
        byte[] tokenBytes = readFile(0x5032);
        try {
            ASN1Sequence tokenInfo = (ASN1Sequence) AsnReader.read(tokenBytes);
            // Element 0 is the version. Serial, manufacturer ID and label are optional, so opt
            // advances only past elements that are present.
            int opt = 1;
            ASN1Object obj = tokenInfo.get(opt);
            if (obj instanceof ASN1OctetString) {
                tokenSerial = ((ASN1OctetString) obj).getOctets();
                opt++;
            }
            obj = tokenInfo.get(opt);
            if (obj instanceof Asn1Ia5Text) { // skip manufacturerID
                opt++;
            }
            obj = tokenInfo.get(opt);
            if (obj instanceof ASN1TaggedObject) {
                // The label is unwrapped from its tag as universal tag 0x0c and read as text. A
                // missing element or a type mismatch becomes a ServiceException.
                tokenLabel = ((Asn1Ia5Text) ((ASN1TaggedObject) obj).getObject(0x0c)).toString();
            }
        }
        catch (Exception ex) {
            throw new ServiceException(Messages.formatWithArg(13000053, "EFTokenInfo") + ex, ex);
        }
    }
    
    /**
     * @param name key label, may be null
     */
    protected boolean isSigningKey(ASN1BitString keyUsage, String name, boolean certless) {
        // Default rule: bit 9 (nonRepudiation in PKCS#15 key usage) or a lone key. Subclasses may
        // override it to use the label.
        return certless || keyUsage.isBitSet(9);
    }
    
    protected boolean isAuthKey(ASN1BitString keyUsage, String name, boolean certless) {
        // Default rule: bit 2 (sign). It is asked only when isSigningKey returned false.
        return keyUsage.isBitSet(2);
    }
    
    protected boolean isDecryptionKey(ASN1BitString keyUsage, String name, boolean certless) {
        // Default rule: bit 1 (decrypt). It is asked only when neither signing nor authentication
        // matched.
        return keyUsage.isBitSet(1);
    }

    /**
     * Selects and reads the file, retrying in fallback mode on status 64A8.
     * @throws ServiceException
     */
    protected byte[] readFile(int fileId) throws ApduException, ServiceException {
        byte[] file = null;
        try {
            file = selectFile(fileId, protocolCla, protocolIns, useFallback);
        }
        catch (ApduException ex) {
            // Other status words propagate unchanged. After 64A8 the flag stays true for later
            // selections, and a second failure propagates.
            if (ex.getStatusWord() == 0x64a8) {
                useFallback = true;
                file = selectFile(fileId, protocolCla, protocolIns, useFallback);
            }
            else {
                throw ex;
            }
        }
        // Reads the file from offset 0; the true flag is the same one each directory read in
        // readPkcs15 passes.
        return readBinary(file, 0, true);
    }

    protected byte[] getTokenSerial() {
        return tokenSerial;
    }

    protected String getTokenLabel() {
        return tokenLabel;
    }
    
    private static boolean isEndOfData(ByteArrayInputStream iStream) {
        // Peeks one byte with mark and reset so the stream position does not move; end of stream,
        // 00 and FF all count as the end.
        iStream.mark(1);
        int next = iStream.read();
        iStream.reset();
        return next < 0 || next == 0xFF || next == 0x00;
    }

    /**
     * Returns the first octet string among the first three elements.
     * @throws IOException 
     */
    private static byte[] getAuthId(ASN1Sequence objSeq) throws IOException {
        // The search is capped at three elements so it stays within the common object attributes.
        // Example: label, flags and auth ID give the third element's content.
        int objCount = objSeq.size();
        if (objCount > 3) {
            objCount = 3;
        }
        for (int i = 0; i < objCount; i++) {
            ASN1Object obj2 = objSeq.get(i);
            if (obj2 instanceof ASN1OctetString) {
                return obj2.getContentBytes();
            }
        }
        return null;
    }

    private final void linkPuk(PinInfo pi, Hashtable<BinaryValue, PinInfo> pukTable) {
        // Skips a null PIN. A PIN without a PUK ID is only logged. A PUK ID missing from the table
        // leaves puk null, so hasPuk and hasSignPinUnblock report false and unblocking throws.
        if (null == pi) {
            return;
        }
        byte[] pukId = pi.getPukId();
        if (null == pukId) {
            Logger.debug("No PUK for " + pi);
        }
        else {
            PinInfo puk = pukTable.get(new BinaryValue(pukId));
            if (null == puk) {
                Logger.info("PUK not found for " + pi + ", pukAuthId=" + HexUtil.toHex(pukId));
            }
            else {
                pi.setPuk(puk);
                Logger.debug(puk.getName() + " is PUK for " + pi.getName());
            }
        }
    }

    protected byte[] signWithPath(byte[] readerName, byte[] hashAlgOid, boolean externalDigest, FilePath path, byte[] keyId, boolean paddingOracleProtection)
            throws ApduException, ServiceException {
        // With externalDigest the first argument is sent as data, otherwise hashAlgOid is.
        // algorithmId supplies the int passed on as hashAlgOidLen to selectKey.
        return sendSignCommand(externalDigest ? readerName : hashAlgOid,
                        algorithmId(readerName, hashAlgOid),
                        externalDigest,
                        path, keyId, paddingOracleProtection);
    }

    protected byte[] sendSignCommand(byte[] dataToBeSigned, int hashAlgOidLen, boolean hashAlgoOid, FilePath path, byte[] keyId, boolean paddingOracleProtection)
            throws ApduException, ServiceException {
        // Data over 249 bytes is refused before any APDU. Key selection uses template tag B6, then
        // PSO COMPUTE DIGITAL SIGNATURE (2A 9E 9A) is sent.
        int length = dataToBeSigned.length;
        if (length > 249) {
            throw new ServiceException(Messages.formatWithArg(13000019, "" + dataToBeSigned.length) + Messages.formatWithArg(13000020, "249"));
        }
        selectKey(0xb6, hashAlgOidLen, hashAlgoOid, path, keyId);
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        oStream.write(0x00); // CLA
        oStream.write(0x2a); // PSO
        oStream.write(0x9e); //
        oStream.write(0x9a); //
        // Extended form is a zero byte and a two-byte Lc. Example: 200 bytes give 00 00 C8 after
        // the four header bytes. The short form is a single Lc byte.
        if (usesExtendedLength()) {
            oStream.write(0); // ISO extended APDU
            oStream.write((length >> 8) & 0xFF);
            oStream.write(length & 0xFF);
        }
        else {
            oStream.write(length);
        }
        oStream.write(dataToBeSigned, 0, length);
        // Le is appended only under secure messaging: two zero bytes in extended form, one
        // otherwise.
        if (usesSecureMessaging()) {
            if (usesExtendedLength()) {
                oStream.write(0); // ISO extended APDU
                oStream.write(0); //
            }
            else {
                oStream.write(0); // Le
            }
        }
        byte[] apdu = oStream.toByteArray();
        byte[] resp = transmit(apdu);
        // 9000 returns the data without the status bytes, 61xx fetches the remaining xx bytes
        // through getResponse, and anything else throws with the status bytes.
        if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
            byte[] tmp = new byte[resp.length - 2];
            System.arraycopy(resp, 0, tmp, 0, resp.length - 2);
            return tmp;
        }
        else if (resp[resp.length - 2] == (byte) 0x61) {
            return getResponse(resp[resp.length - 1] & 0xFF);
        }
        else {
            throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.getText(13000022));
        }
    }

    protected byte[] decipher(byte[] data, FilePath path, byte[] keyId) throws ApduException, ServiceException {
        // Data over 120 bytes is refused. The key is set up with template tag A4, then INTERNAL
        // AUTHENTICATE (88) is sent with P1 from the keyRef field, P2 00 and a one-byte Lc.
        int length = data.length;
        if (length > 120) {
            throw new ServiceException(Messages.formatWithArg(13000019, "" + length));
        }
        selectKey(0xa4, -1, false, path, keyId);
        // Five header bytes plus the data, and one Le byte under secure messaging. Example: 36
        // data bytes give 41 bytes, or 42 with secure messaging.
        byte[] apdu = new byte[(usesSecureMessaging() ? 6 : 5) + length];
        apdu[0] = 0x00; // CLA
        apdu[1] = (byte) 0x88; // INTERNAL AUTHENTICATE
        apdu[2] = keyRef;
        apdu[3] = 0x00;
        apdu[4] = (byte) length;
        System.arraycopy(data, 0, apdu, 5, length);
        if (usesSecureMessaging()) {
            apdu[5 + length] = 0; // Le
        }
        byte[] resp = transmit(apdu);
        // Status handling is the same as in sendSignCommand: 9000 strips the status bytes, and
        // 61xx goes to getResponse.
        if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
            byte[] tmp = new byte[resp.length - 2];
            System.arraycopy(resp, 0, tmp, 0, resp.length - 2);
            return tmp;
        }
        if (resp[resp.length - 2] == (byte) 0x61) {
            return getResponse(resp[resp.length - 1] & 0xFF);
        }
        throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.formatWithArg(13000021, "" + data.length));
    }

    protected byte[] signRaw(byte[] data, FilePath path, byte[] keyId) throws ApduException, ServiceException {
        // Sets up the key with template tag B8 and sends PSO DECIPHER (2A 80 86). A padding
        // indicator byte 00 comes before the data, so Lc is the data length plus 1.
        selectKey(0xb8, -1, false, path, keyId);
        int length = data.length;
        int lc = length + 1;
        int headerLen;
        // The header is 4 command bytes, an Lc of 1 or 3 bytes, the padding indicator, and under
        // secure messaging an Le of 1 or 2 bytes. Example: 128 data bytes give lc 129 and 134
        // bytes without secure messaging; 256 data bytes give lc 257, header 8, and apdu[5..6] =
        // 01 01.
        if (usesSecureMessaging()) {
            if (lc < 256) {
                headerLen = 7;
            }
            else {
                headerLen = 10;
            }
        }
        else if (lc < 256) {
            headerLen = 6;
        }
        else {
            headerLen = 8;
        }
        byte[] apdu = new byte[headerLen + length];
        apdu[0] = 0x00; // CLA
        apdu[1] = 0x2a; // PSO
        apdu[2] = (byte) 0x80;
        apdu[3] = (byte) 0x86;
        int offset;
        if (lc < 256) {
            apdu[4] = (byte) lc;
            offset = 5;
        }
        else {
            apdu[4] = 0; // ISO extended APDU
            apdu[5] = (byte) (lc >> 8);
            apdu[6] = (byte) (lc & 0xFF);
            offset = 7;
        }
        apdu[offset] = 0; // padding indicator
        System.arraycopy(data, 0, apdu, offset + 1, length);
        if (usesSecureMessaging()) {
            apdu[offset + 1 + length] = 0;
            if (lc >= 256) {
                apdu[offset + 2 + length] = 0;
            }
        }
        byte[] resp = transmit(apdu);
        if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
            byte[] tmp = new byte[resp.length - 2];
            System.arraycopy(resp, 0, tmp, 0, resp.length - 2);
            return tmp;
        }
        if (resp[resp.length - 2] == (byte) 0x61) {
            return getResponse(resp[resp.length - 1] & 0xFF);
        }
        throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.getText(13000024));
    }

    /**
     * Subclasses send the security environment setup for the given template tag (B6, A4 or B8
     * here). The deciphering paths pass -1 and false for the hash arguments.
     */
    protected abstract void selectKey(int pseFcpTag, int hashAlgOidLen, boolean hashAlgoOid, FilePath path, byte[] keyId) throws ApduException, ServiceException;

    protected void verifyPinCommand(PinInfo pi, byte[] pin) throws ApduException, ServiceException {
        // Unpacks the PIN description into the plain VERIFY builder.
        sendVerifyApdu(pi.getPinP2(), pi.isPadEnabled(), pi.getStoredLen(), pi.getPadChar(), pi.getMinLen(), pi.getMaxLen(), pi.isFormat2(), pin);
    }
    
    protected void sendVerifyApdu(byte pinP2, boolean padEnabled, int storedLen, byte padChar, int minLen, int maxLen, boolean formatEnc, byte[] pin) throws ApduException, ServiceException {
        // Limits are checked on the raw PIN, before format 2 conversion or padding. Too short
        // throws code 1034, too long code 1035.
        if (pin.length < minLen) {
            throw new ServiceException(1034, Messages.getText(13000015) + ": " + minLen);
        }
        if (pin.length > maxLen) {
            throw new ServiceException(1035, Messages.getText(13000016) + ": " + maxLen);
        }
        if (formatEnc) {
            pin = toFormat2Block(pin);
        }
        int pinLen = pin.length;
        // Padding copies the PIN into a buffer of storedLen bytes and fills the rest with padChar.
        // Example: a 4-byte PIN, storedLen 8 and pad FF give 4 PIN bytes, then FF FF FF FF, and Lc
        // 8.
        if (padEnabled) {
            byte[] tmp = new byte[storedLen];
            System.arraycopy(pin, 0, tmp, 0, pinLen);
            if (pinLen < storedLen) {
                for (int i = pinLen; i < storedLen; i++) {
                    tmp[i] = padChar;
                }
            }
            pin = tmp;
        }
        pinLen = pin.length;
        byte verifyCommand[] = new byte[5 + pinLen];
        verifyCommand[0] = (byte) 0x00; // CLA
        verifyCommand[1] = (byte) 0x20; // INS
        verifyCommand[2] = 0x00;
        verifyCommand[3] = pinP2;
        verifyCommand[4] = (byte) pinLen;
        System.arraycopy(pin, 0, verifyCommand, 5, pinLen);
        byte[] resp = transmit(verifyCommand);
        int sw1 = resp[resp.length - 2] & 0xFF;
        int sw2 = resp[resp.length - 1] & 0xFF;
        if (sw1 == 0x90 && sw2 == 0x00) {
            return;
        }
        // 63xx reports the tries left from the low nibble of SW2, 6983 gets its own blocked
        // message, and other statuses throw an ApduException. Example: 63C2 gives a try counter of
        // 2.
        if (0x63 == sw1) {
            int tryCounter = sw2 & 0x0F;
            throw new ServiceException(603, Messages.formatWithArg(13000017, "" + tryCounter));
        }
        else if (sw1 == 0x69 && sw2 == 0x83) {
            throw new ServiceException(603, Messages.getText(12000006));
        }
        else {
            throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.getText(13000012));
        }
    }
    
    protected void verifyPinWith(PinInfo pi, boolean isSignRequest, Digest algorithm) throws ApduException, ServiceException {
        byte cmd[];
        // Builds a template for PIN entry on the reader. With padding the body is storedLen pad
        // bytes, and format 2 puts 0x20 (control nibble 2, length 0) first. Without padding only
        // the four header bytes are sent.
        if (pi.isPadEnabled()) {
            int len = pi.getStoredLen();
            cmd = new byte[5 + len];
            cmd[4] = (byte) len;
            for (int i = 5; i < 5 + len; i++) {
                cmd[i] = pi.getPadChar();
            }
            if (pi.isFormat2()) {
                cmd[5] = 0x20;
            }
        }
        else {
            cmd = new byte[4];

        }
        cmd[0] = (byte) 0x00; // CLA
        // isSignRequest switches from VERIFY (20, P1 00) to CHANGE REFERENCE DATA (24, P1 01).
        cmd[1] = isSignRequest ? (byte) 0x24 : (byte) 0x20;
        cmd[2] = isSignRequest ? (byte) 0x01 : (byte) 0x00;
        cmd[3] = pi.getPinP2();

        // transmitPinVerify receives the template, the PIN block format (02 for format 2, else 01)
        // and the maximum PIN length; the reader supplies the PIN itself.
        byte[] resp = transmitPinVerify(cmd, 6, pi.isFormat2() ? (byte) 0x02 : (byte) 0x01, 0, pi.getMaxLen(), algorithm);
        int sw1 = resp[resp.length - 2] & 0xFF;
        int sw2 = resp[resp.length - 1] & 0xFF;
        if (sw1 == 0x90 && sw2 == 0x00) {
            return;
        }
        if (0x63 == sw1) {
            int tryCounter = sw2 & 0x0F;
            // Unlike sendVerifyApdu, a try counter of 0 gets a separate message.
            if (tryCounter > 0) {
                throw new ServiceException(603, Messages.formatWithArg(13000017, "" + tryCounter));
            }
            else {
                throw new ServiceException(603, Messages.getText(12000001));
            }
        }
        else if (sw1 == 0x69 && sw2 == 0x83) {
            throw new ServiceException(603, Messages.getText(12000006));
        }
        else {
            throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.getText(13000012));
        }
    }

    protected void resetPinApdu(PinInfo pi, byte[] oldPin, byte[] newPin) throws ApduException, ServiceException {
        // Sends CHANGE REFERENCE DATA (00 24 00 P2) with the old and then the new PIN. Format 2
        // conversion happens first, and padding then gives each half a slot of storedLen bytes.
        if (pi.isFormat2()) {
            oldPin = toFormat2Block(oldPin);
            newPin = toFormat2Block(newPin);
        }
        int oldLen = oldPin.length;
        int newLen = newPin.length;
        if (pi.isPadEnabled()) {
            newLen = oldLen = pi.getStoredLen();
        }
        
        byte pinCommand[] = new byte[5 + oldLen + newLen];
        pinCommand[0] = (byte) 0x00; // CLA
        pinCommand[1] = (byte) 0x24; // INS
        pinCommand[2] = (byte) 0x00;
        pinCommand[3] = pi.getPinP2();
        pinCommand[4] = (byte) (oldLen + newLen);
        int offset = 5;
        // The body is prefilled with padChar before the PINs are copied, so a shorter PIN ends in
        // pad bytes. Example: storedLen 8, a 4-byte old PIN and a 6-byte new PIN give Lc 16, with
        // the old PIN in bytes 5 to 8 and the new one from byte 13.
        if (pi.isPadEnabled()) {
            for (int i = offset; i < oldLen + newLen + offset; i++) {
                pinCommand[i] = pi.getPadChar();
            }
        }
        for (int i = 0; i < oldPin.length; i++) {
            pinCommand[offset++] = oldPin[i];
        }
        // The new PIN always starts after the whole old-PIN slot, not right after the old PIN's
        // bytes.
        offset = 5 + oldLen;
        for (int i = 0; i < newPin.length; i++) {
            pinCommand[offset++] = newPin[i];
        }
        byte[] resp = transmit(pinCommand);
        if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
            return;
        }
        // Only 63Cx is read as a try counter here; any other 63 status throws an ApduException.
        if (((byte) 0x63) == resp[resp.length - 2] && ((byte) 0xC0) == ((byte) (resp[resp.length - 1] & 0xF0))) {
            int tryCounter = resp[resp.length - 1] & 0x0F;
            throw new ServiceException(603, Messages.formatWithArg(13000017, "" + tryCounter));
        }
        else {
            throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.getText(13000018));
        }
    }

    @Override
    public int getSignMinLen() {
        // Reads the limits parsed from signPin's AODF entry, with maxLen falling back to
        // storedLength.
        return signPin.getMinLen();
    }

    @Override
    public int getSignMaxLen() {
        return signPin.getMaxLen();
    }

    @Override
    public int getAuthMinLen() {
        // Falls back to signPin when there is no authentication PIN, as the authentication
        // operations do.
        return (authPin == null ? signPin : authPin).getMinLen();
    }

    @Override
    public int getAuthMaxLen() {
        return (authPin == null ? signPin : authPin).getMaxLen();
    }

    public int getSignPukMinLen() {
        // -1 means no PUK was linked to the signature PIN.
        PinInfo puk = signPin.getPuk();
        if (null == puk) {
            return -1;
        }
        return puk.getMinLen();
    }

    public int getSignPukMaxLen() {
        PinInfo puk = signPin.getPuk();
        if (null == puk) {
            return -1;
        }
        return puk.getMaxLen();
    }

    public int getAuthPukMinLen() {
        // Uses the PUK of authPin, or of signPin when there is no authentication PIN; -1 when none
        // is linked.
        PinInfo puk = (authPin == null ? signPin : authPin).getPuk();
        if (null == puk) {
            return -1;
        }
        return puk.getMinLen();
    }

    public int getAuthPukMaxLen() {
        PinInfo puk = (authPin == null ? signPin : authPin).getPuk();
        if (null == puk) {
            return -1;
        }
        return puk.getMaxLen();
    }

    /**
     * Sends a PIN pad change command for the signature PIN with the given old PIN length.
     * @param pinLength
     * @throws ApduException
     * @throws ServiceException
     */
    public void verifyPinLength(int pinLength) throws ApduException, ServiceException {
        // pinLength sets the size of the old-PIN slot in the PIN-pad template, in place of
        // storedLen.
        selectSignPath();
        sendVerify(signPin, pinLength);
    }
    
    /**
     * Sends a PIN pad change command for the signature PIN.
     * @throws ApduException
     * @throws ServiceException
     */
    @Override
    public void verifySignPinDefault() throws ApduException, ServiceException {
    	// -1 makes both slots of the PIN-pad template storedLen bytes long.
    	selectSignPath();
        sendVerify(signPin, -1);
    }
    
    private final void sendVerify(PinInfo pi, int dummyLength) throws ApduException, ServiceException {
        byte cmd[];

        int dataIndex = 0;
        // With padding the body is an old-PIN slot of dummyLength bytes (storedLen when negative)
        // followed by a new-PIN slot of storedLen, all filled with padChar. Format 2 puts 0x20 at
        // the start of each slot.
        if (pi.isPadEnabled()) {
            int storedLen = pi.getStoredLen();
            dummyLength = dummyLength < 0 ? storedLen : dummyLength;
            cmd = new byte[5 + dummyLength + storedLen];
            cmd[4] = (byte) (dummyLength + storedLen);
            for (int i = 5; i < 5 + dummyLength + storedLen; i++) {
                cmd[i] = pi.getPadChar();
            }
            if (pi.isFormat2()) {
                cmd[5] = 0x20;
                cmd[5 + dummyLength] = 0x20;
            }
            // dataIndex points one byte into the new-PIN slot. Example: storedLen 8 and
            // dummyLength -1 give a 21-byte command, Lc 16, markers at 5 and 13, and dataIndex 14.
            dataIndex = 6 + dummyLength;
        }
        else {
            cmd = new byte[4];

        }
        cmd[0] = (byte) 0x00; // CLA
        cmd[1] = (byte) 0x24; // INS
        cmd[2] = (byte) 0x00;
        cmd[3] = pi.getPinP2();

        // transmitPinModify gets the template, the new-PIN offset, the block format and maxLen.
        byte[] resp = transmitPinModify(cmd, 6, dataIndex, null, pi.isFormat2() ? (byte) 0x02 : (byte) 0x01, 0, pi.getMaxLen());
        if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
            return;
        }
        if (((byte) 0x63) == resp[resp.length - 2] && ((byte) 0xC0) == ((byte) (resp[resp.length - 1] & 0xF0))) {
            int tryCounter = resp[resp.length - 1] & 0x0F;
            throw new ServiceException(603, Messages.formatWithArg(13000017, "" + tryCounter));
        }
        else {
            throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.getText(13000012));
        }
    }

    @Override
    public void unblockSignPin(byte[] pukBlock, byte[] newPin) throws ApduException, ServiceException {
    	selectSignPath();
    	// The PUK block and new PIN are checked and padded by sendResetPin; a missing PUK throws
    	// there.
    	sendResetPin(signPin, signPin.getPuk(), pukBlock, newPin);
    }
    
    private final void sendResetPin(PinInfo pi, PinInfo puk, byte[] pukBlock, byte[] newPin) throws ApduException, ServiceException {
    	// Sends RESET RETRY COUNTER (00 2C P1 P2). PUK and PIN are each length-checked on raw
    	// input, converted to format 2 when their own settings say so, and padded to their own
    	// stored length.
    	if (null == puk) {
    		throw new ServiceException(Messages.getText(13000055));
    	}
        int pukLen = pukBlock.length;
        if (pukLen < puk.getMinLen()) {
            throw new ServiceException(1034, Messages.getText(13000015) + ": " + puk.getMinLen());
        }
        if (pukLen > puk.getMaxLen()) {
            throw new ServiceException(1035, Messages.getText(13000016) + ": " + puk.getMaxLen());
        }
        if (puk.isFormat2()) {
            pukBlock = toFormat2Block(pukBlock);
            pukLen = pukBlock.length;
        }
        if (puk.isPadEnabled()) {
            byte[] tmp = new byte[puk.getStoredLen()];
            System.arraycopy(pukBlock, 0, tmp, 0, pukLen);
            if (pukLen < tmp.length) {
                byte padChar = puk.getPadChar();
                for (int i = pukLen; i < tmp.length; i++) {
                    tmp[i] = padChar;
                }
            }
            pukBlock = tmp;
        }
        pukLen = pukBlock.length;

    	int newLen = 0;
    	byte[] pinBlock = null;
    	// A null or empty newPin sends only the PUK, with P1 01; otherwise P1 00 carries both.
    	if (null != newPin && newPin.length > 0) {
    		newLen = newPin.length;
    		if (newLen < pi.getMinLen()) {
    			throw new ServiceException(1034, Messages.getText(13000015) + ": " + pi.getMinLen());
    		}
    		if (newLen > pi.getMaxLen()) {
    			throw new ServiceException(1035, Messages.getText(13000016) + ": " + pi.getMaxLen());
    		}
    		if (pi.isFormat2()) {
    			newPin = toFormat2Block(newPin);
    			newLen = newPin.length;
    		}
    		pinBlock = newPin;
    		if (pi.isPadEnabled()) {
    			byte[] tmp = new byte[pi.getStoredLen()];
    			System.arraycopy(pinBlock, 0, tmp, 0, newLen);
    			if (newLen < tmp.length) {
    				byte padChar = pi.getPadChar();
    				for (int i = newLen; i < tmp.length; i++) {
    					tmp[i] = padChar;
    				}
    			}
    			pinBlock = tmp;
    		}
    		newLen = pinBlock.length;
    	}

    	// Example: padded PUK of stored length 8 and new PIN of stored length 6 give Lc 14, the
    	// PUK in bytes 5 to 12 and the PIN in bytes 13 to 18.
    	byte resetCommand[] = new byte[5 + pukLen + newLen];
    	resetCommand[0] = (byte) 0x00; // CLA
    	resetCommand[1] = (byte) 0x2c; // INS
    	resetCommand[2] = (byte) (pinBlock == null ? 0x01 : 0x00);
    	resetCommand[3] = pi.getPinP2();
    	resetCommand[4] = (byte) (pukLen + newLen);
    	System.arraycopy(pukBlock, 0, resetCommand, 5, pukLen);
    	if (null != pinBlock) {
    		System.arraycopy(pinBlock, 0, resetCommand, 5 + pukLen, newLen);
    	}
    	byte[] resp = transmit(resetCommand);
    	if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
    		return;
    	}
    	if (((byte) 0x63) == resp[resp.length - 2] && ((byte) 0xC0) == ((byte) (resp[resp.length - 1] & 0xF0))) {
    		int tryCounter = resp[resp.length - 1] & 0x0F;
    		// A failed PUK entry uses a PUK-specific try counter message.
    		throw new ServiceException(603, Messages.formatWithArg(13000056, "" + tryCounter));
    	}
    	throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.getText(13000057));
    }
    
    @Override
    public void unblockSignPinSecure() throws ApduException, ServiceException {
        // When isSignUnblockWithNewPin is false, P1 is 01 and no new PIN is entered.
        sendUnblockSecure(signPin, signPin.getPuk(), !isSignUnblockWithNewPin());
    }

    @Override
    public void unblock() throws ApduException, ServiceException {
        // Unblocks the signature PIN on the PIN pad.
        unblockSignPinSecure();
    }

    @Override
    public void changePin() throws ApduException, ServiceException {
        // Runs the PIN-pad change of the signature PIN with both slots at stored length.
        verifySignPinDefault();
    }

    /**
     * VERIFY without PIN data: 6983 or 6984 means the signature PIN is blocked.
     */
    @Override
    public boolean isSignaturePinBlocked() throws ApduException, ServiceException {
        selectSignPath();
        // VERIFY with no Lc and no data asks about PIN state without presenting a PIN. Any other
        // status, 63Cx included, yields false.
        byte[] resp = transmit(new byte[] {0x00, 0x20, 0x00, signPin.getPinP2()});
        return resp[resp.length - 2] == 0x69 && (resp[resp.length - 1] == (byte) 0x83 || resp[resp.length - 1] == (byte) 0x84);
    }

    public void sendUnblockSecure(PinInfo pi, PinInfo puk, boolean sendDummyTlv) throws ApduException, ServiceException {
    	// PIN-pad variant of RESET RETRY COUNTER. PIN and PUK must share the format 2 setting,
    	// because the reader gets one block format for both.
    	if (null == puk) {
    		throw new ServiceException(Messages.getText(13000055));
    	}
    	if (pi.isFormat2() != puk.isFormat2()) {
    		throw new ServiceException("Secure PIN entry for PIN unblocking not possible since the Format 2 PIN block setting is different for PUK and PIN.");
    	}
    	byte cmd[];
    	
    	int dataIndex = 0;
    	// Whether padding is used depends on the PIN's setting. The PUK slot comes first, then the
    	// PIN slot, each sized by its own storedLen and filled with its own padChar.
    	if (pi.isPadEnabled()) {
    		int pinLen = pi.getStoredLen();
    		int pukLen = puk.getStoredLen();
    		cmd = new byte[5 + pinLen + pukLen];
    		cmd[4] = (byte) (pinLen + pukLen);
    		for (int i = 5; i < 5 + pukLen; i++) {
    			cmd[i] = puk.getPadChar();
    		}
    		for (int i = 5 + pukLen; i < 5 + pinLen + pukLen; i++) {
    			cmd[i] = pi.getPadChar();
    		}
    		if (puk.isFormat2()) {
    			cmd[5] = 0x20;	
    		}
    		if (pi.isFormat2()) {
    			cmd[5 + pukLen] = 0x20;
    		}
    		// Points one byte into the PIN slot. Example: PUK stored length 8 and PIN stored
    		// length 6 give 19 bytes, Lc 14 and dataIndex 14.
    		dataIndex = 6 + pukLen;
    	}
    	else {
    		cmd = new byte[4];
    		
    	}
    	cmd[0] = (byte) 0x00; // CLA
    	cmd[1] = (byte) 0x2c; // INS
    	cmd[2] = (byte) (sendDummyTlv ? 0x01 : 0x00);
    	cmd[3] = pi.getPinP2();
    	
    	// The maximum length passed is the PIN's, while the block format follows the PUK.
    	byte[] resp = transmitPinModify(cmd, 6, dataIndex, null, puk.isFormat2() ? (byte) 0x02 : (byte) 0x01, 0, pi.getMaxLen());
    	
    	if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
    		return;
    	}
    	if (((byte) 0x63) == resp[resp.length - 2] && ((byte) 0xC0) == ((byte) (resp[resp.length - 1] & 0xF0))) {
    		int tryCounter = resp[resp.length - 1] & 0x0F;
    		throw new ServiceException(603, Messages.formatWithArg(13000056, "" + tryCounter));
    	}
    	else {
    		throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], Messages.getText(13000012));
    	}
    }

    @Override
    public boolean hasSignPinUnblock() {
        // True only when a signature PIN exists and linkPuk found a PUK for it.
        return signPin != null && null != signPin.getPuk();
    }

    /**
     * Returns false here, so getPinP2 sets bit 0x80 for each local PIN.
     */
    protected static boolean hasPinFormat2() {
        return false;
    }

    /**
     * Selects each parent of the path, then the file itself.
     */
    private final byte[] selectPathFile(int[] path, byte protocolCla, byte protocolIns, boolean useFallback) throws ApduException, ServiceException {
        // Each leading file ID is selected with 0x00 for 3F00 and 0x01 otherwise, plus 0x0c.
        // Example: path 3F00 5015 4401 selects 3F00 with 00, then 5015 with 01, then 4401.
        for (int i = 0; i < path.length - 1; i++) {
            byte p2Val = (byte) 0x00;
            if(path[i] == 0x3f00){
                p2Val = (byte) 0x00;
            } else {
                p2Val = (byte) 0x01;
            }
            selectFile(path[i], p2Val, (byte) 0x0c, useFallback);
        }
        try {
            // The last file uses the protocol values passed in. Any exception makes it select
            // again with 0x01 and 0x0c, and the result goes to readBinary.
            return selectFile(path[path.length - 1], protocolCla, protocolIns, useFallback);
        }
        catch (Exception ex) {
            return selectFile(path[path.length - 1], (byte) 0x01, (byte) 0x0c, useFallback); 
        }
    }

    protected boolean isPrivilegeEnabled() {
        // Reports whether a 64A8 answer has switched selections into fallback mode.
        return useFallback;
    }

    /**
     * Subclass decides whether a trailing Le goes into the signing, deciphering and raw-signing
     * APDUs.
     */
    protected abstract boolean usesSecureMessaging();
    
    /**
     * Subclass decides whether sendSignCommand and signRaw may use the three-byte extended Lc.
     */
    protected abstract boolean usesExtendedLength();

    /**
     * One PIN or PUK from the AODF, filled in by readPkcs15; puk points to another PinInfo found
     * through pukId.
     */
    class PinInfo {
        private int minLen;
        private int storedLen;
        private int maxLen;
        private byte pinP2;
        private boolean localPin;
        /**
         * Starts true, but readPkcs15 always overwrites it from the needs-padding flag.
         */
        private boolean padEnabled = true;
        private byte padChar;
        private String pinName;
        private byte[] pukId;
        private PinInfo puk;
        private boolean format2;
        private FilePath pinPath;

        public PinInfo(String name) {
            pinName = name;
        }

        public void setMinLen(int minPinLen) {
            this.minLen = minPinLen;
        }

        public int getMinLen() {
            return minLen;
        }

        public void setStoredLen(int storedLen) {
            this.storedLen = storedLen;
        }

        public int getStoredLen() {
            return storedLen;
        }

        public void setMaxLen(int maxPinLen) {
            this.maxLen = maxPinLen;
        }

        public int getMaxLen() {
            return maxLen;
        }

        public void setPadEnabled(boolean padEnabled) {
            this.padEnabled = padEnabled;
        }

        public boolean isPadEnabled() {
            return padEnabled;
        }

        public void setPinP2(byte pinP2) {
            this.pinP2 = pinP2;
        }

        /*
         * for use in VERIFY|CHANGE|RESET INS
         */
        public byte getPinP2() {
            // Example: reference 0x01 of a local PIN gives 0x81; a non-local PIN stored as 0x81
            // gives 0x01.
            byte v = pinP2;
            if (localPin && !hasPinFormat2()) {
                v |= 0x80;
            }
            if (!localPin) {
                v &= 0x7F;
            }

            return v;
        }

        public void setLocalPin(boolean localPin) {
            this.localPin = localPin;
        }

        public void setPadChar(byte padChar) {
            this.padChar = padChar;
        }

        public byte getPadChar() {
            return padChar;
        }

        public void setPukId(byte[] pukId) {
            this.pukId = pukId;
        }

        public byte[] getPukId() {
            return pukId;
        }

        public void setPuk(PinInfo puk) {
            this.puk = puk;
        }

        public PinInfo getPuk() {
            return puk;
        }

        public String getName() {
            return pinName;
        }

        public void setFormat2(boolean format2) {
            this.format2 = format2;
        }

        public boolean isFormat2() {
            return format2;
        }

        public void setPath(FilePath pinPath) {
            this.pinPath = pinPath;
        }

        public FilePath getPath() {
            return pinPath;
        }

        @Override
        public String toString() {
            // Shows the stored reference, without the local bit that getPinP2 adds.
            String tmp = pinName + ": local=" + localPin + ", minLen=" + minLen + ", maxLen=" + maxLen + ", format2=" + format2 + ", P2="
                    + Integer.toHexString(pinP2 & 0xFF);
            if (padEnabled) {
                tmp += ", pad=" + Integer.toHexString(padChar);
            }
            if (null != pinPath) {
                tmp += ", path=" + pinPath;
            }
            return tmp;
        }

    }

    /**
     * Path from a PKCS#15 Path SEQUENCE. The octet string is split into big-endian 16-bit file
     * IDs; an optional INTEGER becomes minLength, and an optional tagged element is read as
     * INTEGER tag 2 into maxLength.
     */
    protected class FilePath {
        private int[] path;
        /**
         * maxLength stays -1 until a tagged length is read; only minLength has a getter.
         */
        private int minLength, maxLength = -1;

        public FilePath(ASN1Sequence path) throws ParseException, IOException {
            byte[] idBytes = ((ASN1OctetString) path.get(0)).getContentBytes();
            // Integer division drops a trailing odd byte. Example: 3F 00 50 15 gives 3F00 and
            // 5015.
            this.path = new int[idBytes.length / 2];
            for (int i = 0; i < this.path.length; i++) {
                this.path[i] = ((idBytes[2 * i] & 0xff) << 8) | (idBytes[2 * i + 1] & 0xff);
            }
            if (path.size() > 1) {
                ASN1Object obj = path.get(1);
                if (obj instanceof ASN1Integer) {
                    minLength = ((ASN1Integer) obj).getValue().intValue();
                    // obj moves on to element 2 only after an INTEGER at index 1; without that
                    // INTEGER, element 1 itself is tested for the tag.
                    if (path.size() > 2) {
                        obj = path.get(2);
                    }
                }
                if (obj instanceof ASN1TaggedObject) {
                    ASN1Integer maxInt = (ASN1Integer) ((ASN1TaggedObject) obj).getObject(2);
                    maxLength = maxInt.getValue().intValue();
                }                
            }
        }

        public int[] getPath() {
            return path;
        }

        public int getMinLength() {
            return minLength;
        }

        @Override
        public String toString() {
            // Lists the file IDs in hex, each followed by a space; an empty path gives an empty
            // string.
            StringBuilder buildNr = new StringBuilder();
            if (null != path) {
                for (int i : path) {
                    buildNr.append(Integer.toHexString(i) + " ");
                }
            }
            return buildNr.toString();
        }
    }
}

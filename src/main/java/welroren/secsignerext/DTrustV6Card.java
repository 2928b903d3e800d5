package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import javax.smartcardio.CardChannel;
import java.io.IOException;

/** Implementation of the access to a D-Trust V6.1 or V6.4 smartcard.
 */
public class DTrustV6Card extends ApduCard {

	private boolean withAuth;

	private boolean useKeyDerivation;
	
	protected DTrustV6Card(CardChannel terminal, boolean useKeyDerivation, boolean withAuth) throws ApduException, ServiceException {
		super(terminal);
		this.withAuth = withAuth;
		this.useKeyDerivation = useKeyDerivation;
	}
	
	public boolean getWithAuth() {
		return withAuth;
	}

	/** Sign the hash with the authentication key.
	 * 
	 * @param hash the hash of the data to be signed
	 * @return the raw signature
	 * 
	 * @throws ApduException the smart card failed to create the signature. This might be a wrong PIN or a failure of the card.
	 * @throws ServiceException there was an error inside this software or the underlying smart card middleware.
	 */
	@Override
	public byte[] authenticate(byte[] hash) throws ApduException, ServiceException {
		// Cards without an authentication key are rejected here, before any APDU is sent.
		if (null == this.authKeyId) throw new ServiceException("D-Trust V6.4 (seal) does not have an authentication certificate");
		if (this.useKeyDerivation) {
			// With key derivation the output of deriveKey is passed as the digest argument, and
			// the decrypt path is never used.
			return sendSignCommand(hash, algorithmId(hash, null), false, authPath, authKeyId, false);
		} 
		return signViaDecrypt(hash, authPath, authKeyId);
	}

	private final byte[] signViaDecrypt(byte[] hash, SignerCardBase.FilePath keyPath, byte[] keyId) throws ApduException, ServiceException {
		// Hashes longer than 249 bytes are rejected before any card access or certificate read.
		if (hash.length > 249) throw new ServiceException("Hash is to long ("+hash.length+").");
		// is the modulus length set already
		if (0 == this.cardCounter) {
			// read the certificate to learn the modulus length
			readAuthCertificate();
		}
		// is the modulus length accessible
		if (0 == this.cardCounter) throw new ApduException(0x6a, 0x00, "Cannot compute signature with decrypt function, because the length of the modulus is unknown");
		// if so, pad the hash for decrypt usage
		byte[] pkcs1Pad = RsaPaddingUtils.padPkcs1(hash, this.cardCounter, (byte) 1);
		// A decrypt failure is rethrown with the same status word split back into SW1 and SW2,
		// e.g. 0x6982 becomes 0x69 and 0x82.
		try {
			return signRaw(pkcs1Pad, keyPath, keyId);
		} catch(ApduException ex) {
			throw new ApduException(ex.getStatusWord() >> 8, ex.getStatusWord() & 0x000ff, "Cannot compute an authentication key signature with the decrypt function on this D-Trust 6.x card.");
		}
	}

	@Override
	public String getCardName() {
		return "D-Trust card V6.1/V6.4";
	}
	
	@Override
	protected void selectKey(int mseType, int keySize, boolean signature, SignerCardBase.FilePath securityEnvironmentPath, byte[] keyId) throws ApduException, ServiceException {
		// The command is MANAGE SECURITY ENVIRONMENT SET with P2 = mseType. The data holds tag 84
		// with the key id and tag 89 with the algorithm bytes.
		ByteArrayOutputStream bufferedApduBuffer = new ByteArrayOutputStream();
		bufferedApduBuffer.write(0x00);
		bufferedApduBuffer.write(0x22);
		bufferedApduBuffer.write(0x41);
		bufferedApduBuffer.write(mseType);
		ByteArrayOutputStream bufferedParameterBuffer = new ByteArrayOutputStream();
		bufferedParameterBuffer.write(0x84);
		bufferedParameterBuffer.write(keyId.length);
		try {
			bufferedParameterBuffer.write(keyId);	
		} catch(IOException ex) {
			throw new ServiceException("Could not write the manage security environment parameter kid into the APDU stream.", ex);
		}
		bufferedParameterBuffer.write(0x89);
		// In DST mode tag 89 carries three bytes, otherwise two. The chosen bytes depend on
		// useKeyDerivation and, for DST without derivation, on signature.
		if (mseType == 0xb6) { // is set DST mode
			bufferedParameterBuffer.write(0x03);
			bufferedParameterBuffer.write(0x13);
			bufferedParameterBuffer.write(this.useKeyDerivation ? 0x35 : (signature ? 0x33 : 0x23));
			// keySize goes into the high nibble, e.g. 2 gives 0x20. write(int) keeps only the low
			// 8 bits, so values above 15 lose bits.
			bufferedParameterBuffer.write(keySize << 0x04);
		} else {
			bufferedParameterBuffer.write(0x02);
			bufferedParameterBuffer.write(this.useKeyDerivation ? 0x32 : 0x11);
			bufferedParameterBuffer.write(this.useKeyDerivation ? 0x33 : 0x30);	
		}
		byte[] parameterData = bufferedParameterBuffer.toByteArray();
		// Lc is a single byte, so tags, lengths and keyId together must stay at or below 255
		// bytes.
		bufferedApduBuffer.write(parameterData.length);
		try {
			bufferedApduBuffer.write(parameterData);	
		} catch(IOException ex) {
			throw new ServiceException("Could not write the manage security environment parameters into the APDU stream for this D-Trust 6.x card.", ex);
		}
		byte[] result = transmit(bufferedApduBuffer.toByteArray());
		// Only 90 00 counts as success. -112 is 0x90 as a signed byte.
		if (!(result[result.length - 2] == -112 && result[result.length - 1] == 0)) throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(13000025, "" + keyId));
	}

	@Override
	public int getPinMinLength() {
		return this.getAuthMinLen();
	}

	@Override
	public int getPinMaxLength() {
		return this.getAuthMaxLen();
	}
	
	@Override
	public boolean verifyPinStatus() throws ServiceException, ApduException {
		// The authentication path is selected first so that the inherited check reads the PIN
		// status in that application.
		selectAuthPath();
		return super.verifyPinStatus();
	}

	@Override
	public void changeAuthPin(byte[] oldPin, byte[] newPin) throws ServiceException, ApduException {
		try {
			// Any failure while selecting is wrapped, and the PIN change is not attempted.
			selectAuthPath();
		} catch (Exception e) {
			throw new ServiceException("Could not select DF.eSign to set a new PIN.AUT.", e);
		}
		this.resetPinApdu(this.authPin, oldPin, newPin);
		
	}
	
	@Override
	public void unblock() throws ApduException, ServiceException {
		this.unblockAuthPin();
	}

	@Override
	protected int sendPinCommand(SignerCardBase.PinInfo pinInfo) throws ServiceException {
		// The four-byte command 80 20 00 P2 carries no PIN data. Only its status word is used.
		byte[] commandBuffer = new byte[4];
		commandBuffer[0] = (byte) 0x80;
		commandBuffer[1] = (byte) 0x20;
		commandBuffer[2] = (byte) 0x00;
		commandBuffer[3] = pinInfo.getPinP2();
		byte[] result = this.transmit(commandBuffer);
		// The result is SW1 << 8 | SW2, e.g. 63 C2 gives 0x63C2.
		return (result[result.length - 2] & 0xff) << 8 | (result[result.length - 1] & 0xff);
	}
	
}

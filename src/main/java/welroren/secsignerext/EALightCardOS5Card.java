/*
 * Drives the card by building each APDU byte by byte and sending it through the inherited
 * transmit, usually right after selectApplication. Reference 1 holds the PIN and reference 2 the
 * PUK. Changes use CHANGE REFERENCE DATA, retry counts and blocking come from VERIFY sent without
 * data, and unblocking starts with RESET RETRY COUNTER. Commands that change state or read data
 * require status 9000, which the code compares as the signed bytes -112 and 0. Authentication
 * deciphers with the signing key, and the security environment step picks a fixed key reference
 * per operation type.
 */
package welroren.secsignerext;

import javax.smartcardio.CardChannel;

/** Access to the eA light CardOS 5 card.
 */
public class EALightCardOS5Card extends AbstractSigGCard implements PinVerifier, PinChanger, PukUnblocker, PinSpec {

	/**
	 * changePinAndPuk requires the current PIN to be exactly pinLength (4) bytes long; keyRef is
	 * fixed at 0 in the inherited field.
	 */
	public EALightCardOS5Card(CardChannel terminal) throws ApduException, ServiceException {
		super(terminal, true, false);
		/* required length of the current PIN */
		this.pinLength = 4; 
		this.keyRef = 0;
	}
	
	/**
	 * Sends nothing, so commands reach the card without any application switch.
	 */
	@Override
	public void selectSigGApplication() {
		/* nothing to select on this card */
	}

	/**
	 * All lengths are checked before the card is touched: the current PIN must be exactly 4, the
	 * new PIN 6 to 10 and the new PUK 8 to 10, so a 5-digit new PIN fails with code 1034 and a
	 * 12-digit PUK fails with 603.
	 */
	@Override
	public void changePinAndPuk(byte[] oldPin, byte[] newPin, byte[] newPuk) throws ApduException, ServiceException {
		// A null value counts as length 0, so null inputs fail these checks with a
		// ServiceException rather than a NullPointerException.
		int oldPinLength = null == oldPin ? 0 : oldPin.length;
		if (oldPinLength!=this.pinLength) {
			throw new ServiceException(1034, Messages.formatWithArg(13000042, "" + this.pinLength));
		}
		int newPinLength = null == newPin ? 0 : newPin.length;
		if (newPinLength<6) {
			throw new ServiceException(1034, Messages.getText(13000015)  + ": " + 6);
		}
		if (newPinLength>10) {
			throw new ServiceException(1035, Messages.getText(13000016) + ": " + 10);
		}
		int newPukLength = null == newPuk ? 0 : newPuk.length;
		if (newPukLength < 8) {
			throw new ServiceException(603, Messages.formatWithArg(92000423, Messages.getText(92001605)) + ": " + 8);
		}
		if (newPukLength > 10) {
			throw new ServiceException(603, Messages.formatWithArg(92000424, Messages.getText(92001605)) + ": " + 10);
		}
		this.selectApplication();
		byte[] oldPinNormalize = super.normalizeBytes(oldPin);
		int oldPinNormalizeLen = oldPinNormalize.length;
		byte[] newPinNormalize = super.normalizeBytes(newPin);
		int newPinNormalizeLen = newPinNormalize.length;
		byte[] newPukNormalize = super.normalizeBytes(newPuk);
		int newPukNormalizeLen = newPukNormalize.length;
		/* CHANGE PIN1 with old and new PIN */
		byte[] initRetryCommandBuffer = new byte[5 + oldPinNormalizeLen + newPinNormalizeLen];
		initRetryCommandBuffer[0] = 0x00;
		initRetryCommandBuffer[1] = 0x24;
		initRetryCommandBuffer[2] = 0x00;
		initRetryCommandBuffer[3] = 0x01;
		// Lc is a single byte, so the combined normalized length must stay below 256; if
		// normalization keeps lengths, a 4-byte old PIN and a 6-byte new PIN give Lc 10 and a
		// 15-byte APDU.
		initRetryCommandBuffer[4] = (byte) (oldPinNormalizeLen + newPinNormalizeLen);
		System.arraycopy(oldPinNormalize, 0, initRetryCommandBuffer, 5, oldPinNormalizeLen);
		System.arraycopy(newPinNormalize, 0, initRetryCommandBuffer, 5 + oldPinNormalizeLen, newPinNormalizeLen);
		// Each step is checked before the next one runs, so a failure after this point leaves the
		// new PIN in effect on the card.
		byte[] result = this.transmit(initRetryCommandBuffer);
		if (!((result[result.length - 2] == -112 && result[result.length - 1] == 0))) {
			throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000425, Messages.getText(92001604)));
		}
		byte[] selectFileCommandBuffer = new byte[6];
		selectFileCommandBuffer[0] = (byte) 0x80;
		selectFileCommandBuffer[1] = (byte) 0x32;
		selectFileCommandBuffer[2] = (byte) 0x00;
		selectFileCommandBuffer[3] = (byte) 0xA8;
		selectFileCommandBuffer[4] = (byte) 0x01;
		selectFileCommandBuffer[5] = (byte) 0x01;
		// This proprietary command follows each change, and its last data byte names the reference
		// just changed (01 here, 02 below); any status other than 9000 aborts.
		result = this.transmit(selectFileCommandBuffer);
		if (!((result[result.length - 2] == -112 && result[result.length - 1] == 0))) {
			throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000426, Messages.getText(92001604)));
		}
		/* SET PUK_1 with new PUK and old PIN */
		initRetryCommandBuffer = new byte[5 + oldPinNormalizeLen + newPukNormalizeLen];
		initRetryCommandBuffer[0] = (byte) 0x00;
		initRetryCommandBuffer[1] = (byte) 0x24;
		initRetryCommandBuffer[2] = (byte) 0x00;
		initRetryCommandBuffer[3] = (byte) 0x02;
		// Lc is the old PIN length plus the new PUK length, for example 4 + 8 = 12 with the
		// shortest allowed PUK, if normalization keeps lengths.
		initRetryCommandBuffer[4] = (byte) (oldPinNormalizeLen + newPukNormalizeLen);
		System.arraycopy(oldPinNormalize, 0, initRetryCommandBuffer, 5, oldPinNormalizeLen);
		System.arraycopy(newPukNormalize, 0, initRetryCommandBuffer, 5 + oldPinNormalizeLen, newPukNormalizeLen);
		result = this.transmit(initRetryCommandBuffer);
		if (!((result[result.length - 2] == -112 && result[result.length - 1] == 0))) {
			throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000425, Messages.getText(92001605)));
		}
		selectFileCommandBuffer = new byte[6];
		selectFileCommandBuffer[0] = (byte) 0x80;
		selectFileCommandBuffer[1] = (byte) 0x32;
		selectFileCommandBuffer[2] = (byte) 0x00;
		selectFileCommandBuffer[3] = (byte) 0xA8;
		selectFileCommandBuffer[4] = (byte) 0x01;
		selectFileCommandBuffer[5] = (byte) 0x02;
		result = this.transmit(selectFileCommandBuffer);
		if (!((result[result.length - 2] == -112 && result[result.length - 1] == 0))) {
			throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000426, Messages.getText(92001605)));
		}
	}

	@Override
	protected boolean isSigningKey(ASN1BitString keyUsage, String oid, boolean isValid) {
		// Any key that isAuthKey accepts is also treated as a signing key.
		return isAuthKey(keyUsage, oid, isValid);
	}

	@Override
	public byte[] readTransportPin() {
		return null;
	}
	
	@Override
	public String getPinName() {
		return "PIN";
	}
	
	@Override
	public String getPinType() {
		return "PIN";
	}
	
	@Override
	public boolean isAppLocked() throws ApduException, ServiceException {
		// Reads one record with READ RECORD and reports locked only when its four data bytes are
		// all zero and both references answer VERIFY with 6983.
		this.selectApplication();
		byte[] verifyCommandBuffer = new byte[5];
		verifyCommandBuffer[0] = (byte) 0x00;
		verifyCommandBuffer[1] = (byte) 0xB2;
		verifyCommandBuffer[2] = (byte) 0x00;
		verifyCommandBuffer[3] = (byte) 0xA8;
		verifyCommandBuffer[4] = (byte) 0x00;
		byte[] result = this.transmit(verifyCommandBuffer);
		// A successful reply is exactly four data bytes plus the status word, so a bare two-byte
		// error status raises this ServiceException before the status check below.
		if ((result == null) || (result.length!=6)) 
				throw new ServiceException(Messages.formatWithArg(92000427, Messages.getText(92000419)));
		if (!(result[result.length - 2] == -112 && result[result.length - 1] == 0)) {
			throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000427, Messages.getText(92000419)));
		}
		// the first four bytes of the record must be zero
		for (int i=0; i<4; i++) if (result[i]!=0x00) return false;
		// Two more VERIFY probes run here; a zero record with only one blocked reference still
		// counts as not locked.
		return isFirstPinBlocked() && isSecondPinBlocked();
	}
	
	@Override
	public boolean isPinBlockedNow() throws ApduException, ServiceException {
		// Reports the whole application lock, so a single blocked reference alone yields false.
		return isAppLocked();
	}
	
	@Override
	public void changePin(byte[] pin, byte[] puk) throws ServiceException {
		// Always refuses with code 603; changePinAndPuk is the method here that changes the PIN.
		throw new ServiceException(603, Messages.getText(92000428));
	}
	
	@Override
	public void unlockPin() throws ServiceException {
		throw new ServiceException(603, Messages.getText(92000428));
	}
	
	@Override
	public boolean hasNoAuthPin() {
		return true;
	}
	
	/**
	 * Sends VERIFY with no data field to reference 1 or 2, which queries the state without
	 * presenting a PIN, and maps the status to a remaining try count.
	 */
	private final int readRetryCounter(boolean readFirstCounter) throws ApduException, ServiceException {
		this.selectApplication();
		byte[] verifyCommandBuffer = new byte[4];
		verifyCommandBuffer[0] = (byte) 0x00;
		verifyCommandBuffer[1] = (byte) 0x20;
		verifyCommandBuffer[2] = (byte) 0x00;
		verifyCommandBuffer[3] = (byte) (readFirstCounter ? 1 : 2);
		byte[] result = this.transmit(verifyCommandBuffer);
		// 6983 and 9000 both return 0; for 63Cx the signed second byte minus -64 yields x, e.g.
		// 63C2 gives -62 + 64 = 2, while 6300 would give 64.
		if ((result[result.length - 2] == 0x69 && result[result.length - 1] == -125))
			return 0;
		else if ((result[result.length - 2] == 0x63))
			return result[result.length - 1] - -64;
		else if ((result[result.length - 2] == -112 && result[result.length - 1] == 0))
				return 0;
		// Any other status raises an ApduException whose message names the PIN or the PUK
		// according to readFirstCounter.
		throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000429, readFirstCounter ? Messages.getText(92001604) : Messages.getText(92001605)));
	}

	@Override
	public boolean isFirstPinBlocked() throws ApduException, ServiceException {
		this.selectApplication();
		// Uses the same data-less VERIFY as readRetryCounter, but only 6983 means blocked; 63Cx,
		// 9000 and every other status return false without an exception.
		byte[] commandBuffer = new byte[4];
		commandBuffer[0] = (byte) 0x00;
		commandBuffer[1] = (byte) 0x20;
		commandBuffer[2] = (byte) 0x00;
		commandBuffer[3] = (byte) 0x01;
		byte[] result = this.transmit(commandBuffer);
		if (!(result[result.length - 2] == 0x69 && result[result.length - 1] == -125)) 
			return false;
		return true;
	}
	
	@Override
	public boolean isSecondPinBlocked() throws ApduException, ServiceException {
		this.selectApplication();
		byte[] commandBuffer = new byte[4];
		commandBuffer[0] = (byte) 0x00;
		commandBuffer[1] = (byte) 0x20;
		commandBuffer[2] = (byte) 0x00;
		commandBuffer[3] = (byte) 0x02;
		byte[] result = this.transmit(commandBuffer);
		if (!(result[result.length - 2] == 0x69 && result[result.length - 1] == -125)) 
			return false;
		return true;
	}
	
	@Override
	public int getPinRetries() throws ApduException, ServiceException {
		// Reads reference 1; getPukRetries reads reference 2 through the same helper.
		return this.readRetryCounter(true);
	}

	@Override
	public int getRetryLimit() {
		return 3;
	}

	@Override
	public int getPukRetries() throws ApduException, ServiceException {
		return this.readRetryCounter(false);
	}
	
	@Override
	public int getMaxPinLength() {
		// Matches the 10-byte upper bound that changePinAndPuk enforces for the new PIN.
		return 10;
	}
	
	@Override
	public String getCardName() {
		return "eA light CardOS 5.0";
	}

	/**
	 * Builds an 11-byte MSE SET APDU; keySize, signature, securityEnvironmentPath and keyId are
	 * ignored, so the key reference depends only on operationType.
	 */
	protected void manageSecurityEnvironment(int operationType, int keySize, boolean signature, SignerCardBase.FilePath securityEnvironmentPath, byte[] keyId) throws ApduException, ServiceException {
		byte[] commandBuffer = new byte[11];
		commandBuffer[0] = (byte) 0x00;
		commandBuffer[1] = (byte) 0x22;
		commandBuffer[2] = (byte) 0x41;
		commandBuffer[3] = (byte) operationType;
		// Lc 6 covers the two three-byte objects 84 01 followed by the reference, and 95 01 40.
		commandBuffer[4] = (byte) 0x06;
		commandBuffer[5] = (byte) 0x84;
		commandBuffer[6] = (byte) 0x01;
		// Operation type A4 selects reference 02, B6 selects 82 and B8 selects 03.
		switch(operationType) {
			case 0xa4: 
				/* authentication */
				commandBuffer[7] = (byte) 0x02;
				break;
			case 0xb6:
				/* digital signature */
				commandBuffer[7] = (byte) 0x82;
				break;
			case 0xb8: 
				/* decipher */
				commandBuffer[7] = (byte) 0x03;
				break;
			default:
				// Any other type fails here before anything is transmitted.
				throw new ServiceException("Operation not supported for smartcard " + getCardName());
		}
		commandBuffer[8] = (byte) 0x95;
		commandBuffer[9] = (byte) 0x01;
		commandBuffer[10] = (byte) 0x40;
		byte[] result = this.transmit(commandBuffer);
		if (!((result[result.length - 2] == -112 && result[result.length - 1] == 0))) {
			// operationType appears in decimal in the message, so a failed B6 call reports
			// cse=182.
			throw new ApduException(result[result.length - 2], result[result.length - 1],  "manageSecurityEnvironment failed for cse=" + operationType);
		}
	}
	
	@Override
	public byte[] authenticate(byte[] data) throws ApduException, ServiceException {
		// Deciphers the data with signPath and signKeyId, the same key used for signing.
		return decipher(data, signPath, signKeyId);
	}
	
	@Override
	public boolean isAuthenticated() {
		return true;
	}
	
	@Override
	public boolean supportsKeyGeneration() {
		// General key generation is reported as supported, while supportsKeyGenerationForSign
		// returns false, so the two flags differ.
		return true;
	}
	
	@Override
	public void unblockSignPin(byte[] puk, byte[] newPin) throws ApduException, ServiceException {
		// Three steps, each requiring 9000: RESET RETRY COUNTER on reference 1 with the PUK,
		// VERIFY of the PUK on reference 2, then CHANGE REFERENCE DATA setting the new PIN.
		this.selectApplication();
		byte[] newPinNorm = super.normalizeBytes(newPin);
		int newPinNormLen = newPinNorm.length;
		// oldPinNorm holds the normalized PUK, and the first two steps send it.
		byte[] oldPinNorm = super.normalizeBytes(puk);
		int oldPinNormLen = oldPinNorm.length;
		// reset the retry counter of the first PIN with the PUK
		byte[] adminVerifyBuffer = new byte[5 + oldPinNormLen];
		adminVerifyBuffer[0] = (byte) 0x00;
		adminVerifyBuffer[1] = (byte) 0x2C;
		adminVerifyBuffer[2] = (byte) 0x01;
		adminVerifyBuffer[3] = (byte) 0x01;
		// With P1 01 the data field carries only the PUK, so Lc equals the PUK length, for example
		// 8.
		adminVerifyBuffer[4] = (byte) oldPinNormLen;
		System.arraycopy(oldPinNorm, 0, adminVerifyBuffer, 5, oldPinNormLen);
		byte[] result = this.transmit(adminVerifyBuffer);
		if (!((result[result.length - 2] == -112 && result[result.length - 1] == 0))) {
			throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000430, Messages.getText(92001604)));
		}
		byte[] verifyCommand = new byte[5 + oldPinNormLen];
		verifyCommand[0] = (byte) 0x00;
		verifyCommand[1] = (byte) 0x20;
		verifyCommand[2] = (byte) 0x00;
		verifyCommand[3] = (byte) 0x02;
		verifyCommand[4] = (byte) oldPinNormLen;
		System.arraycopy(oldPinNorm, 0, verifyCommand, 5, oldPinNormLen);
		result = this.transmit(verifyCommand);
		if (!((result[result.length - 2] == -112 && result[result.length - 1] == 0))) {
			throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000431, Messages.getText(92001605)));
		}
		// set the new PIN
		byte[] initRetryCommandBuffer = new byte[5 + newPinNormLen];
		initRetryCommandBuffer[0] = (byte) 0x00;
		initRetryCommandBuffer[1] = (byte) 0x24;
		// P1 01 sends only the new PIN with no current value, and this step runs only after both
		// earlier steps have returned 9000.
		initRetryCommandBuffer[2] = (byte) 0x01;
		initRetryCommandBuffer[3] = (byte) 0x01;
		initRetryCommandBuffer[4] = (byte) newPinNormLen;
		System.arraycopy(newPinNorm, 0, initRetryCommandBuffer, 5, newPinNormLen);
		result = this.transmit(initRetryCommandBuffer);
		if (!((result[result.length - 2] == -112 && result[result.length - 1] == 0))) {		
			throw new ApduException(result[result.length - 2], result[result.length - 1], Messages.formatWithArg(92000431, Messages.getText(92001604)));
		}		
	}

	@Override
	public boolean supportsKeyGenerationForSign() {
		return false;
	}

	@Override
	public int getSignPukMinLen() {
		// The PUK bounds of 8 and 10 match the checks in changePinAndPuk.
		return 8;
	}

	@Override
	public int getSignPukMaxLen() {
		return 10;
	}

	@Override
	public boolean isSecondPinUnblocked() throws ApduException, ServiceException {
		// Inverts isSecondPinBlocked, so any status other than 6983 counts as unblocked.
		return !isSecondPinBlocked();
	}
}

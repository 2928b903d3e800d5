package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.jetbrains.annotations.NotNull;

/**
 * A signing unit whose key lies on a signature card in one of the server's card readers.
 */
public class CardSigningUnit implements SigningUnit {

	private final Long id;

	private final String name;

	@NotNull
	private final CardBase card;

	private Certificate2 certificate;

	private boolean pinVerified;

	/** @param card the card's driver, an ExcludedCardReader when no driver supports it */
	public CardSigningUnit(Long id, String name, @NotNull CardBase card) {
		this.id = id;
		this.name = name;
		this.card = card;
	}

	@Override
	public synchronized byte[] sign(byte[] data, byte[] digestInfo, Digest digest, boolean pss, boolean noReset, String pin, boolean plainEcdsa)
			throws ServiceException {
		if (!(card instanceof SignerCardBase)) {
			throw new ServiceException(603, "The card in " + name + " cannot sign.");
		}
		SignerCardBase signer = (SignerCardBase) card;
		try {
			if (null != pin) {
				signer.prepareSign(pin.getBytes(StandardCharsets.ISO_8859_1));
				pinVerified = true;
			} else if (!pinVerified) {
				throw new ServiceException(603, "The PIN of the card in " + name + " is not verified.");
			}
			// the bare hash tells the card the hash algorithm; RSA PKCS#1 signs the DigestInfo
			byte[] hash = RsaPaddingUtils.computeDigest(data, digest);
			byte[] signature = signer.computeSignatureSecure(hash, digestInfo, digest, pss, false, null);
			return plainEcdsa || !(getCertificate().getPublicKey() instanceof ECPublicKey) ? signature : toDer(signature);
		} catch (ApduException | GeneralSecurityException | IOException e) {
			throw new ServiceException(603, "Signing with the card in " + name + " failed: " + e.getMessage(), e);
		} finally {
			if (!noReset) {
				pinVerified = false;
				resetSession(signer);
			}
		}
	}

	private void resetSession(SignerCardBase signer) {
		if (signer instanceof ApduCard) {
			try {
				((ApduCard) signer).resetSession();
			} catch (ApduException | ServiceException e) {
				Logger.warn(e, "Cannot end the signing session of the card in " + name);
			}
		}
	}

	/** An ECDSA signature r || s as DER SEQUENCE of the two INTEGERs. */
	private static byte[] toDer(byte[] plain) throws IOException {
		int half = plain.length / 2;
		return new DERSequence(new ASN1Encodable[] {
				new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, Arrays.copyOf(plain, half))),
				new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, Arrays.copyOfRange(plain, half, plain.length)))}).getEncoded();
	}

	/**
	 * The signature certificate, read from the card on first use.
	 * @throws IllegalStateException if the card holds none or it cannot be read
	 */
	@Override
	public synchronized Certificate2 getCertificate() {
		if (null == certificate) {
			if (!(card instanceof SignerCardBase)) {
				throw new IllegalStateException("The card in " + name + " is not supported.");
			}
			try {
				certificate = new Certificate2(((SignerCardBase) card).readSignCertificate());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read the certificate of the card in " + name + ": " + e.getMessage(), e);
			}
		}
		return certificate;
	}

	@Override
	public Certificate2[] getCertificates() {
		return new Certificate2[] {getCertificate()};
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isPinVerified() {
		return pinVerified;
	}

	@Override
	public boolean isReadyToSign() {
		return card instanceof SignerCardBase;
	}

	@Override
	public CardBase getCardReader() {
		return card;
	}

	/** Forgets the verified PIN. */
	@Override
	public synchronized void close() {
		pinVerified = false;
		if (card instanceof SignerCardBase) {
			resetSession((SignerCardBase) card);
		}
	}
}

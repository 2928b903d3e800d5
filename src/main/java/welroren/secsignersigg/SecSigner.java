package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.cryptolib.SoftKey;
import welroren.secsignerext.Certificate2;
import welroren.secsignerext.CertificateChainValidator;
import welroren.secsignerext.CmsEncryptor;
import welroren.secsignerext.FidoProtocolException;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.SignatureService;
import welroren.secsignerext.SignedData;
import welroren.secsignerext.TrustChainValidator;

/**
 * The local signer behind the SecSigner SOAP service: signs the records' data as detached CMS
 * signatures with a soft key and verifies such signatures; its own key is also its authentication key.
 * It shows no dialogs, so the dialog flags of its operations have no effect.
 */
public class SecSigner {

	public static final int STATUS_OK = 0;
	public static final int STATUS_NO_DATA = 1;
	public static final int STATUS_NOT_SIGNED = 2;
	public static final int STATUS_SIGNATURE_INVALID = 3;
	public static final int STATUS_CERT_UNTRUSTED = 4;
	public static final int STATUS_NO_OCSP = 5;
	public static final int STATUS_UNREADABLE = 6;
	public static final int STATUS_KEY_INVALID = 7;
	public static final int STATUS_SIGN_FAILED = 8;

	private final SoftKey key;

	/**
	 * @param key the signer's own key: the authentication key, and the signing key of requests that bring none
	 */
	public SecSigner(@NotNull SoftKey key) {
		this.key = key;
	}

	/** @return the DER certificate of the authentication key */
	@NotNull
	public byte[] getAuthCert() {
		return key.getCertificates()[0].getEncoded();
	}

	/** @return the SHA-256 signature value of the data made with the authentication key */
	@NotNull
	public byte[] signWithAuthKey(@NotNull byte[] data) throws SecSignerException {
		PrivateKey privateKey = key.getPrivateKey();
		try {
			Signature sig = Signature.getInstance("EC".equals(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + privateKey.getAlgorithm());
			sig.initSign(privateKey);
			sig.update(data);
			return sig.sign();
		} catch (GeneralSecurityException e) {
			throw new SecSignerException(STATUS_SIGN_FAILED, "Signing with the authentication key failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Signs the data of every record, setting its signature to a detached CMS signature; with cipher
	 * certificates, the data is then replaced by CMS enveloped data for them.
	 *
	 * @param cipherCert DER certificates to encrypt the data for, or null
	 * @param signatureKey the PKCS#8 signing key, or null to sign with the signer's own key
	 * @param signatureCert the DER certificate of the signing key, needed with signatureKey
	 * @param attributeCert DER attribute certificates put into the signatures beside the signer's, or null
	 */
	public void sign(@NotNull SignatureRecord[] records, @Nullable byte[][] cipherCert, @Nullable byte[] signatureKey,
			@Nullable byte[] signatureCert, @Nullable byte[][] attributeCert, boolean modal, boolean alwaysOnTop) throws SecSignerException {
		SoftKey signingKey = key;
		if (signatureKey != null) {
			if (signatureCert == null) {
				throw new SecSignerException(STATUS_KEY_INVALID, "A signature key was given without its certificate.");
			}
			List<byte[]> certs = new ArrayList<>();
			certs.add(signatureCert);
			if (attributeCert != null) {
				certs.addAll(List.of(attributeCert));
			}
			try {
				signingKey = new SoftKey(signatureKey, certs.toArray(new byte[0][]));
			} catch (IllegalArgumentException e) {
				throw new SecSignerException(STATUS_KEY_INVALID, e.getMessage(), e);
			}
		} else if (attributeCert != null) {
			List<Certificate2> certs = new ArrayList<>(List.of(key.getCertificates()));
			try {
				for (byte[] der : attributeCert) {
					certs.add(new Certificate2(der));
				}
			} catch (ParseException e) {
				throw new SecSignerException(STATUS_KEY_INVALID, "Unreadable attribute certificate: " + e.getMessage(), e);
			}
			signingKey = new SoftKey(key.getPrivateKey(), certs.toArray(new Certificate2[0]));
		}
		for (int i = 0; i < records.length; i++) {
			byte[] data = records[i].getData();
			if (data == null) {
				throw new SecSignerException(STATUS_NO_DATA, "Signature record " + i + " has no data.");
			}
			try {
				records[i].setSignature(SignatureService.createDetachedSignature(data, signingKey));
				if (cipherCert != null && cipherCert.length > 0) {
					records[i].setData(CmsEncryptor.encrypt(data, cipherCert, RequestContext.getCipherAlgorithm(), CmsEncryptor.KEY_TRANSPORT_OAEP));
				}
			} catch (Exception e) {
				throw new SecSignerException(STATUS_SIGN_FAILED, "Signature record " + i + " cannot be signed: " + e.getMessage(), e);
			}
			records[i].setSignerName(signingKey.getCertificates()[0].getDisplayName());
		}
	}

	/**
	 * Verifies the detached CMS signature of every record over its data and the signer certificate's
	 * chain against the Java trust store, setting each record's status and signer name.
	 *
	 * @param externSignersCertsDer DER certificates of signers whose signatures do not carry them, or null
	 * @param ocspMandatory whether each signature must carry an OCSP response for its signer certificate
	 * @return STATUS_OK if all records verify, else the status of the first that failed
	 */
	@NotNull
	public SecSignerVerifyResult verify(@NotNull SignatureRecord[] records, @Nullable byte[][] externSignersCertsDer, boolean allowSig,
			boolean offerFileOpenDlg, boolean ocspMandatory, boolean alwaysOnTop) throws SecSignerException {
		List<Certificate2> extern = new ArrayList<>();
		try {
			if (externSignersCertsDer != null) {
				for (byte[] der : externSignersCertsDer) {
					extern.add(new Certificate2(der));
				}
			}
		} catch (ParseException e) {
			throw new SecSignerException(STATUS_UNREADABLE, "Unreadable signer certificate: " + e.getMessage(), e);
		}
		int overall = STATUS_OK;
		for (SignatureRecord record : records) {
			int status = verifyRecord(record, extern, ocspMandatory);
			record.setStatus(status);
			if (overall == STATUS_OK) {
				overall = status;
			}
		}
		return new SecSignerVerifyResult(overall);
	}

	private static int verifyRecord(SignatureRecord record, List<Certificate2> extern, boolean ocspMandatory) {
		if (record.getData() == null) {
			return STATUS_NO_DATA;
		}
		if (record.getSignature() == null) {
			return STATUS_NOT_SIGNED;
		}
		Date now = new Date();
		try {
			SignedData signedData = new SignedData(new ByteArrayInputStream(record.getSignature()));
			if (signedData.getSignerCount() == 0) {
				return STATUS_NOT_SIGNED;
			}
			for (int i = 0; i < signedData.getSignerCount(); i++) {
				List<Certificate2> candidates = new ArrayList<>();
				Certificate2 own = signedData.getSignerCertificate(i);
				if (own != null) {
					candidates.add(own);
				} else {
					candidates.addAll(extern);
				}
				Certificate2 signer = null;
				for (Certificate2 candidate : candidates) {
					if (signedData.verify(i, record.getData(), candidate, null, null, now, false, null)) {
						signer = candidate;
						break;
					}
				}
				if (signer == null) {
					return STATUS_SIGNATURE_INVALID;
				}
				record.setSignerName(signer.getDisplayName());
				CertificateChainValidator validator = TrustChainValidator.loadJavaValidator();
				Date signingTime = signedData.getSigningTime(i);
				if (validator == null || validator.validateChain(signer, signingTime != null ? signingTime : now, null, null,
						false, false, false, false) != 1) {
					return STATUS_CERT_UNTRUSTED;
				}
				if (ocspMandatory && signedData.getOcspResponse(signer.getEncoded(), i) == null) {
					return STATUS_NO_OCSP;
				}
			}
			return STATUS_OK;
		} catch (FidoProtocolException e) {
			Logger.warn(e.getMessage());
			return STATUS_SIGNATURE_INVALID;
		} catch (IOException | ParseException | RuntimeException e) {
			Logger.warn("Signature of record " + record.getDescription() + " cannot be read: " + e);
			return STATUS_UNREADABLE;
		}
	}
}

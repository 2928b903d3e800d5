package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Stores the key of a PKCS#12 file as a soft sign unit (a seal) of an organisation when executed:
 * as a new unit, or as the new key and certificate of an existing one. Only keys kept in software
 * (key location 1) are supported.
 */
public class SoftSignUnitTask {

	private Long certProfileId;
	private byte[] pkcs12;
	private String pkcs12Password;
	private Long orgId;
	private Long certIdToUpdate;
	private boolean createNewCert;
	private Boolean validateCert;
	private int keyLocation;
	private String hsmKeyAlias;
	private String certOwnerEmail;
	private Connection connection;

	/**
	 * Sets up the task. The certificate service manager, texts, PEM data, certificate, HSM key
	 * spec, accounts, customer, submitter, initial secrets, identification and procedure name are
	 * taken for a complete request but play no part for a key in software.
	 *
	 * @param certIdToUpdate the unit whose key is replaced unless createNewCert is set
	 * @param validateCert   false to store a certificate that is not valid now; null or true checks it
	 * @return this task
	 */
	@NotNull
	public SoftSignUnitTask createSoftSignUnit(@Nullable Long certProfileId, @Nullable Long certServiceMgrId, @Nullable byte[] pkcs12,
			@Nullable String initText, @Nullable String pkcs12Password, @Nullable String pem, @Nullable byte[] certificate, @NotNull Long orgId,
			@Nullable Long certIdToUpdate, boolean createNewCert, @Nullable Boolean validateCert, int keyLocation, @Nullable String hsmKeyAlias,
			@Nullable String hsmKeySpec, @Nullable String externAccounts, @Nullable String extCustomerId, @Nullable String certOwnerEmail,
			@Nullable String submitterEmail, @Nullable String initPwd, @Nullable String initPin, @Nullable Long identifiedById,
			@Nullable String procedureName, @NotNull Connection connection) {
		this.certProfileId = certProfileId;
		this.pkcs12 = pkcs12;
		this.pkcs12Password = pkcs12Password;
		this.orgId = orgId;
		this.certIdToUpdate = certIdToUpdate;
		this.createNewCert = createNewCert;
		this.validateCert = validateCert;
		this.keyLocation = keyLocation;
		this.hsmKeyAlias = hsmKeyAlias;
		this.certOwnerEmail = certOwnerEmail;
		this.connection = connection;
		return this;
	}

	/** @return the stored unit */
	@NotNull
	public SoftSignUnit execute() throws ServiceException, IOException, ParseException, SQLException, XmlCryptoException {
		if (keyLocation != 1 || hsmKeyAlias != null) {
			throw new ServiceException("Only keys kept in software (key location 1) can be stored as soft sign unit.");
		}
		if (pkcs12 == null) {
			throw new ServiceException("Cannot store the soft sign unit: no PKCS#12 file is given.");
		}
		CertRequestData data = new CertRequestData(new ByteArrayInputStream(pkcs12), pkcs12Password);
		if (data.getPrivateKey() == null || data.getCertificates().length == 0) {
			throw new ServiceException("The PKCS#12 file holds no key with a certificate.");
		}
		Certificate2 cert = data.getCertificates()[0];
		if (!Boolean.FALSE.equals(validateCert) && !SignerCertificateChecks.isSignerCertificateValid(cert)) {
			throw new ServiceException("The certificate of the key is not valid (not before: " + cert.getNotBefore() + ", not after: " + cert.getNotAfter() + ").");
		}
		SoftkeyService softkeys = ServiceLocator.getInstance().resolve(SoftkeyService.class);
		String keyName = softkeys.createKeyName(cert.getSubjectName().getCommonName(), 1, orgId, connection);
		CertificateResult result = new CertificateResult(data, keyName, pkcs12Password);
		if (createNewCert || certIdToUpdate == null) {
			return softkeys.addSoftSignUnit(certProfileId, null, result, orgId, null, true, certOwnerEmail, connection);
		}
		SoftSignUnitDao dao = DaoFactory.getDao(SoftSignUnitDao.class);
		SoftSignUnit unit = dao.findById(certIdToUpdate, connection);
		if (unit == null) {
			throw new ServiceException("There is no soft sign unit " + certIdToUpdate + " to store the key in.");
		}
		unit.setPkcs12(result.getPkcs12());
		SoftkeyService.setKeyPassword(unit, result.getPassword(), "soft sign unit " + certIdToUpdate);
		unit.setCertificate(result.getCertificate());
		unit.setSerialNumber(cert.getSerialNumber().toString(16));
		unit.setCertValidNotBefore(cert.getNotBefore());
		unit.setCertValidNotAfter(cert.getNotAfter());
		try {
			dao.update(unit, unit, connection);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot store the new key of soft sign unit " + certIdToUpdate + ": " + e.getMessage(), e);
		}
		return unit;
	}
}

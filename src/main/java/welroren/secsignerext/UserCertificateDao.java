package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;

/**
 * Data access for UserCertificate rows; all behaviour comes from AbstractDao.
 */
public class UserCertificateDao extends AbstractDao<UserCertificate> {

	public UserCertificateDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	/**
	 * @param label names the certificate's owner in the log
	 * @return the ids of the organization's user IDs the certificate belongs to
	 */
	/** Inserts the certificate with its hash as id (see CertificateHashes); without storeCertificate its DER encoding is left out. */
	public void insert(@NotNull UserCertificate certificate, boolean storeCertificate, @NotNull Connection con)
			throws ValidationException, SQLException, ServiceException {
		certificate.setId(CertificateHashes.calculate(certificate));
		if (!storeCertificate) {
			certificate.setCertificate(null);
		}
		insert(certificate, con, false);
	}

	public Long[] findUserIdIds(Certificate2 cert, String label, Long orgId, Connection con) throws ServiceException {
		UserCertificate filter = new UserCertificate();
		filter.setSerialNumber(cert.getSerialNumber().toString(10));
		byte[] der = cert.getEncoded();
		Set<Long> ids = new LinkedHashSet<>();
		try {
			for (UserCertificate uc : findByExample(filter, con)) {
				if (Arrays.equals(der, uc.getCertificate())) {
					UserCrtBelongsTo belongs = new UserCrtBelongsTo();
					belongs.setOrgId(orgId);
					belongs.setHashCertificate(uc.getId());
					for (UserCrtBelongsTo b : findByExample(belongs, con)) {
						ids.add(b.getUserIdId());
					}
				}
			}
		} catch (SQLException e) {
			throw new ServiceException("Cannot look up the user IDs of the certificate of " + label + ": " + e.getMessage(), e);
		}
		return ids.toArray(new Long[0]);
	}

	/**
	 * @param certificateTypeId only certificates of this type, or null for all
	 * @return the certificates of the user ID
	 */
	public List<UserCertificate> findCertificates(Connection con, Long userIdId, @Nullable Long certificateTypeId) throws SQLException {
		UserCertificate filter = new UserCertificate();
		filter.setUserIdId(userIdId);
		filter.setCertificateTypeId(certificateTypeId);
		return findByExample(filter, con);
	}

	@Override
	protected UserCertificate newEntity() {
		return new UserCertificate();
	}
}

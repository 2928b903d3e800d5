package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

/**
 * Data access for TrustedCA rows, and the start of the CRL downloads of a trusted CA.
 */
public class TrustedCaRepository extends AbstractDao<TrustedCA> {

	public TrustedCaRepository(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected TrustedCA newEntity() {
		return new TrustedCA();
	}

	/**
	 * Makes the trusted CA active, so that its CRLs are downloaded; with {@code loadNow} the CRLs
	 * at its http(s) URLs are fetched at once and stored in CRLHistory.
	 *
	 * @throws ServiceException if there is no such CA or a CRL can't be fetched or read
	 */
	public void startCrlDownload(@NotNull Integer trustedCaId, boolean loadNow, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		TrustedCA ca = findById(trustedCaId.longValue(), con);
		if (ca == null) {
			throw new ServiceException("No trusted CA with id " + trustedCaId);
		}
		ca.setActive(Boolean.TRUE);
		save(ca, con);
		if (!loadNow) {
			return;
		}
		TrustedCAURL filter = new TrustedCAURL();
		filter.setTrustedCaId(ca.getId());
		CrlHistoryDao history = new CrlHistoryDao(requestContext, dbSessionConfig);
		for (TrustedCAURL url : new TrustedCaUrlRepository(requestContext, dbSessionConfig).findByExample(filter, con)) {
			if (url.getUrl() == null || !url.getUrl().toLowerCase().startsWith("http")) {
				continue;
			}
			history.insert(downloadCrl(url.getUrl()), con);
			Logger.info("Loaded the CRL of trusted CA " + ca.getName() + " from " + url.getUrl());
		}
	}

	@NotNull
	private static CRLHistory downloadCrl(@NotNull String url) throws ServiceException {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			byte[] der;
			try (InputStream in = connection.getInputStream()) {
				der = in.readAllBytes();
			}
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new java.io.ByteArrayInputStream(der));
			CRLHistory entry = new CRLHistory();
			entry.setCrlHash(HexUtil.toHex(MessageDigest.getInstance("SHA-256").digest(der)));
			entry.setThisUpdate(crl.getThisUpdate());
			entry.setNextUpdate(crl.getNextUpdate());
			entry.setImportDate(new Date());
			entry.setCrlCount((long) (crl.getRevokedCertificates() == null ? 0 : crl.getRevokedCertificates().size()));
			entry.setCrl(der);
			return entry;
		} catch (IOException | GeneralSecurityException e) {
			throw new ServiceException("Can't load the CRL from " + url + ": " + e.getMessage(), e);
		}
	}
}

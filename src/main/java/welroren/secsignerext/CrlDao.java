package welroren.secsignerext;

import java.sql.Connection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.CRLHistory;

/**
 * Stores certificate revocation lists as CRLHistory rows.
 */
public class CrlDao extends AbstractDao<CRLHistory> {

	public CrlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CRLHistory newEntity() {
		return new CRLHistory();
	}

	/**
	 * Stores the encoded CRL with its type, hash, validity window, entry count and CRL number.
	 *
	 * @param encodedCrl the DER encoded CRL
	 * @param caCert the certificate of the CRL issuer
	 * @param imported whether the CRL was fetched from outside rather than made here
	 */
	public void storeCrl(@NotNull byte[] encodedCrl, @NotNull Certificate2 caCert, boolean imported, Long crlTypeId, Long orgId,
			@NotNull Connection con) throws Exception {
		CertificateList crl = new CertificateList((ASN1Sequence) AsnReader.read(encodedCrl));
		TbsCertList tbs = crl.getTbsCertList();
		Digest sha256 = new Sha256Digest();
		sha256.update(encodedCrl);
		CRLHistory row = new CRLHistory();
		row.setCrl(encodedCrl);
		row.setCrlTypeId(crlTypeId);
		row.setCrlHash(HexUtil.toHex(sha256.digest()));
		row.setThisUpdate(tbs.getThisUpdate());
		row.setNextUpdate(tbs.getNextUpdate());
		row.setImportDate(new Date());
		row.setCrlCount((long) tbs.getRevokedCertificates().size());
		CertificateExtension number = tbs.findExtension(ObjectIdentifier.of(ObjectIdentifier.INTEGER_EXTENSION));
		if (number instanceof IntegerExt) {
			row.setCrlNumber(Long.valueOf(((IntegerExt) number).getValueString()));
		}
		insert(row, con);
	}
}

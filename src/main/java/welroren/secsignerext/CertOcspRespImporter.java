/*
 * Archives the OCSP response stored for a certificate before a different one replaces it.
 * importOcspResponse looks up the certificate's CertOcspResp row by issuer ID and serial number
 * and compares the stored DER with the incoming one. Only when a stored response exists and
 * differs does it copy that row into a new OcspRespArchived row. The class is a DAO for
 * OcspRespArchived, so its inherited insert writes the archive row, while a separate
 * CertOcspRespDao does the lookup on the same connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.OcspRespArchived;

public class CertOcspRespImporter extends AbstractDao<OcspRespArchived> {

	public CertOcspRespImporter(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OcspRespArchived newEntity() {
		return new OcspRespArchived();
	}

	/**
	 * Returns false only when the lookup finds other than exactly one row outside test mode.
	 * Returns true when nothing needs archiving or the archive insert succeeded. Lookup and insert
	 * failures become a WorkflowException with code 500.
	 */
	public boolean importOcspResponse(
			Long ocspCertIdIssuerId,
			String serialNumber,
			byte[] ocspRespDer,
			boolean testMode,
			Connection c) throws WorkflowException {

		CertOcspResp certOcspRespToInsert = new CertOcspResp();
		certOcspRespToInsert.setOcspCertIdIssuerId(ocspCertIdIssuerId);
		certOcspRespToInsert.setSerialNumber(serialNumber);
		// Used only in log and error text; for example, issuer ID 7 and serial "1234" give
		// "7-1234".
		String logKey = ocspCertIdIssuerId + "-" + serialNumber;

		List<CertOcspResp> certReferencedCoREs;
		CertOcspRespDao certOcspRespDao = new CertOcspRespDao(RequestContext.getCurrent(), dbSessionConfig);
		try {
			certReferencedCoREs = certOcspRespDao.findByExample(certOcspRespToInsert, c);
		} catch (Exception e) {
			throw new WorkflowException("Could not look up the previous OCSP response of the entry '" + logKey + "' in the table CertOcspResp: " + e.getMessage(), 500, e);
			}

			// Zero rows and duplicate rows are handled alike: test mode throws, and otherwise the
			// caller gets false.
			if (certReferencedCoREs.size() != 1) {
				if (testMode) {
					throw new WorkflowException("Cannot store the OCSP response since there are " + certReferencedCoREs.size() + " entries '" + logKey  + "' in the table CertOcspResp for the matching certificate.", 500);
				}
				Logger.error("There are " + certReferencedCoREs.size() + " entries '" + logKey + "' in the table CertOcspResp for the matching certificate. Apparently, the certificate the OCSP response refers to has not been imported yet. Hence, the OCSP response cannot be imported.");
				return false;
			}

			CertOcspResp storedCertOcspRespEntry = certReferencedCoREs.get(0);

			byte[] previousOcspRespDer = storedCertOcspRespEntry.getOcspResponse();

			// With no stored response there is nothing to preserve.
			if (null == previousOcspRespDer) {
				Logger.debug("There is no previous OCSP response to keep for the entry '" + logKey + "' in the table CertOcspResp.");
				return true;
			}
			else if (Arrays.equals(previousOcspRespDer, ocspRespDer)) {
				Logger.debug("The OCSP response to import for the entry '" + logKey + "' in the table CertOcspResp is the same which is already there.");
				return true;
			}

			// The OCSP response to import is new. Keep a copy of the one to replace in the archive table.

			Logger.info("Will keep the previous OCSP response produced at " + storedCertOcspRespEntry.getProducedAt() + " of the CertOcspResp entry '" + logKey + "' in the table OcspRespArchived.");

			// Every column comes from the stored row, including its creation and last-update
			// dates, so the archive keeps the old entry's timestamps.
			OcspRespArchived ocspRespArchivedBo = new OcspRespArchived();
			ocspRespArchivedBo.setOcspCertIdIssuerId(storedCertOcspRespEntry.getOcspCertIdIssuerId());
			ocspRespArchivedBo.setSerialNumber(storedCertOcspRespEntry.getSerialNumber());
			ocspRespArchivedBo.setOcspResponse(previousOcspRespDer);
			ocspRespArchivedBo.setResponseStatus(storedCertOcspRespEntry.getResponseStatus());
			ocspRespArchivedBo.setCertStatus(storedCertOcspRespEntry.getCertStatus());
			ocspRespArchivedBo.setOcspResponseHash(storedCertOcspRespEntry.getOcspResponseHash());
			ocspRespArchivedBo.setProducedAt(storedCertOcspRespEntry.getProducedAt());
			ocspRespArchivedBo.setThisUpdate(storedCertOcspRespEntry.getThisUpdate());
			ocspRespArchivedBo.setNextUpdate(storedCertOcspRespEntry.getNextUpdate());
			ocspRespArchivedBo.setRevocationTime(storedCertOcspRespEntry.getRevocationTime());
			ocspRespArchivedBo.setRevocationReason(storedCertOcspRespEntry.getRevocationReason());
			ocspRespArchivedBo.setCreationDate(storedCertOcspRespEntry.getCreationDate());
			ocspRespArchivedBo.setLastUpdate(storedCertOcspRespEntry.getLastUpdate());

			try {
				insert(ocspRespArchivedBo, c);
			} catch (Exception e) {
				throw new WorkflowException("Could not keep the previous OCSP response of the CertOcspResp entry '" + logKey + "': " + e.getMessage(), 500, e);
			}

		return true;
	}
}

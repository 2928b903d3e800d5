package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.OcspCertIDIssuer;

/**
 * Data access for CertOcspResp rows and the lookup of the issuers their CertIDs name.
 */
public class CertOcspRespDao extends AbstractDao<CertOcspResp> {

	public CertOcspRespDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CertOcspResp newEntity() {
		return new CertOcspResp();
	}

	/**
	 * Finds the OcspCertIDIssuer row of the CertID's issuer by its name and key hashes (SHA-1 or
	 * SHA-256 columns, by hash length).
	 * @param required true to throw if the issuer is unknown
	 * @return the issuer id, or null if unknown and not required
	 */
	@Nullable
	public static Long lookUpOcspCertIdIssuerId(@NotNull CertId certId, boolean required, @NotNull Connection c) throws ServiceException, SQLException {
		OcspCertIDIssuer filter = new OcspCertIDIssuer();
		String nameHash = Base64Codec.encode(certId.getIssuerNameHash());
		String keyHash = Base64Codec.encode(certId.getIssuerKeyHash());
		if (certId.getIssuerKeyHash().length == 20) {
			filter.setNameHash(nameHash);
			filter.setKeyHash(keyHash);
		} else {
			filter.setNameHashSha256(nameHash);
			filter.setKeyHashSha256(keyHash);
		}
		List<OcspCertIDIssuer> found = new OcspCertIdIssuerDao(RequestContext.getCurrent(), null).findByExample(filter, c);
		if (found.size() > 1) {
			throw new ServiceException("Found " + found.size() + " OcspCertIDIssuer entries in the database for CertID=" + certId);
		}
		if (found.isEmpty()) {
			if (required) {
				throw new ServiceException("The issuer of the CertID " + certId + " is unknown.");
			}
			return null;
		}
		return found.get(0).getId();
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.FidoCredential;

/**
 * Data access for FIDO credentials: registered credentials (with a credential id) and unfinished
 * registrations (without one, found by their challenge).
 */
public class FidoCredentialDao extends AbstractDao<FidoCredential> {

	public FidoCredentialDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FidoCredential newEntity() {
		return new FidoCredential();
	}

	/** @return the registered credentials of the SecSign ID for the RP ID */
	@NotNull
	public List<FidoCredential> getCredentials(@NotNull Long secSignIdId, @NotNull String rpId, @NotNull Connection con) throws SQLException {
		FidoCredential filter = new FidoCredential();
		filter.setSecSignIdId(secSignIdId);
		filter.setRpId(rpId);
		filter.setNotNullColumns("credentialId");
		return findByExample(filter, con);
	}

	/** @return the credential with this id (standard Base64), or null */
	@Nullable
	public FidoCredential getByCredentialId(@NotNull String credentialId, @NotNull Connection con) throws SQLException {
		FidoCredential filter = new FidoCredential();
		filter.setCredentialId(credentialId);
		List<FidoCredential> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the unfinished registration of the SecSign ID for the RP ID and challenge, or null */
	@Nullable
	public FidoCredential getUnfinishedRegistration(@NotNull Long secSignIdId, @NotNull String rpId, @NotNull String challenge, @NotNull Connection con)
			throws SQLException {
		FidoCredential filter = new FidoCredential();
		filter.setSecSignIdId(secSignIdId);
		filter.setRpId(rpId);
		filter.setLastSentChallenge(challenge);
		filter.setNullColumns("credentialId");
		List<FidoCredential> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the credentials (registered or not) whose last sent challenge is this one */
	@NotNull
	public List<FidoCredential> findCredentials(@NotNull String challenge, @NotNull Connection con) throws SQLException {
		FidoCredential filter = new FidoCredential();
		filter.setLastSentChallenge(challenge);
		return findByExample(filter, con);
	}

	/** @return all credentials made in a FIDO conformance test */
	@NotNull
	public List<FidoCredential> listCredentials(@NotNull Connection con) throws SQLException {
		FidoCredential filter = new FidoCredential();
		filter.setConformanceTest(Boolean.TRUE);
		return findByExample(filter, con);
	}

	/** @return the registered conformance test credentials as rows by id, for the device list */
	@NotNull
	public Map<String, Object> listDevices(@NotNull Connection con) throws SQLException {
		Map<String, Object> rows = new LinkedHashMap<>();
		for (FidoCredential c : listCredentials(con)) {
			if (c.getCredentialId() == null) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("nickname", c.getNickname());
			row.put("rpId", c.getRpId());
			row.put("created", c.getCreated());
			row.put("lastLogin", c.getLastLogin());
			row.put("attestationFormat", c.getAttestationFormat());
			row.put("attestationType", c.getAttestationType());
			row.put("productName", c.getProductName());
			rows.put(String.valueOf(c.getId()), row);
		}
		return rows;
	}

	public void deleteCredential(@NotNull FidoCredential credential, @NotNull Connection con) throws SQLException, ServiceException {
		FidoCredential filter = new FidoCredential();
		filter.setId(credential.getId());
		delete(filter, con);
	}
}

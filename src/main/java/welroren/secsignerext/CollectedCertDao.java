package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.CollectedCert;

/**
 * Repository for CollectedCert rows (certificates collected from signed mails) on the request's
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class CollectedCertDao extends BaseDao<CollectedCert> {

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<CollectedCert> getDao() {
		return new EntityTypeDao<>(CollectedCert::new);
	}

	@Override
	protected CollectedCert newEntity() {
		return new CollectedCert();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

	/** @return the certificates collected for the e-mail address in the organisation */
	@NotNull
	public List<CollectedCert> findByEmail(@NotNull Long orgId, @NotNull String email) throws SecSignException {
		CollectedCert filter = new CollectedCert();
		filter.setOrgId(orgId);
		filter.setEmail(email);
		return findMatching(filter);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchFilter;
import welroren.archive.bo.ArchMetadata;
import welroren.archive.bo.ArchPortfolio;
import welroren.mobile.portal.bo.SharedAccess;

/**
 * The storage of the archive and share feature: the archived portfolios with their metadata and
 * filters, and the shared accesses.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class StorageService {

	@Injected
	private Connection connection;

	/** Deletes the org's archive and share storage, dependent rows first. @return the number of deleted rows */
	public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
		ArchMetadata metadata = new ArchMetadata();
		metadata.setOrgId(orgId);
		long res = DaoFactory.getDao(ArchMetadataTable.class).delete(metadata, connection);
		ArchFilter filter = new ArchFilter();
		filter.setOrgId(orgId);
		res += DaoFactory.getDao(ArchFilterProvider.class).delete(filter, connection);
		ArchPortfolio portfolio = new ArchPortfolio();
		portfolio.setOrgId(orgId);
		res += DaoFactory.getDao(ArchPortfolioTable.class).delete(portfolio, connection);
		SharedAccess access = new SharedAccess();
		access.setOrgId(orgId);
		return res + DaoFactory.getDao(SharedAccessDao.class).delete(access, connection);
	}
}

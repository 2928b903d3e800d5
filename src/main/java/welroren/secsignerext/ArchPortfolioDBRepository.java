/*
 * Database-backed repository for ArchPortfolio with no queries of its own. It only gives the base
 * class the ArchPortfolioTable DAO, a factory for new entities and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.archive.bo.ArchPortfolio;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ArchPortfolioDBRepository extends BaseDao<ArchPortfolio> implements ArchPortfolioRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ArchPortfolio> getDao() {
        return DaoFactory.getDao(ArchPortfolioTable.class);
    }

    @Override
    protected ArchPortfolio newEntity() {
        return new ArchPortfolio();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

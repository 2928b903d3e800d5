package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WfPfAnOptPortf;

/**
 * Data access for the annotation options of portfolios.
 */
public class AnOptPortfolioDeleter extends AbstractDao<WfPfAnOptPortf> {

    public AnOptPortfolioDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WfPfAnOptPortf newEntity() {
        return new WfPfAnOptPortf();
    }

    /** Deletes the rows of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException {
        WfPfAnOptPortf filter = new WfPfAnOptPortf();
        filter.setPortfolioId(portfolioId);
        return delete(filter, con);
    }
}

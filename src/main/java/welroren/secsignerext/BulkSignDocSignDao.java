package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfBSSgnDocSgn;

/**
 * Data access for the documents that the step signers of bulk signatures sign.
 */
public class BulkSignDocSignDao extends AbstractDao<WflPfBSSgnDocSgn> {

    public BulkSignDocSignDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WflPfBSSgnDocSgn newEntity() {
        return new WflPfBSSgnDocSgn();
    }

    /** @return all rows */
    public List<WflPfBSSgnDocSgn> findAll(Connection con) throws SQLException {
        return findByExample(new WflPfBSSgnDocSgn(), con);
    }
}

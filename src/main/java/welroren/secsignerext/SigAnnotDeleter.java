package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfDocSigAnnot;

/**
 * Data access for the signature annotations of portfolio documents.
 */
public class SigAnnotDeleter extends AbstractDao<WflPfDocSigAnnot> {

    public SigAnnotDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WflPfDocSigAnnot newEntity() {
        return new WflPfDocSigAnnot();
    }

    /** @return the signature annotations of the document */
    public List<WflPfDocSigAnnot> findByDocumentId(Long documentId, Connection con) throws SQLException {
        WflPfDocSigAnnot filter = new WflPfDocSigAnnot();
        filter.setDocumentId(documentId);
        return findByExample(filter, con);
    }

    /** @return the signature annotations of one step of the portfolio */
    public List<WflPfDocSigAnnot> findByPortfolioAndStep(Long portfolioId, Long stepId, Connection con) throws SQLException {
        WflPfDocSigAnnot filter = new WflPfDocSigAnnot();
        filter.setPortfolioId(portfolioId);
        filter.setStepId(stepId);
        return findByExample(filter, con);
    }

    /** @return the number of deleted rows */
    public long deleteById(Long id, Connection con) throws SQLException, ServiceException {
        WflPfDocSigAnnot filter = new WflPfDocSigAnnot();
        filter.setId(id);
        return delete(filter, con);
    }
}

package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflPfStepSigner;

/** Service for external signers. */
public class ExternalSignerService {

    /** Stores the access secret of the external step signer with this ID, in its own transaction. */
    public void saveSecret(String secret, Long signerId) throws WorkflowException {
        RequestContext context = RequestContext.getCurrent();
        Connection con = null;
        try {
            con = context.openConnection();
            WflPfStepSigner values = new WflPfStepSigner();
            values.setExternalSecret(secret);
            DaoFactory.getDao(StepSignerDao.class).updateById(values, signerId, con);
            context.commit(con);
        } catch (Exception e) {
            context.rollback(con, e);
            throw new WorkflowException("Cannot save the secret of the external signer " + signerId + ": " + e.getMessage(), e);
        } finally {
            context.closeConnection(con);
        }
    }
}

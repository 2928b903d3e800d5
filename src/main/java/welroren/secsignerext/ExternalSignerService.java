package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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

    /**
     * A portfolio was assigned to the step: its external signers that have no access secret yet get
     * one (24 random bytes, Base64, as ExternalSignerSession.generateSecret makes them).
     */
    public void handleStepAssignment(Long stepId, Connection con) throws SQLException, ServiceException, ValidationException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setWorkflPfStepId(stepId);
        filter.setExternal(Boolean.TRUE);
        StepSignerDao dao = DaoFactory.getDao(StepSignerDao.class);
        for (WflPfStepSigner signer : dao.findByExample(filter, con)) {
            if (signer.getExternalSecret() == null) {
                byte[] random = new byte[24];
                RequestContext.getSecureRandom().nextBytes(random);
                WflPfStepSigner values = new WflPfStepSigner();
                values.setExternalSecret(Base64Codec.encode(random));
                dao.updateById(values, signer.getId(), con);
            }
        }
    }

    /**
     * @return the user of the organisation whose profile has this email address (case-insensitive),
     *         or null when there is none
     */
    public UserIdTO findUserIdByEmail(String email, Long orgId) throws WorkflowException {
        if (email == null) {
            return null;
        }
        RequestContext context = RequestContext.getCurrent();
        Connection con = null;
        try {
            con = context.openConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT p.userIdId FROM IdProfile p JOIN UserId u ON u.UserIdId = p.userIdId"
                    + " WHERE LOWER(p.emailAddress) = ? AND u.orgId = ?")) {
                ps.setString(1, email.toLowerCase());
                ps.setLong(2, orgId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    UserIdTO user = new UserIdTO();
                    user.setUserId(rs.getLong(1));
                    return user;
                }
            }
        } catch (Exception e) {
            throw new WorkflowException("Cannot look up the user with email " + email + ": " + e.getMessage(), e);
        } finally {
            context.closeConnection(con);
        }
    }
}

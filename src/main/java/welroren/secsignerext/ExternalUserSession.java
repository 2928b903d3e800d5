/*
 * Handles an external-user session and holds per-session objects by AttributeKey. At login, when
 * the signature portal is active and the session has a user name and user id, onLogin reassigns
 * signer rows that were recorded under the external user name to the logged-in user id. It first
 * does a bulk update of WorkflStepSigner rows and checks the updated count. It then updates
 * WflPfStepSigner rows one by one, matched first by the lowercased name and then by the profile
 * email. Finally it starts a PostLoginThread.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

public class ExternalUserSession extends BaseSession implements SessionStore {

    public ExternalUserSession(final String sessionKey, final String userName, final InetAddress inetAddress, final String userAgent, final Long orgId) {
        super(sessionKey, userName, inetAddress, userAgent, orgId);
    }

    @Override
    public int getSessionType() {
        // createSession in SecSignIdServer builds this class for type numbers that its switch does
        // not list, as well as for any type it does.
        return 1;
    }

    @Override
    protected String getSessionIdName() {
        return "secsign-server-session-id";
    }

    @Override
    protected void onLogin(final Connection connection) throws WorkflowException {
        final RequestContext context = RequestContext.getCurrent();
        if (context.getServerSettings().isSignaturePortalActive()) {
            final String userName = this.getUserName();
            if (!StringUtils.isEmpty(userName) && this.getUserId() != null) {
                try {
                    final WorkflStepSigner workflStepSigner = new WorkflStepSigner();
                    // Matching is done on the lowercased name, so "Bob.Smith" is looked up as
                    // "bob.smith".
                    final String lowerCase = userName.toLowerCase();
                    workflStepSigner.setExtUserName(lowerCase);
                    final WorkflStepSignerDao stepSignerDao2 = new WorkflStepSignerDao(context, null);
                    final List foundSigners = stepSignerDao2.findByExample(workflStepSigner, connection);
                    if (!foundSigners.isEmpty()) {
                        Logger.debug("Found " + foundSigners.size() + " signature portal workflow step signer for the external/remote username '" + userName + "'");
                        // updateValues holds the values to set: the user id, external set to
                        // false, and the three columns given to setNullColumns. The separate
                        // workflStepSigner2 below holds the match criteria.
                        final WorkflStepSigner updateValues = new WorkflStepSigner();
                        updateValues.setUserIdId(this.getUserId().getId());
                        updateValues.setExternal(Boolean.FALSE);
                        updateValues.setNullColumns("extUserName", "extUserGroup", "userGroupId");
                        final WorkflStepSigner workflStepSigner2 = new WorkflStepSigner();
                        workflStepSigner2.setExtUserName(lowerCase);
                        final long updated = stepSignerDao2.update(updateValues, workflStepSigner2, connection);
                        // The bulk update must touch exactly the rows found before it; for
                        // example, 3 found and 2 updated throws with status 500.
                        if (updated != foundSigners.size()) {
                            throw new WorkflowException("Found " + foundSigners.size() + " signature portal workflow step signer for the external/remote username '" + userName + "' but updated " + updated + "!", 500);
                        }
                        Logger.debug("Updated " + updated + " signature portal workflow step signer for the external/remote username '" + userName + "' and set useridid '" + this.getUserId() + "'");
                    }
                    if (StringUtils.isNotEmpty(lowerCase)) {
                        this.updateStepSigners(lowerCase, connection);
                    }
                    final IdProfile profile = new IdProfileUpdater(context, null).getProfile(this.getUserId().getId(), connection);
                    if (StringUtils.isNotEmpty(profile.getEmailAddress())) {
                        this.updateStepSigners(profile.getEmailAddress(), connection);
                    }
                }
                catch (SQLException | ValidationException | ServiceException ex) {
                    throw new WorkflowException("Error when updating the external/remote signature portal workflow step signer: " + ex.getMessage(), 500, ex);
                }
            }
        }
        // This runs when the portal is inactive or the user name or id is missing too, because
        // only the update block is guarded.
        new PostLoginThread(this.getUserId(), this).start();
    }

    /**
     * Unlike the bulk update in onLogin, this updates each matching WflPfStepSigner by its id and
     * does not compare counts. An empty or null name only logs a warning.
     */
    private final void updateStepSigners(@NotNull final String extUserName, final Connection connection) throws SQLException, ValidationException, ServiceException {
        if (StringUtils.isEmpty(extUserName)) {
            Logger.warn("External user name is empty or null, skipping update of StepSigners.");
            return;
        }
        final StepSignerDao stepSignerDao = DaoFactory.getDao(StepSignerDao.class);
        final WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
        wflPfStepSigner.setExternalSignerName(extUserName);
        for (final WflPfStepSigner wflPfStepSigner2 : stepSignerDao.findByExample(wflPfStepSigner, connection)) {
            Logger.debug("Found StepSigner for the ExtUserName '" + extUserName + "' with ID '" + wflPfStepSigner2.getId() + "'.");
            final WflPfStepSigner wflPfStepSigner3 = new WflPfStepSigner();
            wflPfStepSigner3.setUserIdId(this.getUserId().getId());
            wflPfStepSigner3.setExternal(Boolean.FALSE);
            wflPfStepSigner3.setNullColumns("extUserName", "extUserGroup", "userGroupId");
            stepSignerDao.updateById(wflPfStepSigner3, wflPfStepSigner2.getId(), connection);
            Logger.debug("Updated StepSigner with ID '" + wflPfStepSigner2.getId() + "' and set UserIDID to '" + this.getUserId().getId() + "'.");
        }
    }

    /**
     * store and load write and read the inherited storedObjects, keyed by AttributeKey.
     */
    @Override
    public void store(final AttributeKey attributeKey, final AbstractTO abstractTO) {
        this.storedObjects.put(attributeKey, abstractTO);
    }

    @Override
    public AbstractTO load(final AttributeKey attributeKey) {
        return this.storedObjects.get(attributeKey);
    }
}

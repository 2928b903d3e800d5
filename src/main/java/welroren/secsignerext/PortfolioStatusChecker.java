package welroren.secsignerext;

import java.util.Arrays;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * This class validates, if an portfolio is in an state that allows some actions. An
 * exception will be thrown, if it is not allowed.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioStatusChecker {
    /** The session to be used when checking external signers. */
    @Injected
    private SessionContext session;

    /**
     * Check if an status is only allowed. An error will be thrown, if the portfolio is
     * in state different to the allowed.
     *
     * @param portfolio the portfolio
     * @param allowed   the allowed state
     * @throws RestException if the state of the portfolio is not equal the allowed
     */
    public void checkStatusAllowed(final WorkflPortfolio portfolio,
            final int allowed) throws RestException {
        // Passing -1 disables the user-allowed branch, because only positive values are considered
        // there.
        checkStatusAllowedForUser(portfolio, allowed, -1);
    }

    /**
     * Check if a status is only allowed or an user allowed state. An error will be thrown, if
     * the portfolio is in state different to the allowed.
     *
     * @param portfolio     the portfolio
     * @param allowed       the allowed state
     * @param allowedUser   the allowed user state
     * @throws RestException if the state of the portfolio is not equal the allowed or user allowed
     */
    public void checkStatusAllowedForUser(final WorkflPortfolio portfolio,
            final int allowed, final int allowedUser) throws RestException {
        int id = portfolio.getId().intValue();
        // The status is used only in messages. All decisions compare the portfolio state.
        int status = portfolio.getWorkflPfStatusId();
        int check = portfolio.getPortfolioState();
        Logger.debug("Check status of portfolio with ID '" + id + "' with state '"
                + PortfolioStateUtil.getName(check) + "' and status '"
                + PortfolioStateUtil.getName(status) + "' for allowed " + allowed
                + " and user allowed " + allowedUser + " states.");

        // Everything ok.
        if (allowed > 0 && allowed == check) {
            // Reached only for a positive allowed value equal to the state. Zero or negative
            // allowed values never match here.
            return;
        }

        // Allow the user allowed state, if the portfolio matches the session.
        if (allowedUser > 0) {
            final Long orgId = portfolio.getOrgId();

            // External signer sessions are matched on getSessionId, all other sessions on
            // getLifetime. Either way, the org must match and the state must equal allowedUser.
            if (session instanceof ExternalSignerSession) {
                if (orgId != null && orgId.equals(((ExternalSignerSession) session)
                        .getSessionId()) && check == allowedUser) {
                    return;
                }
            } else {
                if (orgId != null && orgId.equals(session.getLifetime()) && check == allowedUser) {
                    return;
                }
            }
        }

        throwStateError(id, check, status);
    }

    /**
     * Check if a status is only allowed or an user allowed state. An error will be thrown, if
     * the portfolio is in state different to the allowed.
     *
     * @param portfolio     the portfolio
     * @param allowed       the allowed states
     * @param allowedUser   the allowed user states
     * @throws RestException if the state of the portfolio is not equal the allowed or user allowed
     */
    public void checkStatusAllowedByLists(final WorkflPortfolio portfolio,
            final int[] allowed, final int[] allowedUser) throws RestException {
        int id = portfolio.getId().intValue();
        int status = portfolio.getWorkflPfStatusId();
        int check = portfolio.getPortfolioState();
        Logger.debug("Check status of portfolio with ID '" + id + "' with state '"
                + PortfolioStateUtil.getName(check) + "' and status '"
                + PortfolioStateUtil.getName(status) + "' for allowed "
                + Arrays.toString(allowed) + " and user allowed "
                + Arrays.toString(allowedUser) + " states.");

        // Everything ok.
        if (allowed != null) {
            // A null array skips this check, and an empty array matches nothing.
            for (int allow : allowed) {
                if (check == allow) {
                    return;
                }
            }
        }

        // Allow the user allowed states, if the portfolio matches the session.
        if (allowedUser != null) {
            final Long orgId = portfolio.getOrgId();
            // The org must match the session before any user-allowed state counts.
            if (session instanceof ExternalSignerSession) {
                final ExternalSignerSession externalUser = (ExternalSignerSession) this.session;
                if (orgId != null && orgId.equals(externalUser.getSessionId())) {
                    for (int allow : allowedUser) {
                        if (check == allow) {
                            return;
                        }
                    }
                }
            } else {
                if (orgId != null && orgId.equals(session.getLifetime())) {
                    for (int allow : allowedUser) {
                        if (check == allow) {
                            return;
                        }
                    }
                }
            }
        }

        // Throw an exception for an not allowed state change.
        throwStateError(id, check, status);
    }

    /**
     * Throw an exception for an not allowed state change.
     *
     * @param id        id of the changing portfolio
     * @param check     check state
     * @param status    check status
     * @throws RestException always, describing the current state
     */
    private static void throwStateError(final int id, final int check,
            final int status) throws RestException {
        // Always throws. Four state values get fixed messages; any other state gets a message with
        // the state and status names.
        switch (check) {
            case 1:
                throw new RestException("Workflow portfolio with ID '" + id
                        + "' was not yet started.", 500);
            case 3:
                throw new RestException("Workflow portfolio with ID '" + id
                        + "' is already finished or was rejected/denied/canceled.",
                        500);
            case 7:
                throw new RestException("Workflow portfolio with ID '" + id
                        + "' is locked.", 500);
            case 6:
                throw new RestException("Workflow portfolio with ID '" + id
                        + "' is already pending.", 500);
            default:
                throw new RestException("Workflow portfolio with ID '" + id
                        + "' is in state '" + PortfolioStateUtil.getName(check)
                        + "' and status '" + PortfolioStateUtil.getName(status) + "'",
                        500);
        }
    }
}

package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * State of one signing run for an organisation: query, portfolio, Swisscom request, signer selection,
 * parameters, result status and finished flag.
 */
public class SigningTask extends BaseSigningTask {

    private String query;

    private Long portfolioId;

    private SwisscomRequest session;

    private SignerSelection signerSelection;

    private SignResultStatus resultStatus;

    private Map<String, Object> parameters;

    private boolean finished;

    /** Set once the signed documents were stored and the portfolios moved on. */
    private boolean completed;

    private String message;

    /** The identification process the signer went through for this signing run, if any. */
    private String identProcessId;

    public SigningTask(@NotNull Long orgId) {
        super(orgId);
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public void setResultStatus(SignResultStatus resultStatus) {
        this.resultStatus = resultStatus;
    }

    public SignResultStatus getResultStatus() {
        return resultStatus;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * The map is copied, so later changes to the caller's map do not reach the task. A null
     * argument throws NullPointerException from the HashMap constructor.
     */
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = new HashMap<>(parameters);
    }

    public SwisscomRequest getSession() {
        return session;
    }

    public void setSession(SwisscomRequest session) {
        this.session = session;
    }

    public SignerSelection getSignerSelection() {
        return signerSelection;
    }

    public void setSignerSelection(SignerSelection signerSelection) {
        this.signerSelection = signerSelection;
    }

    /**
     * Releases the Swisscom request and empties the parameters. Both fields are then null, so a second
     * call leaves them untouched.
     */
    @Override
    public synchronized void clear() {
        super.clear();

        if(parameters != null) {
            parameters.clear();
            parameters = null;
        }
        if(session != null) {
            session.release();
            session = null;
        }
    }

    @Override
    public boolean hasError() {
        // An error is reported for either a non-empty error message or the NOK_ERROR status.
        return StringUtils.isNotEmpty(getErrorMessage()) || SignResultStatus.NOK_ERROR == getResultStatus();
    }

    @Override
    public boolean isCancelled() {
        return SignResultStatus.CANCELLED == getResultStatus();
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        this.completed = true;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setIdentProcessId(String identProcessId) {
        this.identProcessId = identProcessId;
    }
}

/*
 * Session of a signer from outside the organisation, keyed by the secret from her link rather than
 * by a login. loadSigner resolves that secret to the step signer, binds it and takes its email,
 * then loads the step and the external user; permission and authentication follow from the step.
 * The session also carries portal state: owner ids, named subtasks in insertion order, flags and
 * flag values, a pending token and stored transfer objects. The email serves as both login name
 * and user name.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ExternalUser;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowContext;

public class ExternalSignerSession extends BaseSession implements SessionStore {

    /** The permission of an external signer on her step. */
    private static final String PROCESS_PORTFOLIO = "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio";

    /**
     * Set only through applySignerContact, which rejects an empty address.
     */
    private String email;
    private Long signerId;
    private Long stepId;
    private WorkflPfStep workflowStep;
    private WflPfStepSigner signer;
    private ExternalUser externalUser;
    private WorkflowContext workflowContext;
    /**
     * Kept as passed in, possibly with a V4_ or V5_ prefix: getRawSecret strips the prefix for
     * database lookups, while the session id and matchesExternalSecret use the whole value.
     */
    @NotNull
    private final String externalSecret;
    private final Long fallbackId;
    /**
     * Created on the first addOwnerId, so null means no owner has been added yet.
     */
    private HashSet<Long> ownerIds;
    /**
     * Keyed by subtask name; a LinkedHashMap, so getFirstAttribute returns the earliest name
     * inserted.
     */
    private final Map<String, SubTask> attributes;
    private final HashSet<String> flags;
    private final Map<String, Boolean> flagValues;
    private String pendingToken;

    /**
     * 24 random bytes in Base64 give 32 characters with no padding, because 24 is a multiple of 3.
     * The URL alphabet keeps the secret whole as a segment of the links it stands in.
     */
    @NotNull
    public static String generateSecret() {
        byte[] rB = new byte[24];
        RequestContext.getSecureRandom().nextBytes(rB);
        return Base64Codec.encodeBase64Url(rB);
    }

    /**
     * Creates and saves a secret only on first use, so repeated calls for one signer return the
     * same value. The result carries the V4_ prefix that getRawSecret removes again; for example,
     * secret abc is returned as V4_abc.
     */
    public static String getExternalSignerSecret(@NotNull WflPfStepSigner signer) throws WorkflowException {
        Objects.requireNonNull(signer, "Cannot get external signer secret. The external signer is null.");
        if (StringUtils.isEmpty(signer.getExternalSecret())) {
            String secret = generateSecret();
            ServiceLocator.getInstance().getExternalSignerService().saveSecret(secret, signer.getId());
            signer.setExternalSecret(secret);
        }
        return "V4_" + signer.getExternalSecret();
    }

    public ExternalSignerSession(@NotNull String id, @NotNull String secret, InetAddress ipAddr, String userAgent, @NotNull Long orgId) {
        super(id, null, ipAddr, userAgent, orgId);
        // Turns the minutes from the org settings into seconds. The cast to long happens before
        // the multiply, so large values cannot overflow int; for example, 30 minutes give 1800.
        sessionTimeout = (long)getOrgSettings().getSessionTimeoutMinutes() * 60;
        this.externalSecret = Objects.requireNonNull(secret, "Signature Portal external session secret is null.");
        this.flagValues = new HashMap<>();
        this.attributes = new LinkedHashMap<>(10);
        this.flags = new HashSet<>();
        // The creation time is shifted right by four bits, cut to int and negated; for example, a
        // created time of 160 gives 10, so the result is -10.
        this.fallbackId = (long) (-1 * (int)(this.getCreatedTime() >> 4));
    }

    @Override
    public int getSessionType() {
        return 6;
    }

    @Override
    protected String getSessionIdName() {
        return "secsign-server-spext-session-id";
    }

    @NotNull
    public CookieSpec getCookie() {
        return new CookieSpec(this.getSessionIdName(), this.getSessionKey(), null, true, false, true);
    }

    @Override
    public Map<String, Object> loadSessionData(RequestContext requestContext, Connection conn) {
        // Returns a new empty map; nothing is read from the connection for this session.
        return new HashMap<>();
    }

    @Override
    protected void initSession(Connection conn) {
        // this class does not have any connection specific session initialization
    }

    /**
     * Can succeed at most once per session, because bindSigner rejects a second signer. The order
     * matters: the email set by applySignerContact is needed to find the external user, and the
     * step id must be known before the step is loaded.
     */
    public void loadSigner(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
        // Looks the signer up by the secret without its version prefix.
        WflPfStepSigner stepSigner = DaoFactory.getDao(StepSignerDao.class).findBySecret(getRawSecret(), connection);
        if (stepSigner == null) {
            throw new WorkflowException("Could not load the information about the signer.");
        }
        this.bindSigner(stepSigner);
        this.applySignerContact(stepSigner);
        this.signerId = stepSigner.getId();
        this.stepId = stepSigner.getWorkflPfStepId();
        this.workflowStep = DaoFactory.getDao(WorkflPfStepDao.class).findById(this.stepId, connection);
        this.externalUser = DaoFactory.getDao(ExternalUserCounter.class).findByEmail(this.email, this.getOrgId(), connection);
        // From her link on, the signer holds the permission to process her step, where the licence
        // allows that data process; the pages ask for her OTP, eID or password.
        if (this.workflowStep != null && requestContext.getLicence() != null
                && requestContext.getLicence().isDataProcessAllowed(PROCESS_PORTFOLIO, false, false)) {
            setPermissions(java.util.Set.of(PROCESS_PORTFOLIO));
        }
        // A step without access protection (access type 1 only) needs no OTP, eID or password.
        if (this.workflowStep != null && this.workflowStep.getWorkflowActionId() != null && DaoFactory.getDao(ActionTypeDao.class)
                .getAccessTypeIds(this.workflowStep.getWorkflowActionId(), connection).stream().allMatch(type -> type.longValue() == 1L)) {
            // A workflow action with no access types at all also gets here, because allMatch on an
            // empty stream is true.
            markAuthenticated();
        }
    }

    public void setSignerId(Long signerId) {
        this.signerId = signerId;
    }

    /**
     * Takes the session email from the signer and throws WorkflowException when it is null or
     * empty. ContactSignerSession calls this with a signer that carries only an email.
     */
    protected void applySignerContact(WflPfStepSigner stepSigner) throws WorkflowException {
        if (StringUtils.isNotEmpty(stepSigner.getEmailAddress())) {
            this.email = stepSigner.getEmailAddress();
        } else {
            this.email = stepSigner.getEmailAddress();
        }
        if (StringUtils.isEmpty(this.email)) {
            throw new WorkflowException("The workflow portfolios step signer is not a valid signer. Email addresss is missing.");
        }
    }

    public WflPfStepSigner getSigner() {
        return signer;
    }

    /**
     * A session keeps one signer for its whole life: a second call throws, even with the same
     * signer.
     */
    public void bindSigner(WflPfStepSigner signer) throws WorkflowException {
        if (this.signer != null) {
            throw new WorkflowException("Cannot set signer to signature portal external session. The session is already bound to a signer.");
        }
        this.signer = signer;
    }

    /**
     * An email without a bound signer counts as valid. The active check runs whenever a signer is
     * bound.
     */
    public void validateSigner() throws WorkflowException {
        if (this.getEmail() != null && this.getSigner() == null)
            return;
        // Reached only when both the email and the signer are missing.
        if (this.getSigner() == null)
            throw new WorkflowException("Did not find email address of signer or external signer for workflow step with ID " + this.getStepId() + ".", 500);
        if (BooleanUtil.isFalse(this.getSigner().getActive()))
            throw new WorkflowException("The signer '" + this.getSigner().getEmailAddress() + "' is not active and not allowed to sign the request.", 500);
    }

    public ExternalUser getExternalUser() {
        return externalUser;
    }

    /**
     * Takes over a user id only when the external user links one; otherwise the session keeps the
     * user id it already had.
     */
    public void setExternalUser(ExternalUser externalUser) {
        this.externalUser = externalUser;
        if (externalUser.getUserIdId() == null)
            return;
        UserId userId = new UserId();
        userId.setOrgId(externalUser.getOrgId());
        userId.setId(externalUser.getUserIdId());
        this.userId = userId;
    }

    public String getPendingToken() {
        return pendingToken;
    }

    public WorkflPfStep getWorkflowStep() {
        return this.workflowStep;
    }

    public void setPendingToken(String pendingToken) {
        this.pendingToken = pendingToken;
    }

    public WorkflowContext getWorkflowContext() {
        return workflowContext;
    }

    public void setWorkflowContext(WorkflowContext workflowContext) {
        this.workflowContext = workflowContext;
    }

    public Long getSignerId()
    {
        return signerId;
    }

    /**
     * Returns the same value as getSignerId here; ContactSignerSession overrides it with its own
     * record id.
     */
    public Long getSignerRecordId()
    {
        return signerId;
    }

    public Long getStepId()
    {
        return stepId;
    }

    /** The portfolio of the signer's step, or null before the signer is loaded. */
    public Long getPortfolioId()
    {
        return workflowStep == null ? null : workflowStep.getWorkflPortfolioId();
    }

    public String getEmail()
    {
        return this.email;
    }

    public String getMobileNumber() {
        return this.signer != null ? this.signer.getMobilePhoneNr() : null;
    }

    @NotNull
    public final String getExternalSecret()
    {
        return this.externalSecret;
    }

    /**
     * Strips a leading V4_ or V5_ (three characters), so V5_xyz gives xyz; a secret without either
     * prefix comes back unchanged.
     */
    public String getRawSecret() {
        if (this.externalSecret.startsWith("V4_") || this.externalSecret.startsWith("V5_")) {
            return this.externalSecret.substring(3);
        }
        return this.externalSecret;
    }

    @Override
    @NotNull
    public String getSecretValue() {
        return this.getExternalSecret();
    }

    @Override
    @NotNull
    public final Long getSessionId()
    {
        // Derived from the full secret, prefix included, not from the id passed to the
        // constructor.
        return toSessionId(this.externalSecret);
    }

    /**
     * Returns the action type id of the step's workflow action, not a step id; it is null until
     * loadSigner has found a step.
     */
    public Long findWorkflowStepId(Connection conn) throws SQLException {
        if (this.workflowStep == null)
            return null;
        return DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(this.workflowStep.getWorkflowActionId(), conn);
    }

    @Override
    public String getLoginName()
    {
        return this.email;
    }

    @Override
    public String getUsername()
    {
        return this.email;
    }

    public void addOwnerId(Long id) {
        if (this.ownerIds == null)
            this.ownerIds = new HashSet<>(1);
        this.ownerIds.add(id);
    }

    public boolean hasOwnerId(Long id) {
        if (this.ownerIds == null)
            return false;
        return this.ownerIds.contains(id);
    }

    /**
     * Null subtasks are ignored. A repeated name replaces the earlier subtask but keeps that
     * subtask's original place in iteration order.
     */
    public void addAttribute(SubTask subTask) {
        if (subTask == null)
            return;
        this.attributes.put(subTask.getName(), subTask);
    }

    public boolean hasAttribute(String name) {
        return this.attributes.containsKey(name);
    }

    /**
     * Null when there are no subtasks; otherwise the first one by insertion, not by sequence.
     */
    public SubTask getFirstAttribute() {
        if (CollectionUtil.isEmpty(this.attributes)) {
            return null;
        }
        return this.attributes.values().stream().findFirst().get();
    }

    public SubTask getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * Returns a new list ordered by SubTask.compareBySequence; the map itself stays in insertion
     * order.
     */
    public List<SubTask> getSortedAttributes() {
        return this.attributes.values().stream().sorted(SubTask::compareBySequence).collect(Collectors.toList());
    }

    /**
     * Flags are plain presence markers, kept apart from the true or false values in flagValues.
     */
    public boolean hasFlag(String name) {
        return this.flags.contains(name);
    }

    public void addFlag(String name) { this.flags.add(name); }

    public Map<String, Boolean> getFlagValues() {
        return this.flagValues;
    }

    public void setFlagValue(String name, Boolean value) { this.flagValues.put(name, value); }

    /**
     * A name that was never set, or was set to null, reads as false.
     */
    public boolean isFlagSet(String name) {
        Boolean result = this.flagValues.get(name);
        return result != null ? result : false;
    }

    /**
     * Compares with the secret as stored, prefix included, so a raw secret does not match; null
     * gives false.
     */
    public boolean matchesExternalSecret(String secret)
    {
        return secret != null ? secret.equals(this.getExternalSecret()) : false;
    }

    @Override
    public boolean isExternalSession() {
        return true;
    }

    @Override
    public void store(AttributeKey key, AbstractTO attribute) {
        // Uses the base session's storedObjects, so load returns what store put under that key.
        this.storedObjects.put(key, attribute);
    }

    @Override
    public AbstractTO load(AttributeKey key) {
        return this.storedObjects.get(key);
    }
}

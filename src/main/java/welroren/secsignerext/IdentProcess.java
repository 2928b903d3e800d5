package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An identity verification process started for a local user (user ID) or for an external user
 * (e-mail address) of an organisation at an identification service. Handlers added to it are
 * informed once, when the process has verified the identity.
 */
public abstract class IdentProcess {

	/** Called once the process has verified the identity. */
	@FunctionalInterface
	public interface Handler {
		void handle(@NotNull IdentProcess process) throws Exception;
	}

	private final String processId = UUID.randomUUID().toString();
	private final String subSystemId;
	private final Long userIdId;
	private final Long orgId;
	private final String externalEmailAddress;
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();
	private volatile boolean listenersInformed;
	private String createdByName;
	private Long contingentUserId;

	protected IdentProcess(@NotNull String subSystemId, @NotNull Long userIdId, @NotNull Long orgId) {
		this(subSystemId, userIdId, orgId, null);
	}

	protected IdentProcess(@NotNull String subSystemId, @NotNull Long orgId, @NotNull String externalEmailAddress) {
		this(subSystemId, null, orgId, Objects.requireNonNull(externalEmailAddress, "The external e-mail address is null."));
	}

	private IdentProcess(String subSystemId, Long userIdId, Long orgId, String externalEmailAddress) {
		this.subSystemId = Objects.requireNonNull(subSystemId, "The sub-system ID is null.");
		this.userIdId = userIdId;
		this.orgId = Objects.requireNonNull(orgId, "The orgId is null.");
		this.externalEmailAddress = externalEmailAddress;
	}

	/** @return true once the identity has been verified with a high level of assurance */
	protected abstract boolean isVerifiedHigh();

	/** @return the key of the process in the verification queue */
	@NotNull
	abstract String buildKey();

	/** @return the ID of the process at the identification service, or null before it has one */
	public abstract String getIdentityId();

	public abstract String getDisplayName();

	public abstract String getStateName();

	@Nullable
	public abstract Date getValidUntil() throws WorkflowException;

	/** @return the ID of the identification provider */
	@NotNull
	public abstract Long getProviderId();

	/** @return the ID of this process on this server */
	@NotNull
	public String getProcessId() {
		return processId;
	}

	@NotNull
	public String getSubSystemId() {
		return subSystemId;
	}

	@Nullable
	public Long getUserIdId() {
		return userIdId;
	}

	@NotNull
	public Long getOrgId() {
		return orgId;
	}

	@Nullable
	public String getExternalEmailAddress() {
		return externalEmailAddress;
	}

	/** @return the name of the user who started the process, or null when none was given */
	@Nullable
	public String getCreatedByName() {
		return createdByName;
	}

	public void setCreatedByName(@Nullable String createdByName) {
		this.createdByName = createdByName;
	}

	/** @return the user whose contingent the identification is charged to; the process's user unless another was set */
	@Nullable
	public Long getContingentUserId() {
		return contingentUserId != null ? contingentUserId : userIdId;
	}

	public void setContingentUserId(@Nullable Long contingentUserId) {
		this.contingentUserId = contingentUserId;
	}

	public void addHandler(@NotNull Handler handler) {
		handlers.add(Objects.requireNonNull(handler, "The handler is null."));
	}

	public boolean areListenersInformed() {
		return listenersInformed;
	}

	/**
	 * Calls the handlers once the identity is verified; later calls do nothing.
	 *
	 * @throws WorkflowException if a handler fails; the handlers are then called again next time
	 */
	protected synchronized void informListeners() throws WorkflowException {
		if (listenersInformed || !isVerifiedHigh()) {
			return;
		}
		for (Handler handler : handlers) {
			try {
				handler.handle(this);
			} catch (WorkflowException e) {
				throw e;
			} catch (Exception e) {
				throw new WorkflowException("Handler of the identity verification process " + this + " failed: " + e.getMessage(), e);
			}
		}
		listenersInformed = true;
	}

	/**
	 * @return true if the process belongs to the criteria's organisation and to its user: the
	 *         local user by user ID, the external user by e-mail address
	 */
	public boolean matches(@NotNull IdentCriteria criteria) {
		if (!orgId.equals(criteria.getOrgId())) {
			return false;
		}
		return userIdId != null ? userIdId.equals(criteria.getUserId())
				: externalEmailAddress.equalsIgnoreCase(criteria.getExternalUsername());
	}
}

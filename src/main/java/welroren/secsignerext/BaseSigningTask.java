package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A signing process of an organisation: its ID, the user it is bound to, the documents to sign,
 * the signature format and the ID the remote signature provider gave it.
 */
public class BaseSigningTask {

	private final Long orgId;

	private final String signingId = UUID.randomUUID().toString();

	private Long boundUser;

	private String remoteProcessId;

	private List<HashEntry> hashEntries = new ArrayList<>();

	private final List<PortfolioRef> portfolioRefs = new ArrayList<>();

	private NotificationSettings notificationSettings;

	private DeliverySettings deliverySettings;

	private Map<String, Object> resultMap;

	private String errorMessage;

	/** The action type the signer chose among the step's alternatives, as sent; null if none. */
	private Object chosenActionType;

	public BaseSigningTask(@NotNull Long orgId) {
		this.orgId = Objects.requireNonNull(orgId, "orgId");
	}

	@NotNull
	public Long getOrgIdValue() {
		return orgId;
	}

	@NotNull
	public String getSigningId() {
		return signingId;
	}

	/** @return the ID of the user who may access this process, null if any user may */
	@Nullable
	public Long getBoundUser() {
		return boundUser;
	}

	public void setBoundUser(Long boundUser) {
		this.boundUser = boundUser;
	}

	public String getRemoteProcessId() {
		return remoteProcessId;
	}

	public void setRemoteProcessId(String remoteProcessId) {
		this.remoteProcessId = remoteProcessId;
	}

	@NotNull
	public List<HashEntry> getHashEntries() {
		return hashEntries;
	}

	public void setHashEntries(@NotNull List<HashEntry> hashEntries) {
		this.hashEntries = hashEntries;
	}

	public HashEntry getHashEntry(int index) {
		return hashEntries.get(index);
	}

	/** @return the entry of the document with this database ID, or null */
	@Nullable
	public HashEntry findDocument(@Nullable Long documentId) {
		for (HashEntry entry : hashEntries) {
			if (Objects.equals(entry.getDocumentId(), documentId)) {
				return entry;
			}
		}
		return null;
	}

	@NotNull
	public List<PortfolioRef> getPortfolioRefs() {
		return portfolioRefs;
	}

	/** @return the ID of the portfolio of the first recorded step, or null */
	@Nullable
	public Long getPortfolioId() {
		return portfolioRefs.isEmpty() || portfolioRefs.get(0).getPortfolio() == null ? null : portfolioRefs.get(0).getPortfolio().getId();
	}

	/** @return the ID of the first recorded portfolio step, or null */
	@Nullable
	public Long getWorkflowStepId() {
		return portfolioRefs.isEmpty() || portfolioRefs.get(0).getStep() == null ? null : portfolioRefs.get(0).getStep().getId();
	}

	/**
	 * Records the portfolio steps of the documents.
	 *
	 * @return the signature type of the first step, 0 when no document belongs to a step
	 */
	@NotNull
	public Integer saveAndGetType(Connection dbConn) {
		portfolioRefs.clear();
		for (HashEntry entry : hashEntries) {
			if (entry.getWorkflowRefs() != null && !portfolioRefs.contains(entry.getWorkflowRefs())) {
				portfolioRefs.add(entry.getWorkflowRefs());
			}
		}
		for (PortfolioRef ref : portfolioRefs) {
			Integer type = ref.resolveType(dbConn);
			if (type != null) {
				return type;
			}
		}
		return Integer.valueOf(0);
	}

	public NotificationSettings getNotificationSettings() {
		return notificationSettings;
	}

	public void setNotificationSettings(NotificationSettings notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

	public DeliverySettings getDeliverySettings() {
		return deliverySettings;
	}

	public void setDeliverySettings(DeliverySettings deliverySettings) {
		this.deliverySettings = deliverySettings;
	}

	public void setResultMap(Map<String, Object> resultMap) {
		this.resultMap = resultMap;
	}

	public void setChosenActionType(Object chosenActionType) {
		this.chosenActionType = chosenActionType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean hasError() {
		return StringUtils.isNotEmpty(errorMessage);
	}

	public boolean isCancelled() {
		return false;
	}

	/** Drops the result and the documents' bytes. */
	public synchronized void clear() {
		resultMap = null;
		for (HashEntry entry : hashEntries) {
			entry.setDocumentBytes(null);
			entry.setSignedBytes(null);
		}
	}
}

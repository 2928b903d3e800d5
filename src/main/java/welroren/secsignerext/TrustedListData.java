package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * The scheme information read from an eIDAS trusted list: where it comes from, its sequence
 * number, when it was issued and when the next update is due.
 */
public final class TrustedListData {

	private final String origin;
	private final Integer sequenceNumber;
	private final Date issueDate;
	private final Date nextUpdate;

	public TrustedListData(@Nullable String origin, @Nullable Integer sequenceNumber, @Nullable Date issueDate, @Nullable Date nextUpdate) {
		this.origin = origin;
		this.sequenceNumber = sequenceNumber;
		this.issueDate = issueDate;
		this.nextUpdate = nextUpdate;
	}

	@Nullable
	public String getOrigin() {
		return origin;
	}

	@Nullable
	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	@Nullable
	public Date getIssueDate() {
		return issueDate;
	}

	@Nullable
	public Date getNextUpdate() {
		return nextUpdate;
	}
}

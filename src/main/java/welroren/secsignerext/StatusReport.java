package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One status report of a FIDO metadata entry: status (e.g. FIDO_CERTIFIED_L1, REVOKED),
 * effective date and certification descriptor; ordered by effective date.
 */
public class StatusReport implements Comparable<StatusReport> {

	private final String status;
	private final String effectiveDate;
	private final List<String> descriptions = new ArrayList<>();

	public StatusReport(@NotNull JsonObject json) throws JsonParseException {
		status = json.getString("status");
		effectiveDate = json.getString("effectiveDate");
		String descriptor = json.getString("certificationDescriptor");
		if (descriptor != null && !descriptor.isBlank()) {
			descriptions.add(descriptor);
		}
	}

	public String getStatus() {
		return status;
	}

	/** @return the effective date as written (ISO yyyy-mm-dd), or null */
	public String getEffectiveDate() {
		return effectiveDate;
	}

	public List<String> getDescriptions() {
		return descriptions;
	}

	/** @return true for a FIDO_CERTIFIED status of any level */
	public boolean isFidoCertified() {
		return status != null && status.startsWith("FIDO_CERTIFIED");
	}

	@Override
	public int compareTo(StatusReport o) {
		String a = effectiveDate == null ? "" : effectiveDate;
		String b = o.effectiveDate == null ? "" : o.effectiveDate;
		return a.compareTo(b);
	}
}

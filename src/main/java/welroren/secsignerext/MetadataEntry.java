package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One entry of a FIDO metadata BLOB (MDS3): the authenticator's metadata statement and status
 * reports.
 */
public class MetadataEntry {

	private final MetadataStatement metadataStatement;
	private final List<StatusReport> statusReports;

	public MetadataEntry(@NotNull JsonObject json) throws JsonParseException {
		JsonObject statement = json.getObject("metadataStatement");
		metadataStatement = statement == null ? null : new MetadataStatement(statement);
		CasJsonArray reports = json.getArray("statusReports");
		if (reports == null) {
			statusReports = null;
		} else {
			statusReports = new ArrayList<>();
			for (int i = 0; i < reports.size(); i++) {
				statusReports.add(new StatusReport(reports.getObject(i)));
			}
		}
	}

	@Nullable
	public MetadataStatement getMetadataStatement() {
		return metadataStatement;
	}

	/** @return the status reports (a list the caller may sort), or null if the entry has none */
	@Nullable
	public List<StatusReport> getStatusReports() {
		return statusReports;
	}
}

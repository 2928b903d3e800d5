package welroren.secsignerext;

import java.util.Date;
import java.util.Map;

/**
 * An event of an archived mail thread found by the AI analysis (a deadline, an order, ...), with
 * free metadata such as its severity.
 */
public class AnalysisEvent extends TransferObject {
	private static final long serialVersionUID = 2026_03_01_003L;

	private String type;
	private String title;
	private String status;
	private Date date;
	private Map<String, String> metadata;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}
}

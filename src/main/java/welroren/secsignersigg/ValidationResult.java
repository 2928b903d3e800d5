package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

/**
 * Outcome of checking one archive time stamp: valid or not, and the errors with their causes.
 */
public class ValidationResult {

	private final boolean valid;
	private final List<String> errors;
	private final List<String> causes;

	public ValidationResult(TimeStampData timeStamp, Date validAt, boolean valid, List<String> errors, List<String> causes, boolean shortForm) {
		this.valid = valid;
		this.errors = errors;
		this.causes = causes;
	}

	public boolean isValid() {
		return valid;
	}

	public List<String> getErrors() {
		return errors;
	}

	public List<String> getCauses() {
		return causes;
	}
}

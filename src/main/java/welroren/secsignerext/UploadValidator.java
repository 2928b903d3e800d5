package welroren.secsignerext;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Checks uploaded files against the file extensions an organisation allows: its workflow setting
 * "alloweduplfileextlist", extensions separated by commas (e.g. "pdf,xml").
 */
public class UploadValidator {

	/** Throws a WorkflowException (400) if the file's extension is not in the org's list; without a list no file passes. */
	public void validate(@NotNull UploadedFile file, @NotNull Long orgId) throws WorkflowException {
		String name = file.getFileName() == null ? "" : file.getFileName();
		int dot = name.lastIndexOf('.');
		String extension = dot < 0 ? "" : name.substring(dot + 1).trim().toLowerCase(Locale.ROOT);
		String allowed = ServiceLocator.getInstance().getWorkflowConfigService().getSetting("alloweduplfileextlist", orgId);
		if (!extension.isEmpty() && allowed != null) {
			for (String entry : allowed.split(",")) {
				if (extension.equals(entry.trim().toLowerCase(Locale.ROOT).replaceFirst("^\\.", ""))) {
					return;
				}
			}
		}
		throw new WorkflowException("The file '" + name + "' has a file extension that is not allowed for uploads.", 400);
	}
}

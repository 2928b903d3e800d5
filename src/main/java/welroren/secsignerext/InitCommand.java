package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * One textual init command for an organization (for example {@code CREATE USERGROUP "Admins"}),
 * with the outcome that {@link InitCommandProcessor} records on it.
 */
public class InitCommand {

	private String command;
	@Nullable
	private Boolean success;
	@Nullable
	private String result;
	@Nullable
	private String userGroupName;

	public InitCommand(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	@Nullable
	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(@Nullable Boolean success) {
		this.success = success;
	}

	/** @return "OK", the error text, or null while the command has not run */
	@Nullable
	public String getResult() {
		return result;
	}

	public void setResult(@Nullable String result) {
		this.result = result;
	}

	/** @return the user group the command created or granted access to */
	@Nullable
	public String getUserGroupName() {
		return userGroupName;
	}

	public void setUserGroupName(@Nullable String userGroupName) {
		this.userGroupName = userGroupName;
	}
}

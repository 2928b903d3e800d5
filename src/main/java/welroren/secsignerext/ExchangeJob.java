package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserId;

/**
 * One export or import of an org's configuration: the request's parameters (the checkboxes of the
 * chosen {@link CheckboxTopic}s, "password", and for an import the exchange file under
 * "contents", Base64-encoded), and the log of what was done.
 */
public class ExchangeJob {

	@NotNull
	private final Map<String, Object> parameters;
	private final boolean importing;
	@Nullable
	private final UserId user;
	@NotNull
	private final Long orgId;
	@NotNull
	private final ServerContext serverContext;
	private final StringBuilder log = new StringBuilder();

	public ExchangeJob(@NotNull Map<String, Object> parameters, boolean importing, @Nullable UserId user, @NotNull Long orgId,
			@NotNull ServerContext serverContext) {
		this.parameters = parameters;
		this.importing = importing;
		this.user = user;
		this.orgId = orgId;
		this.serverContext = serverContext;
		log((importing ? "Import" : "Export") + " of the configuration of org " + orgId + (user == null ? "" : " by user " + user.getId()));
	}

	/** The config types whose checkbox the request ticks. */
	@NotNull
	public List<ConfigType> getSelectedConfigTypes() {
		List<ConfigType> types = new ArrayList<>();
		for (CheckboxTopic topic : CheckboxTopic.values()) {
			if (MapUtil.hasFlag(parameters, topic.getCheckboxKey())) {
				types.add(topic.getConfigType());
			}
		}
		return types;
	}

	/** The password that protects the exchange file. */
	@NotNull
	public String getPassword() throws WorkflowException {
		Object password = parameters.get("password");
		if (password == null || password.toString().isEmpty()) {
			throw new WorkflowException("The password of the exchange file is missing.", 400);
		}
		return password.toString();
	}

	/** The exchange file to import. */
	@NotNull
	public byte[] getFile() throws WorkflowException {
		Object contents = parameters.get("contents");
		if (contents == null || !importing) {
			throw new WorkflowException("The exchange file to import is missing.", 400);
		}
		try {
			return Base64.getDecoder().decode(contents.toString().trim());
		} catch (IllegalArgumentException e) {
			throw new WorkflowException("The exchange file is not Base64-encoded.", 400, e);
		}
	}

	@NotNull
	public Long getOrgId() {
		return orgId;
	}

	@NotNull
	public ServerContext getServerContext() {
		return serverContext;
	}

	/** Adds a line to the log and writes it to the server log. */
	public void log(@NotNull String line) {
		Logger.info("Config exchange: " + line);
		log.append(line).append('\n');
	}

	@NotNull
	public String getLogOutput() {
		return log.toString();
	}
}

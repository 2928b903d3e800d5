/*
 * Entity holding a server id, two integer log levels and an empty flag, with attributeNames
 * listing all four in field order.
 */
package welroren.log.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sec pki log level (table SecPKILogLevel).
 */
public class SecPKILogLevel extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "empty", "serverId", "jdbcLogLevel", "logLevel" };

	private Boolean empty;
	private Long serverId;
	/**
	 * Both levels are nullable Integers with no range check here, so any int, or null, is kept as
	 * given.
	 */
	private Integer jdbcLogLevel;
	private Integer logLevel;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns the Boolean itself, so it yields null when never set; unboxing that into a boolean
	 * throws NullPointerException.
	 */
	public Boolean isEmpty() {
		return empty;
	}

	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public Integer getJdbcLogLevel() {
		return jdbcLogLevel;
	}

	public void setJdbcLogLevel(Integer jdbcLogLevel) {
		this.jdbcLogLevel = jdbcLogLevel;
	}

	public Integer getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Integer logLevel) {
		this.logLevel = logLevel;
	}
}

package welroren.secsignerext;

/**
 * Built-in defaults of the workflow configuration of an organisation.
 */
public final class Defaults {

	/** Number of action type codes covered by the default flag string. */
	private static final int ACTION_TYPE_COUNT = 64;

	/** Seconds a started portfolio waits for the virus scan when its organisation sets no wait: none. */
	public static final long VIRUS_SCAN_WAIT = 0L;

	private Defaults() {
	}

	/**
	 * Turns every unset yes/no option of the configuration entity off, as an organisation that
	 * stores no configuration has none of the options switched on; other values stay unset.
	 *
	 * @return the entity
	 */
	public static <T extends Entity> T withOptionsOff(T conf) {
		for (java.lang.reflect.Field field : conf.getClass().getDeclaredFields()) {
			if (field.getType() == Boolean.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				try {
					field.setAccessible(true);
					if (field.get(conf) == null) {
						field.set(conf, Boolean.FALSE);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot set the default of " + field.getName(), e);
				}
			}
		}
		return conf;
	}

	/**
	 * @return the flag string used when a configuration stores none: one '1' per action type code,
	 *         so every action type is visible and allowed until the organisation restricts them
	 */
	public static String getDefaultFlags() {
		return "1".repeat(ACTION_TYPE_COUNT);
	}
}

package welroren.secsignerext;

import java.util.LinkedHashMap;

/**
 * The workflow presets shown in a session's menu, by preset ID, in menu order; cached per session.
 */
public class PresetMap extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}

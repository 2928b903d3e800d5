package welroren.secsignerext;

import java.util.LinkedHashMap;

/**
 * The workflow contexts shown in a session's menu, by context key, in menu order; cached per
 * session.
 */
public class ContextNameMap extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}

package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored prompt role type (table PromptRoleType).
 */
public class PromptRoleType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** The roles of a prompt message, with the id stored for each. */
	public enum Role {
		SYSTEM(1), USER(2), ASSISTANT(3), TOOL(4);

		private final int id;

		Role(int id) {
			this.id = id;
		}

		public Integer getId() {
			return id;
		}

		/** @return the role with this name, ignoring case */
		public static Role fromName(String name) {
			return valueOf(name.toUpperCase(java.util.Locale.ROOT));
		}
	}
}

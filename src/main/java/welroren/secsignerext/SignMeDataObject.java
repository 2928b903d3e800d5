package welroren.secsignerext;

import java.util.Map;

abstract class SignMeDataObject {
	/**
	 * Builds a map of this object's values, leaving out AccessorUtils.IGNORED_GETTERS.
	 */
	public Map<String, Object> toMap() {
		return BooleanUtil.toMap(this, false, AccessorUtils.IGNORED_GETTERS);
	}
}

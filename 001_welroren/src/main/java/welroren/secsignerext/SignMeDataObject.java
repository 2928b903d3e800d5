package welroren.secsignerext;

import java.util.Map;

abstract class SignMeDataObject {
	/**
	 * Builds a map of this object's values, leaving out AccessorUtils.defaultExclusions.
	 */
	public Map<String, Object> toMap() {
		return BooleanUtil.toMap(this, false, AccessorUtils.defaultExclusions);
	}
}

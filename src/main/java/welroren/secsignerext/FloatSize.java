/*
 * Holds an immutable pair of float width and height. A validity check rejects null, the shared
 * EMPTY instance and any side that is not positive. It can also convert the pair to a two-entry
 * map.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FloatSize {
	@NotNull
	static public final FloatSize EMPTY = new FloatSize(0, 0);

	public static boolean isValid(FloatSize size) {
		// EMPTY is matched by identity, so a separately built FloatSize(0, 0) still fails the
		// positive-size checks. For example, (3, 0) is invalid because its height is not above
		// zero.
		return size != null && size != EMPTY && size.width > 0 && size.height > 0;
	}

	public FloatSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public final float width;
	public final float height;

	public Map<String, Float> toMap() {
		java.util.Map<String, Float> map = new HashMap<String, Float>(2);
		map.put("width", this.width);
		map.put("height", this.height);
		return map;
	}
}

package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;

/**
 * Turns signature annotations into maps for the JSON answers of the signature portal.
 */
public final class AnnotationMapUtil {

	private AnnotationMapUtil() {
	}

	/**
	 * @param withImages    whether the images (byte arrays) are included
	 * @param lowerCaseKeys whether the attribute names are lower-cased
	 * @return the id and attributes of the annotation; empty for none
	 */
	@NotNull
	public static Map<String, Object> toMap(@Nullable SigAnnotation annotation, boolean withImages, boolean lowerCaseKeys) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (annotation == null) {
			return map;
		}
		for (Map.Entry<String, Object> entry : AbstractDao.toMap(annotation).entrySet()) {
			if (withImages || !(entry.getValue() instanceof byte[])) {
				map.put(lowerCaseKeys ? entry.getKey().toLowerCase(Locale.ROOT) : entry.getKey(), entry.getValue());
			}
		}
		return map;
	}
}

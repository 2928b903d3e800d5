package welroren.secsignerext;

import java.lang.annotation.Annotation;

import org.jetbrains.annotations.NotNull;

/**
 * Looks up annotations on the classes of objects.
 */
public final class AnnotationUtil {

	private AnnotationUtil() {
	}

	/** @return true if the object's class or one of its superclasses carries the annotation */
	public static boolean isAnnotated(@NotNull Object object, @NotNull Class<? extends Annotation> annotationType) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			if (c.isAnnotationPresent(annotationType)) {
				return true;
			}
		}
		return false;
	}
}

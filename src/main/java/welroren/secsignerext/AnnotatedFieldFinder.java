/*
 * Collects only the fields the given class itself declares that carry Injected, without inherited
 * ones, for reflective access.
 */
package welroren.secsignerext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AnnotatedFieldFinder {

  public static <T> List<Field> getAnnotatedFields(Class<T> clazz) {
    return Arrays.stream(clazz.getDeclaredFields())
        .filter(f -> f.isAnnotationPresent(Injected.class))
        .collect(Collectors.toList());
  }
}

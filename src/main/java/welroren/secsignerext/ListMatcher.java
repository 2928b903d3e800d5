package welroren.secsignerext;

import java.util.List;
import java.util.function.Predicate;

/**
 * Interface um das List-Matching via anyMatch/allMatch zu generalisieren.
 */
@FunctionalInterface
public interface ListMatcher<T> {

  /**
   * Liefert true, wenn irgendein Element passt.
   */
  public static ListMatcher<Object> anyMatch = (l, p) -> l.stream().anyMatch(p);

  /**
   * Liefert true, wenn alle Elemente passen.
   */
  public static ListMatcher<Object> allMatch = (l, p) -> l.stream().allMatch(p);

  /**
   * anyMatcher() liefert true, wenn irgendein Element passt.
   */
  public static <T> ListMatcher<T> anyMatcher() {
    // The cast is unchecked. The shared lambda works for any T because it only forwards to the
    // stream. On an empty list anyMatch gives false and allMatch gives true.
    return (ListMatcher<T>)anyMatch;
  }

  /**
   * Liefert true, wenn die Liste auf das Prädikat passt.
   */
  boolean matches(List<T> list, Predicate<T> predicate);
}

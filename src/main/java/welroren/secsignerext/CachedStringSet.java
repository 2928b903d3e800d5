package welroren.secsignerext;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Texts (such as the group ids of a user) as kept in a directory service's cache.
 */
public class CachedStringSet extends LinkedHashSet<String> {

  private static final long serialVersionUID = 1L;

  public static CachedStringSet of(Collection<String> values) {
    CachedStringSet set = new CachedStringSet();
    set.addAll(values);
    return set;
  }
}

package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of a directory group as kept in a directory service's users cache.
 */
public class CachedUserList extends ArrayList<DirectoryUser> {

  private static final long serialVersionUID = 1L;

  public static CachedUserList of(List<? extends DirectoryUser> users) {
    CachedUserList list = new CachedUserList();
    list.addAll(users);
    return list;
  }
}

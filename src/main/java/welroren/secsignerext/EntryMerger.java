package welroren.secsignerext;

import welroren.ai.bo.PromptRoleType;

/**
 * Merges new entries into a list of entries. If the last entry has the same
 * role, the new entry does not get added to the list by
 * {@link #ADJACENT_ENTRY_MERGER}, but instead its content gets appended to
 * the last entry
 */
public final class EntryMerger
{

  /**
   * Appends an entry or merges it into a last entry of the same role
   */
  public static final ItemAppender ADJACENT_ENTRY_MERGER = (entries, entry) ->
  {
    // An empty list or a change of role appends the entry. A repeated role merges into the last
    // entry.
    if (entries.isEmpty() || !entries.get(entries.size() - 1).getRole().equals(entry.getRole()))
    {
      entries.add(entry);
    } else
    {
      var last = entries.get(entries.size() - 1);
      // The last entry is replaced, not changed in place. Contents are joined by a newline, so "a"
      // then "b" gives "a\nb". The list passed in is also the one returned.
      var merged = new PromptRequestMessage(
          PromptRoleType.Role.fromName(last.getRole()),
          last.getContent() + '\n' + entry.getContent()
      );
      entries.set(entries.size() - 1, merged);
    }
    return entries;
  };

}

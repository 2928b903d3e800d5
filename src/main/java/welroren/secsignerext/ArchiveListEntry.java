/*
 * Pairs an AOID with a set of version IDs.
 */
package welroren.secsignerext;

import java.util.HashSet;

public class ArchiveListEntry {
    private String aoid;
    private HashSet<String> versionIds;

    public String getAoid() {
        return aoid;
    }

    /**
     * Returns a fresh array on each call, or null without a set; its order follows HashSet
     * iteration and is not defined.
     */
    public String[] getVersionIds() {
        return versionIds == null ? null : versionIds.toArray(new String[0]);
    }
}

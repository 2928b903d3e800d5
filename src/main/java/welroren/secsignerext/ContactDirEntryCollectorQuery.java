/*
 * Holds one immutable, validated request to collect contact directory entries for a user in an
 * org, narrowed by a mode. Callers can build it only through the four static factories. Each
 * factory fixes the mode and passes at most one scope id to the private constructor. The
 * constructor checks the mode, then validateSetIds makes sure the id that belongs to that mode is
 * present and the other two are null, and only then requires the org and user ids. So getMode
 * tells a reader which of the three nullable id getters holds a value: none of them in ALL mode,
 * exactly one in the others.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContactDirEntryCollectorQuery {

    /**
     * Never null after construction: the constructor enforces this with requireNonNull, not only
     * through the annotation. The same holds for userId.
     */
    @NotNull
    private final Long orgId;
    @NotNull
    private final Long userId;

    @NotNull
    private final ContactDirEntryCollectorMode mode;

    /**
     * Non-null only in DIRECTORY mode and null in every other mode, as validateSetIds enforces.
     */
    @Nullable
    private final Long directoryId;
    /**
     * Non-null only in ENTRY mode.
     */
    @Nullable
    private final Long entryId;
    /**
     * Non-null only in GROUP mode.
     */
    @Nullable
    private final Long groupId;

    /**
     * Private, so every instance comes from a factory, yet it validates all arguments itself
     * rather than relying on the factories.
     */
    private ContactDirEntryCollectorQuery(
            @NotNull final Long orgId,
            @NotNull final Long userId,
            @Nullable final Long directoryId,
            @Nullable final Long entryId,
            @Nullable final Long groupId,
            @NotNull final ContactDirEntryCollectorMode mode
    ) {
        this.mode = Objects.requireNonNull(
                mode,
                "ContactDirEntryCollectorQuery: mode must not be null"
        );
        // Runs before any field is assigned, so a rejected combination throws before the object
        // exists. Because it runs before the org and user checks, a call with a bad scope id and a
        // null orgId fails on the scope id first.
        validateSetIds(directoryId, entryId, groupId,mode);
        this.orgId              = Objects.requireNonNull(orgId);
        this.userId             = Objects.requireNonNull(userId);
        this.directoryId        = directoryId;
        this.entryId            = entryId;
        this.groupId            = groupId;
    }


    /**
     * Enforces one rule per mode: the id matching the mode must be non-null, and the other two
     * must be null. ALL requires all three to be null. A missing required id throws
     * NullPointerException with the mode-prefixed message; an extra id throws
     * IllegalArgumentException. Example: forEntry(1L, 2L, null) fails with "ENTRY mode: entryId
     * must not be null".
     */
    private static void validateSetIds(
            @Nullable final Long directoryId,
            @Nullable final Long entryId,
            @Nullable final Long groupId,
            @NotNull final ContactDirEntryCollectorMode mode
    ) {
        Objects.requireNonNull(
                mode,
                "checkIfSetModeMatchesSetIds: mode must not be null"
        );
        switch ( mode ) {
            case ENTRY:
                Objects.requireNonNull(
                        entryId,
                        "ENTRY mode: entryId must not be null"
                );
                if ( directoryId != null ) {
                    throw new IllegalArgumentException(
                            "ENTRY mode: directoryId must be null"
                    );
                }
                if ( groupId != null ) {
                    throw new IllegalArgumentException(
                            "ENTRY mode: groupId must be null"
                    );
                }
                break;
            case GROUP:
                Objects.requireNonNull(
                        groupId,
                        "GROUP mode: groupId must not be null"
                );
                if ( directoryId != null ) {
                    throw new IllegalArgumentException(
                            "GROUP mode: directoryId must be null"
                    );
                }
                if ( entryId != null ) {
                    throw new IllegalArgumentException(
                            "GROUP mode: entryId must be null"
                    );
                }
                break;
            case DIRECTORY:
                Objects.requireNonNull(
                        directoryId,
                        "DIRECTORY mode: directoryId must not be null"
                );
                if ( entryId != null ) {
                    throw new IllegalArgumentException(
                            "DIRECTORY mode: entryId must be null"
                    );
                }
                if ( groupId != null ) {
                    throw new IllegalArgumentException(
                            "DIRECTORY mode: groupId must be null"
                    );
                }
                break;
            case ALL:
                if ( directoryId != null ) {
                    throw new IllegalArgumentException(
                            "ALL mode: directoryId must be null"
                    );
                }
                if ( entryId != null ) {
                    throw new IllegalArgumentException(
                            "ALL mode: entryId must be null"
                    );
                }
                if ( groupId != null ) {
                    throw new IllegalArgumentException(
                            "ALL mode: groupId must be null"
                    );
                }
                break;
            // Not reached for the four current constants. A constant added to the mode enum
            // without its own case here makes every query in that mode throw
            // IllegalStateException.
            default:
                throw new IllegalStateException(
                        "Unknown mode: " + mode
                );
        }
    }


    /**
     * Builds an ALL-mode query with no scope id; only orgId and userId are checked.
     */
    @NotNull
    public static ContactDirEntryCollectorQuery forAll(
            @NotNull final Long orgId,
            @NotNull final Long userId
    ) {
        return new ContactDirEntryCollectorQuery(
                orgId,
                userId,
                null,
                null,
                null,
                ContactDirEntryCollectorMode.ALL
        );
    }


    /**
     * A null entryId makes this throw NullPointerException rather than returning a query.
     * forDirectory and forGroup behave the same for their own id.
     */
    @NotNull
    public static ContactDirEntryCollectorQuery forEntry(
            @NotNull final Long orgId,
            @NotNull final Long userId,
            @NotNull final Long entryId
    ) {
        return new ContactDirEntryCollectorQuery(
                orgId,
                userId,
                null,
                entryId,
                null,
                ContactDirEntryCollectorMode.ENTRY
        );
    }


    @NotNull
    public static ContactDirEntryCollectorQuery forDirectory(
            @NotNull final Long orgId,
            @NotNull final Long userId,
            @NotNull final Long directoryId
    ) {
        return new ContactDirEntryCollectorQuery(
                orgId,
                userId,
                directoryId,
                null,
                null,
                ContactDirEntryCollectorMode.DIRECTORY
        );
    }


    @NotNull
    public static ContactDirEntryCollectorQuery forGroup(
            @NotNull final Long orgId,
            @NotNull final Long userId,
            @NotNull final Long groupId
    ) {
        return new ContactDirEntryCollectorQuery(
                orgId,
                userId,
                null,
                null,
                groupId,
                ContactDirEntryCollectorMode.GROUP
        );
    }

    @NotNull
    public Long getOrgId() {
        return this.orgId;
    }

    @NotNull
    public Long getUserId() {
        return this.userId;
    }

    @Nullable
    public Long getDirectoryId() {
        return this.directoryId;
    }

    @Nullable
    public Long getEntryId() {
        return this.entryId;
    }

    @Nullable
    public Long getGroupId() {
        return this.groupId;
    }

    /**
     * Callers use it to pick the one scope id getter that is set for this mode.
     */
    @NotNull
    public ContactDirEntryCollectorMode getMode() { return this.mode; }

}

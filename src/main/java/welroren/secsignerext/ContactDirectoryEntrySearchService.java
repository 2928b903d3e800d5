/*
 * Searches the contact directory entries of an organization and user by pattern, and splits the
 * hits into registered contacts (those with a SecSignId) and external contacts (those with an
 * email address only). Both public methods delegate to searchEntries. It loads every entry through
 * entryService, keeps those for which matchesSearchPattern finds the pattern in some field, and
 * optionally sorts them by a key chosen in getEntrySortByGetter. The public methods filter the
 * already sorted list, so their results keep that order.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the contact directory entries available to a user
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryEntrySearchService {

    /**
     * Supplies the complete entry list for an organization and user. Each search reads the whole
     * list and filters it in memory, so the cost of a search grows with the size of the directory.
     */
    @Injected
    private ContactDirectoryEntryService entryService;

    /**
     * Returns the entries which refer to registered users
     */
    @NotNull
    public List<ContactResult> searchUserEntries(@NotNull final Long contextOrgId,
            @NotNull final Long userId,
            final String searchPattern,
            @Nullable final String sortBy, final boolean sortAsc)
            throws WorkflowException, ServiceException {
        Objects.requireNonNull(contextOrgId, "searchForUserEntries: orgId is null");
        Objects.requireNonNull(userId, "searchForUserEntries: orgId is null");

        // An entry counts as registered when its SecSignId is non-empty. This test is the exact
        // opposite of the first filter in searchExternalEntries, so no entry can appear in both
        // results.
        return searchEntries(contextOrgId, userId, searchPattern, sortBy, sortAsc).stream()
                .filter(contact -> StringUtils.isNotEmpty(contact.getSecSignId()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the entries which refer to unregistered users (i.e., only name and email available)
     */
    @NotNull
    public List<ContactResult> searchExternalEntries(@NotNull final Long contextOrgId,
            @NotNull final Long userId,
            final String searchPattern,
            @Nullable final String sortBy, final boolean sortAsc)
            throws WorkflowException, ServiceException {
        Objects.requireNonNull(contextOrgId, "searchForExternalEntries: orgId is null");
        Objects.requireNonNull(userId, "searchForExternalEntries: orgId is null");

        // External entries must also carry an email address. An entry with neither a SecSignId nor
        // an email address therefore appears in neither search result.
        return searchEntries(contextOrgId, userId, searchPattern, sortBy, sortAsc).stream()
                .filter(contact -> StringUtils.isEmpty(contact.getSecSignId()))
                .filter(contact -> StringUtils.isNotEmpty(contact.getEmailAddress()))
                .collect(Collectors.toList());
    }

    /**
     * Returns all matching entries (internal/external)
     */
    @NotNull
    private final List<ContactResult> searchEntries(@NotNull final Long contextOrgId,
            @NotNull final Long userId,
            final String searchPattern,
            @Nullable final String sortBy, final boolean sortAsc)
            throws WorkflowException, ServiceException {
        Objects.requireNonNull(contextOrgId, "searchForEntry: orgId is null");
        Objects.requireNonNull(userId, "searchForEntry: orgId is null");

        // An empty pattern returns an empty list before entryService is called. It does not match
        // every entry.
        if (StringUtils.isEmpty(searchPattern)) {
            return Collections.emptyList();
        }

        // The matches are held in a local list because the sort and reverse steps below change it
        // in place.
        final List<ContactResult> matchingEntries = entryService.getAllEntries(contextOrgId, userId).stream()
                .filter(contactResult -> matchesSearchPattern(contactResult, searchPattern))
                .collect(Collectors.toList());

        // When no sortBy is given, the entries keep the order in which entryService returned them.
        if (StringUtils.isNotEmpty(sortBy)) {
            // The getter is resolved before any sorting. An unknown column therefore makes the
            // whole search fail with WorkflowException, even when there are matches to return.
            final Function<ContactResult, String> getteForSortColumn = getEntrySortByGetter(sortBy);
            // Sort keys are lowercased, so the order ignores case; a missing value sorts as an empty one.
            matchingEntries.sort(Comparator.comparing(contactResult -> StringUtils.nullToEmpty(getteForSortColumn.apply(contactResult)).toLowerCase()));

            // Descending order is produced by reversing the ascending list, which also reverses
            // the order of entries with equal keys.
            if (!sortAsc) {
                // Reversing is skipped when sortAsc is true. The ascending order produced by the
                // comparator is then returned unchanged.
                Collections.reverse(matchingEntries);
            }
        }

        return matchingEntries;
    }

    /**
     * Maps a column name to the getter used as the sort key, and ignores case when comparing the
     * name. For example, "LASTNAME" selects getLastName. The name "companyName" maps to
     * getCompany, so the column name does not always match the getter name.
     */
    @NotNull
    private static Function<ContactResult, String> getEntrySortByGetter(@NotNull final String sortByColumn) throws WorkflowException {
        Objects.requireNonNull(sortByColumn, "getEntrySortByGetter: sortByColumn is null");

        if ("secSignId".equalsIgnoreCase(sortByColumn)) {
            return ContactResult::getSecSignId;
        } else if ("title".equalsIgnoreCase(sortByColumn)) {
            return ContactResult::getTitle;
        } else if ("firstName".equalsIgnoreCase(sortByColumn)) {
            return ContactResult::getFirstName;
        } else if ("lastName".equalsIgnoreCase(sortByColumn)) {
            return ContactResult::getLastName;
        } else if ("emailAddress".equalsIgnoreCase(sortByColumn)) {
            return ContactResult::getEmailAddress;
        } else if ("department".equalsIgnoreCase(sortByColumn)) {
            return ContactResult::getDepartment;
        } else if ("companyName".equalsIgnoreCase(sortByColumn)) {
            return ContactResult::getCompany;
        }

        throw new WorkflowException("Error while trying to sort search results for a contact directory entry: sortByColumn " + sortByColumn + " cannot be mapped to a suitable getter.");
    }

    /**
     * Returns true at the first field that contains the pattern. Organization, locale, full name
     * and detail are searched but cannot be used for sorting.
     */
    private static boolean matchesSearchPattern(@NotNull final ContactResult contactResultTO,
            @NotNull final String searchPattern) {
        Objects.requireNonNull(contactResultTO, "matchesSearchPattern: contactResultTO is null");
        Objects.requireNonNull(searchPattern, "matchesSearchPattern: searchPattern is null");

        // Fields are tested in a fixed order, and the method returns at the first hit. The order
        // changes only how many fields are read, not the result. For example, a pattern found in
        // the last name returns after four field tests.
        if (StringUtils.contains(contactResultTO.getSecSignId(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getTitle(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getFirstName(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getLastName(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getEmailAddress(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getOrganization(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getDepartment(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getCompany(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getLocale(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getFullName(), searchPattern)) {
            return true;
        }
        if (StringUtils.contains(contactResultTO.getDetail(), searchPattern)) {
            return true;
        }

        // The result is false only after all eleven fields have been tested without a hit.
        return false;
    }
}

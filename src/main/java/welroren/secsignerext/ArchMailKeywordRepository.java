/*
 * Reads and bulk-inserts keyword rows of one mail thread. findByThreadId matches on
 * archMailThreadId alone. createKeywords turns a set of strings into entities sharing that thread
 * id and passes them all to one insertAll call.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ArchMailKeyword;

public interface ArchMailKeywordRepository extends EntityRepository<ArchMailKeyword>
{
    /**
     * Find all keywords for a given threadId
     * @return Empty list if not found
     */
    @NotNull
    default List<ArchMailKeyword> findByThreadId(@NotNull Long threadId) throws SecSignException {
        Objects.requireNonNull(threadId, "threadId must not be null");

        final ArchMailKeyword pattern = new ArchMailKeyword();
        pattern.setArchMailThreadId(threadId);

        return findMatching( pattern );
    }
    default void createKeywords(@NotNull final Long archMailThreadId, @NotNull final Set<String> keywords) throws SecSignException {
        Objects.requireNonNull(archMailThreadId, "ArchMailKeywordRepository.create: archMailThreadId must not be null");
        Objects.requireNonNull(keywords, "ArchMailKeywordRepository.create: keywords must not be null");

        // An empty set returns before the size limit is checked.
        if (keywords.isEmpty()) {
            return;
        }

        // The limit counts the raw set, blanks included, so 1001 strings of which 5 are blank
        // still throw.
        if (keywords.size() > 1000) {
            throw new SecSignException("Cannot add more than 1000 keywords at the same time to archMailThreadId " + archMailThreadId);
        }

        // Strings failing StringUtils.isNotBlank are dropped, so a set of only blanks leaves an
        // empty list and nothing is inserted.
        final List<ArchMailKeyword> forInsertion = keywords.stream()
                .filter(StringUtils::isNotBlank)
                .map(k -> {
                    final var pk = new ArchMailKeyword();
                    pk.setArchMailThreadId(archMailThreadId);
                    pk.setKeyword(k);
                    return pk;
                })
                .collect(Collectors.toList());

        if (!forInsertion.isEmpty()) {
            insertAll(forInsertion);
        }
    }
}

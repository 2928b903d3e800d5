/*
 * Repository methods for mail threads. One inserts a thread that carries only its org id. The
 * other writes classification results onto an existing thread. Both build ArchMailThread instances
 * as templates for the inherited insert and update calls.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ArchMailThread;

public interface ArchMailThreadRepository extends EntityRepository<ArchMailThread> {

    /**
     * Inserts a thread that carries only the org id and returns the same instance the insert was
     * given.
     */
    @NotNull
    default ArchMailThread createThreadForOrg(@NotNull final Long orgId) throws SecSignException {
        Objects.requireNonNull(orgId, "ArchMailThreadRepository.createForOrg: orgId must not be null");
        final ArchMailThread newEntity = new ArchMailThread();
        newEntity.setOrgId(orgId);
        this.insert(newEntity);
        return newEntity;
    }

    default void setAnalysisResults(
            @NotNull final Long archMailThreadId,
            @NotNull final AnalysisTopics analysisTopics,
            @NotNull final String jsonString
    ) throws SecSignException {
        Objects.requireNonNull(archMailThreadId, "ArchMailThreadRepository.setAnalysisResults: archMailThreadId must not be null");
        Objects.requireNonNull(analysisTopics, "ArchMailThreadRepository.setAnalysisResults: archivedMailClassificationTO must not be null");
        Objects.requireNonNull(jsonString, "ArchMailThreadRepository.setAnalysisResults: jsonString must not be null");
        // actual update
        final ArchMailThread queryParams = new ArchMailThread();
        // Only the id is set on this template, so the update selects the single thread with that
        // id.
        queryParams.setId(archMailThreadId);
        // A second, separate instance carries the values to write, keeping the match criteria
        // apart from the new values.
        final ArchMailThread newValues = new ArchMailThread();
        newValues.setPrimaryType(analysisTopics.getPrimaryType());
        newValues.setPriority(analysisTopics.getPriority());
        newValues.setSentiment(analysisTopics.getSentiment());
        // The JSON is stored as UTF-8 bytes, so readers must decode it with the same charset.
        newValues.setAnalysisJson(jsonString.getBytes(StandardCharsets.UTF_8));
        // The first argument selects the rows and the second supplies the type, priority,
        // sentiment and JSON bytes written to them.
        update(queryParams, newValues);
    }
}

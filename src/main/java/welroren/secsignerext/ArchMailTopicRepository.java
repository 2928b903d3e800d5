/*
 * Turns a list of analysis topics into topic rows tied to one mail thread and stores them all with
 * a single insertAll call.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ArchMailTopic;

public interface ArchMailTopicRepository extends EntityRepository<ArchMailTopic> {

    default void createTopics(
            @NotNull final List<AnalysisTopic> classificationTopics,
            @NotNull final Long archMailThreadId
    ) throws SecSignException {
        Objects.requireNonNull(classificationTopics, "ArchMailTopicRepository.createObjects: classificationTopics must not be null");
        Objects.requireNonNull(archMailThreadId, "ArchMailTopicRepository.create: archMailThreadId must not be null");
        // An empty list returns here, so no insert is issued; a null element in the list would
        // fail at getTopic below.
        if (classificationTopics.isEmpty()) {
            return;
        }
        final List<ArchMailTopic> newEntities = new ArrayList<>();
        for (AnalysisTopic topicTO : classificationTopics) {
            final ArchMailTopic newEntity = new ArchMailTopic();
            newEntity.setArchMailThreadId(archMailThreadId);
            newEntity.setTopic(topicTO.getTopic());
            newEntity.setCategory(topicTO.getCategory());
            // The weight is scaled by ten and cast to int, which truncates: a fractional weight of
            // 0.87 gives 8.7, stored as 8.
            newEntity.setWeight((int) (topicTO.getWeight() * 10));
            newEntities.add(newEntity);
        }
        this.insertAll(newEntities);
    }
}

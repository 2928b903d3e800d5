/*
 * Converts analysis events into thread event records for one mail thread and stores them with the
 * inherited insertAll, collecting every converted record before a single insert call.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ArchMailThrEvent;

/**
 * <p>
 * Repository interface for the {@link ArchMailThrEvent} entity.
 *
 */
public interface ArchMailThrEventRepository
    extends EntityRepository<ArchMailThrEvent>
{
    /**
     * Converts the given events and inserts them for the given mail thread.
     */
    default void insertEvents(@NotNull final List<AnalysisEvent> events, @NotNull final Long archMailThreadId)
        throws SecSignException
    {
        final List<ArchMailThrEvent> archMailThrEvents = new ArrayList<>();

        for (final AnalysisEvent event : events)
        {
            // Copies the event's matching properties into a new record, leaving out analysisJson
            // and metadata; a fresh mutable exclusion list is built for each event.
            final ArchMailThrEvent archMailThrEvent = TransferObject.convertTOToBO(event, new ArchMailThrEvent(), false,
                    new ArrayList<>(Arrays.asList("analysisJson", "metadata")));
            archMailThrEvent.setArchMailThreadId(archMailThreadId);

            final Map<String, String> metadata = event.getMetadata();

            if (metadata != null)
            {
                // Severity is read from the metadata map; a missing key gives null, and an event
                // without metadata keeps whatever severity the conversion set, if any.
                archMailThrEvent.setSeverity(metadata.getOrDefault("severity", null));
            }

            archMailThrEvents.add(archMailThrEvent);
        }

        // One insert for the whole batch after the loop; an empty event list reaches insertAll as
        // an empty list.
        insertAll(archMailThrEvents);
    }

}

package welroren.secsignerext;

import java.io.Serial;

/**
 * This TO is used as view model for an entry of the signature history list. It extends @{@link BaseWorkflowTO}
 */
public class SignatureHistoryEntry extends BaseWorkflowTO {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    @Serial
    private static final long serialVersionUID = -1351536045708105082L;

    /**
     * Category of the event
     */
    private EventCategory eventCategory;

    /**
     * Depending on the event category, different columns have to be colored.
     *
     */
    public enum EventCategory {
        /**
         * Process has been created
         */
        WORKFLOW_START(1),

        /**
         * Process has come to an end
         */
        WORKFLOW_END(2),

        /**
         * All generic events that are not special enough to get their own category
         */
        WORKFLOW(3),

        /**
         * Events, triggered as the reaction to a user interaction
         * -> corresponding info column should be highlighted
         */
        USER_RELATED(4);

        private final int code;

        /**
         * Codes run from 1 to 4 in declaration order, one distinct value per category.
         */
        EventCategory(int code) {
            this.code = code;
        }
    }

    public EventCategory getEventCategory() {
        return eventCategory;
    }

    /**
     * Null is accepted, and the getter returns it unchanged.
     */
    public void setEventCategory(EventCategory eventCategory) {
        this.eventCategory = eventCategory;
    }

}

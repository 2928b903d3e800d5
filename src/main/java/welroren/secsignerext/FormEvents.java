package welroren.secsignerext;

import java.util.Arrays;
import java.util.Optional;

/**
 * The events recorded in the history of a portfolio's web form.
 */
public final class FormEvents {

    private FormEvents() {
    }

    /**
     * What happened to the form; a FormHistory row stores the constant's name as its event type.
     */
    public enum FormEventType {
        FORM_CREATED, FORM_FIELD_ADDED, FORM_FIELD_FILLED;

        /** @return the event type stored under the name, or empty for an unknown name */
        public static Optional<FormEventType> fromValue(String value) {
            return Arrays.stream(values()).filter(type -> type.name().equals(value)).findFirst();
        }
    }
}

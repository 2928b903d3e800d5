package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * The filled form values of a request, by the id of the form instance they belong to.
 */
public class FormMapping {

    private final Map<Long, FormFieldMapping> byInstanceId;

    public FormMapping(@NotNull Map<Long, FormFieldMapping> byInstanceId) {
        this.byInstanceId = new LinkedHashMap<>(byInstanceId);
    }

    /** @return the values filled into the form instance, if any */
    @NotNull
    public Optional<FormFieldMapping> findByInstanceId(@NotNull Long formInstanceId) {
        return Optional.ofNullable(byInstanceId.get(formInstanceId));
    }
}

package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormFieldValue;

/**
 * The filled values of one form instance, by the index of their form component.
 */
public class FormFieldMapping {

    private final Map<Long, FormFieldValue> byFieldIndex;

    public FormFieldMapping(@NotNull Map<Long, FormFieldValue> byFieldIndex) {
        this.byFieldIndex = new LinkedHashMap<>(byFieldIndex);
    }

    /** @return the value filled into the field of the index, if any */
    @NotNull
    public Optional<FormFieldValue> findByFieldIndex(long fieldIndex) {
        return Optional.ofNullable(byFieldIndex.get(fieldIndex));
    }
}

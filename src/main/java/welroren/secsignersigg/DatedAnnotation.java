/*
 * Adds an optional date to PDF annotations: the builder's date is captured once at construction,
 * and toDictionary adds it under the DATE key as a PdfDate on top of the parent's entries, leaving
 * the key out when the date is null.
 */
package welroren.secsignersigg;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class DatedAnnotation extends PdfAnnotation {

    @Nullable
    private final Date date;

    DatedAnnotation(final Builder<?> builder) {
        super(builder);
        this.date = builder.date;
    }

    @NotNull
    @Override
    PdfDictionary toDictionary() {
        final PdfDictionary dictionary = super.toDictionary();

        if (date != null) {
            dictionary.put(PdfKey.DATE, new PdfDate(date));
        }

        return dictionary;
    }

    abstract static class Builder<T extends Builder<T>> extends PdfAnnotation.Builder<T> {

        @Nullable
        private Date date;

        Builder(@NotNull final PdfKey xobjectKey, @NotNull final PdfAnnotationType annotationType) {
            super(xobjectKey, annotationType);
        }

        /**
         * Passing null clears a date set earlier.
         */
        public T withDate(final Date date) {
            this.date = date;
            return self();
        }
    }
}

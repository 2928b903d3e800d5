/*
 * Adds an optional modification date to an annotation: the builder holds the date, the constructor
 * copies it, and toDictionary writes it under DATE on top of the base entries.
 */
package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Class PDFDatedAnnotation.
 */
abstract class PdfDatedAnnotation extends AnnotationBase {

    @Nullable
    private final Date modificationDate2;


    @Override
    @NotNull
    PdfDictionary toDictionary() {
        PdfDictionary res = super.toDictionary();
        // A null date leaves the key out rather than writing an empty entry.
        if (modificationDate2 != null)
            res.put(PdfName.DATE, new PdfDateString(modificationDate2));
        return res;
    }

    /**
     * Instantiates a new PDF dated annotation.
     * @param builder the builder
     */

    PdfDatedAnnotation(PdfDatedAnnotationBuilder<?> builder) {
        super(builder);
        this.modificationDate2 = builder.modificationDate3;
    }

    /**
     * The self-typed parameter lets setModificationDate return the concrete builder subtype, so
     * chained calls keep subclass setters.
     */
    abstract static class PdfDatedAnnotationBuilder<T extends PdfDatedAnnotationBuilder<T>> extends AnnotationBase.Builder<T> {

        @Nullable
        private Date modificationDate3;


        PdfDatedAnnotationBuilder(@NotNull PdfName subtype, @NotNull FloatRectangle rectangle) {
            super(subtype, rectangle);
        }


        /**
         * Passing null clears an earlier date, so no DATE entry is written.
         */
        public T setModificationDate(Date date) {
            this.modificationDate3 = date;
            return self();
        }
    }
}

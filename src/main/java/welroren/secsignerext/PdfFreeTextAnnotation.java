/*
 * Builds the dictionary of a free-text annotation: the inherited entries and optional modification
 * date, plus a default appearance and an optional justification. The builder takes the appearance
 * bytes and rectangle, fixes the subtype, and lets justification be set by chaining. Calling build
 * hands the builder to the private constructor, which copies both fields.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PdfFreeTextAnnotation extends PdfDatedAnnotation {

    /**
     * Holds the array the builder received, assigned without a copy.
     */
    private final byte[] defaultAppearance;

    @Nullable
    private final PdfName justification;

    @Override
    public PdfDictionary toDictionary() {
        PdfDictionary freeTextAnnotationDictionary = super.toDictionary();
        // The default appearance is always written, as a literal string, from the bytes given to
        // the builder.
        freeTextAnnotationDictionary.put(PdfName.DEFAULT_APPEARANCE, PdfStringObject.fromEncryptedBytes(defaultAppearance, PdfString.StringForm.LITERAL));
        // Q is optional and omitted when no justification was set.
        if (justification != null) {
            freeTextAnnotationDictionary.put(PdfName.JUSTIFICATION, justification);
        }
        return freeTextAnnotationDictionary;
    }


    private PdfFreeTextAnnotation(PdfFreeTextAnnotationBuilder freeTextAnnotationBuilder) {
        super(freeTextAnnotationBuilder);
        defaultAppearance = freeTextAnnotationBuilder.defaultAppearance;
        justification = freeTextAnnotationBuilder.justification;
    }


    public static class PdfFreeTextAnnotationBuilder extends PdfDatedAnnotationBuilder<PdfFreeTextAnnotationBuilder> {

        private byte[] defaultAppearance;

        @Nullable
        private PdfName justification;

        /**
         * Returning this lets inherited setters such as setModificationDate keep the free-text
         * builder type in a chain.
         */
        @Override
        protected PdfFreeTextAnnotationBuilder self() {
            return this;
        }

        /**
         * Passing null clears an earlier setting, so Q is then left out.
         */
        public PdfFreeTextAnnotationBuilder withJustification(@Nullable PdfName justification) {
            this.justification = justification;
            return self();
        }

        /**
         * Each call makes a new annotation from the builder's current state.
         */
        public PdfFreeTextAnnotation build() {
            return new PdfFreeTextAnnotation(this);
        }


        public PdfFreeTextAnnotationBuilder(byte[] defaultAppearance, @NotNull FloatRectangle rect) {
            super(PdfName.FREE_TEXT, rect);
            // Default appearance is the one mandatory field besides the subtype and rectangle.
            this.defaultAppearance = Objects.requireNonNull(defaultAppearance, "Can not create an annotation without required defaultAppearance.");
        }
    }
}

/*
 * Builds the dictionary of an annotation made in code. A subclass's builder collects the subtype
 * and rectangle, which are required, plus optional flags, action and appearance, and the subclass
 * constructor passes that builder here. The values are copied into final fields, and toDictionary
 * writes them out, adding each optional entry only when it is set.
 */
package welroren.secsignerext;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of annotations built in code: subtype, rectangle, flags, action and appearance, written
 * as an annotation dictionary.
 */
abstract class AnnotationBase {

    @NotNull
    private final PdfName subtype;
    @NotNull
    private final FloatRectangle rectangle;
    private final Set<AnnotationFlags> flags;
    @Nullable
    private final PdfObject action;
    @Nullable
    private final PdfDictionary appearance;

    AnnotationBase(Builder<?> builder) {
        this.subtype = builder.subtype;
        this.rectangle = builder.rectangle;
        this.flags = builder.flags;
        this.action = builder.action;
        this.appearance = builder.appearance;
    }

    @NotNull
    PdfDictionary toDictionary() {
        PdfDictionary dict = new PdfDictionary();
        dict.put(PdfName.TYPE, PdfName.ANNOT);
        dict.put(PdfName.SUBTYPE, subtype);
        dict.put(PdfName.RECT, new PdfArray(rectangle.toArray()));
        // The builder starts with an empty EnumSet, so /F is written only when withFlags supplied
        // at least one flag.
        if (!flags.isEmpty())
            dict.put(PdfName.ANNOTATION_FLAGS, BitFlags.toFlags(flags));
        if (action != null)
            dict.put(PdfName.ACTION, action);
        if (appearance != null)
            dict.put(PdfName.APPEARANCE, appearance);
        return dict;
    }

    /**
     * Self-typed builder, so setters of subclasses' builders chain with the concrete type.
     */
    abstract static class Builder<T extends Builder<T>> {

        private final PdfName subtype;
        private final FloatRectangle rectangle;
        /**
         * withFlags keeps the caller's set itself, not a copy, and the constructor passes that
         * same set on to the annotation.
         */
        private Set<AnnotationFlags> flags = EnumSet.noneOf(AnnotationFlags.class);
        private PdfObject action;
        private PdfDictionary appearance;

        Builder(@NotNull PdfName subtype, @NotNull FloatRectangle rectangle) {
            this.subtype = subtype;
            this.rectangle = rectangle;
        }

        /**
         * Subclass builders must return this here; otherwise the chained setters would hand back
         * some other builder.
         */
        protected abstract T self();

        public T withFlags(Set<AnnotationFlags> flags) {
            this.flags = flags;
            return self();
        }

        public T withAction(PdfObject action) {
            this.action = action;
            return self();
        }

        /** Sets the appearance dictionary (/AP) */
        public T withPopup(PdfDictionary appearance) {
            this.appearance = appearance;
            return self();
        }
    }
}

/*
 * Builds a free-text annotation dictionary that always carries a default appearance byte string
 * and may carry a justification key, on top of the date and base entries from its parent classes.
 * Instances come only from the nested builder, which requires the appearance bytes up front and
 * takes justification and inherited settings by chaining.
 */
package welroren.secsignersigg;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DefaultAppearanceAnnotation extends DatedAnnotation {

    /**
     * ASCII-Zeichenfolge mit den Operatoren, die das Standard-Aussehen definieren.
     */
    private final byte[] defaultAppearance;

    @Nullable
    private final PdfKey justification;

    private DefaultAppearanceAnnotation(final DefaultAppearanceAnnotation.Builder builder) {
        super(builder);
        this.defaultAppearance = builder.defaultAppearance;
        this.justification = builder.justification;
    }

    @Override
    public PdfDictionary toDictionary() {
        final PdfDictionary dictionary = super.toDictionary();

        // Written as a literal string marked for encryption, so a crypto context given at write
        // time encrypts it.
        dictionary.put(PdfKey.DEFAULT_APPEARANCE, PdfString.ofEncrypted(defaultAppearance, PdfBaseString.Type.LITERAL));

        // A null justification leaves the key out of the dictionary.
        if (justification != null) {
            dictionary.put(PdfKey.JUSTIFICATION, justification);
        }

        return dictionary;
    }

    public static class Builder extends DatedAnnotation.Builder<DefaultAppearanceAnnotation.Builder> {

        private byte[] defaultAppearance;

        @Nullable
        private PdfKey justification;

        public Builder(final byte[] defaultAppearance, @NotNull final PdfAnnotationType annotationType) {
            // The xobject key is fixed to FREE_TEXT whatever annotation type is passed.
            super(PdfKey.FREE_TEXT, annotationType);
            // Null appearance bytes fail here with a NullPointerException, before any annotation
            // exists.
            this.defaultAppearance = Objects.requireNonNull(defaultAppearance, "Can not create an annotation without required " +
                    "defaultAppearance.");
        }

        @Override
        protected DefaultAppearanceAnnotation.Builder self() {
            return this;
        }

        public DefaultAppearanceAnnotation.Builder withJustification(@Nullable final PdfKey justification) {
            this.justification = justification;
            return self();
        }

        public DefaultAppearanceAnnotation build() {
            return new DefaultAppearanceAnnotation(this);
        }
    }
}

package welroren.secsignerext;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A string operand inside a content stream. It is never encrypted on its own: the whole stream
 * is.
 */
public class ContentStreamString extends PdfString {

    public ContentStreamString(byte[] bytes, @NotNull StringForm form) {
        super(bytes, form);
    }

    @Override
    public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) {
        getForm().write(getData(), ba);
    }

    @Override
    public PdfObject copy() {
        return new ContentStreamString(getData().clone(), getForm());
    }
}

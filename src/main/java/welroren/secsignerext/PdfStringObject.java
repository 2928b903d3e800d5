package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A string created for writing: its bytes are written literal or hex, and encrypted with the
 * output's handler if the encrypt flag is set.
 */
public class PdfStringObject extends PdfString {

    private final boolean encrypt;

    public PdfStringObject(byte[] data, @NotNull StringForm form, boolean encrypt) {
        super(data, form);
        this.encrypt = encrypt;
    }

    /** A text string in PDFDocEncoding or UTF-16BE, encrypted on write */
    public static PdfStringObject fromText(String text) {
        return new PdfStringObject(StringEncoding.TEXT.encode(text), StringForm.LITERAL, true);
    }

    /** Bytes written as they are, never encrypted */
    public static PdfStringObject fromBytes(byte[] bytes, @NotNull StringForm form) {
        return new PdfStringObject(bytes, form, false);
    }

    /** Bytes encrypted on write */
    public static PdfStringObject fromEncryptedBytes(byte[] bytes, @NotNull StringForm form) {
        return new PdfStringObject(bytes, form, true);
    }

    @Override
    public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) throws SignerIOException {
        byte[] bytes = getData();
        if (encrypt && encryptionHandler != null) {
            try {
                bytes = encryptionHandler.encrypt(bytes, getObjectNumber(), getGenerationNumber(), true);
            } catch (ParseException | PdfFormatException e) {
                throw new SignerIOException("Cannot encrypt value of string " + getObjectNumber(), e);
            }
        }
        getForm().write(bytes, ba);
    }

    @Override
    public PdfStringObject copy() {
        PdfStringObject copy = new PdfStringObject(getData().clone(), getForm(), encrypt);
        copy.setObjectRef(objectNumber, generationNumber);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfString && Arrays.equals(getData(), ((PdfString) o).getData());
    }

    @Override
    public String toString() {
        return StringEncoding.TEXT.decode(getData());
    }
}

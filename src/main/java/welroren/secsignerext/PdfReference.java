package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An indirect reference "n g R" to an object of a document.
 */
public class PdfReference extends PdfObject {

    public PdfReference(int objectNumber, int generationNumber) {
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
    }

    public void setObjectNumber(int objectNumber) {
        this.objectNumber = objectNumber;
    }

    /**
     * A reference keeps the numbers of its target.
     */
    @Override
    public void setObjectRef(int number, int generationNumber) {
    }

    /**
     * @return the referenced object, or null if the document has none with this number
     */
    public PdfObject resolve(PdfDocument document) throws ParseException {
        return document == null ? null : document.getObject(objectNumber);
    }

    /**
     * @return the referenced object if it is of the given type, else null
     */
    @Nullable
    public <T extends PdfObject> T resolve(PdfDocument document, @NotNull Class<T> clazz) throws ParseException {
        PdfObject o = resolve(document);
        return clazz.isInstance(o) ? clazz.cast(o) : null;
    }

    @Override
    public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) {
        ba.writeBytes((objectNumber + " " + generationNumber + " R").getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public PdfReference copy() {
        return new PdfReference(objectNumber, generationNumber);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfReference && ((PdfReference) o).objectNumber == objectNumber
                && ((PdfReference) o).generationNumber == generationNumber;
    }

    @Override
    public int hashCode() {
        return objectNumber * 31 + generationNumber;
    }

    @Override
    public String toString() {
        return objectNumber + " " + generationNumber + " R";
    }
}

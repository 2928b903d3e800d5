package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * A PDF array: an ordered list of PDF objects.
 */
public class PdfArray extends PdfObject implements Iterable<PdfObject> {

    private final List<PdfObject> items = new ArrayList<>();
    /** The document references are resolved in, if the array was read from one */
    private PdfDocument document;

    public PdfArray() {
    }

    public PdfArray(PdfObject... objects) {
        items.addAll(Arrays.asList(objects));
    }

    public PdfArray(float[] values) {
        for (float v : values)
            items.add(new PdfReal(v));
    }

    public PdfArray(int[] values) {
        for (int v : values)
            items.add(PdfInteger.valueOf(v));
    }

    /**
     * Parses an array whose opening bracket has been read, up to and including the closing
     * bracket.
     * @throws ParseException if an element is broken or the input ends before ']'
     */
    public PdfArray(PdfTokenizer tokenizer, PdfDocument pdfDoc, boolean decrypt) throws ParseException {
        document = pdfDoc;
        while (true) {
            tokenizer.nextToken();
            if (tokenizer.ttype == ']')
                return;
            if (tokenizer.ttype == PdfTokenizer.TT_EOF)
                throw new ParseException("PDF array is not closed", 0);
            tokenizer.pushBack();
            items.add(PdfObject.parse(tokenizer, pdfDoc, false, false, false, decrypt));
        }
    }

    /**
     * @return an array of text strings
     */
    public static PdfArray fromStrings(List<String> texts) {
        PdfArray array = new PdfArray();
        for (String t : texts)
            array.add(PdfStringObject.fromText(t));
        return array;
    }

    public void add(PdfObject... objects) {
        items.addAll(Arrays.asList(objects));
    }

    public PdfObject get(int index) {
        return items.get(index);
    }

    /**
     * @return the element, resolved if it is a reference, if it is of the given type, else null
     */
    public <T extends PdfObject> T getTyped(int index, Class<T> clazz) throws ParseException {
        PdfObject o = items.get(index);
        if (o instanceof PdfReference && document != null)
            o = ((PdfReference) o).resolve(document);
        return clazz.isInstance(o) ? clazz.cast(o) : null;
    }

    public void set(int index, PdfObject object) {
        items.set(index, object);
    }

    public int size() {
        return items.size();
    }

    public boolean contains(PdfObject object) {
        return items.contains(object);
    }

    /**
     * @return the live list of the elements
     */
    public List<PdfObject> getItems() {
        return items;
    }

    /**
     * Replaces the references among the elements by the objects they point to.
     */
    public void resolveReferences() throws ParseException {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) instanceof PdfReference && document != null)
                items.set(i, ((PdfReference) items.get(i)).resolve(document));
    }

    /**
     * @return the numeric elements as floats; other elements give 0
     */
    public float[] toFloatArray() {
        float[] result = new float[items.size()];
        for (int i = 0; i < result.length; i++)
            if (items.get(i) instanceof PdfNumber)
                result[i] = (float) ((PdfNumber) items.get(i)).doubleValue();
        return result;
    }

    /**
     * @return the numeric elements as doubles; other elements give 0
     */
    public double[] toDoubleArray() {
        double[] result = new double[items.size()];
        for (int i = 0; i < result.length; i++)
            if (items.get(i) instanceof PdfNumber)
                result[i] = ((PdfNumber) items.get(i)).doubleValue();
        return result;
    }

    /**
     * @return the numeric elements as ints; other elements give 0
     */
    public int[] toIntArray() {
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++)
            if (items.get(i) instanceof PdfNumber)
                result[i] = ((PdfNumber) items.get(i)).intValue();
        return result;
    }

    @NotNull
    @Override
    public Iterator<PdfObject> iterator() {
        return items.iterator();
    }

    @Override
    public void setObjectRef(int number, int generationNumber) {
        super.setObjectRef(number, generationNumber);
        for (PdfObject item : items)
            if (item != null)
                item.setObjectRef(number, generationNumber);
    }

    @Override
    public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) throws IOException {
        ba.write('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0)
                ba.write(' ');
            items.get(i).writeTo(ba, encryptionHandler);
        }
        ba.write(']');
    }

    @Override
    public PdfArray copy() {
        PdfArray result = new PdfArray();
        for (PdfObject item : items)
            result.items.add(item.copy());
        result.document = document;
        result.objectNumber = objectNumber;
        result.generationNumber = generationNumber;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfArray && ((PdfArray) o).items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return items.stream().map(String::valueOf).collect(Collectors.joining(" ", "[", "]"));
    }
}

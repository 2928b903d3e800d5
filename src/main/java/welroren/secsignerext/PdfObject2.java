package welroren.secsignerext;

import java.util.Collection;

/**
 * Root of the PDF object model: anything that carries an object and generation number (objects,
 * indirect objects and pages).
 */
public abstract class PdfObject2 {

    /** Number of the indirect object this object belongs to, 0 if none */
    protected int objectNumber;
    /** Generation of the indirect object this object belongs to */
    protected int generationNumber;

    public int getObjectNumber() {
        return objectNumber;
    }

    public int getGenerationNumber() {
        return generationNumber;
    }

    /**
     * @return a reference to the indirect object this object belongs to
     */
    public PdfReference getReference() {
        return new PdfReference(objectNumber, generationNumber);
    }

    /**
     * @return true if the container holds a reference to this object's number, directly or in
     * its direct arrays and dictionaries
     */
    public boolean isContainedIn(PdfDocument document, PdfObject2 container) {
        if (container instanceof PdfReference)
            return container.getObjectNumber() == objectNumber;
        Iterable<? extends PdfObject2> items = container instanceof PdfArray ? (PdfArray) container
                : container instanceof PdfDictionary ? ((PdfDictionary) container).getEntries().values() : null;
        if (items != null)
            for (PdfObject2 item : items)
                if (item != null && isContainedIn(document, item))
                    return true;
        return false;
    }

    /**
     * @return the simple class name of the object, or "null"
     */
    public static String typeName(PdfObject2 object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }

    /**
     * Frees the data held by the dictionaries and arrays in the collection.
     */
    public static void releaseAll(Collection<? extends PdfObject2> objects) {
        for (PdfObject2 o : objects) {
            if (o instanceof PdfDictionary)
                ((PdfDictionary) o).release();
            else if (o instanceof PdfArray)
                releaseAll(((PdfArray) o).getItems());
        }
    }
}

package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Stores the resources used by PDF content streams, by resource name.
 */
public class PdfResourceMap {

    /**
     * Each resource kind has its own map, so one name can refer to a font and an image at the same
     * time. put replaces an existing entry, and get returns null for unknown names.
     */
    private Map<PdfName, PdfFont> fonts = new HashMap<>();
    private Map<PdfName, PdfDictionary> dictionaries = new HashMap<>();
    private Map<PdfName, PdfImage> images = new HashMap<>();
    @NotNull private Map<PdfName, PdfColorSpace> colorSpaces = new HashMap<>();
    private Map<PdfName, PdfDictionary> xObjects = new HashMap<>();
    private Map<PdfName, PdfShading> shadings = new HashMap<>();


    /**
     * Returns the live map; changes made through it are seen by getColorSpace.
     */
    @NotNull
    public Map<PdfName, PdfColorSpace> getColorSpaces() {
        return colorSpaces;
    }

    public PdfFont getFont(PdfName key) {
        return fonts.get(key);
    }

    public void putFont(PdfName key, PdfFont value) {
        fonts.put(key, value);
    }

    public PdfDictionary getDictionary(PdfName key) {
        return dictionaries.get(key);
    }

    public void putDictionary(PdfName key, PdfDictionary value) {
        dictionaries.put(key, value);
    }

    public PdfImage getImage(PdfName key) {
        return images.get(key);
    }

    public void putImage(PdfName key, PdfImage value) {
        images.put(key, value);
    }

    public PdfColorSpace getColorSpace(PdfName key) {
        return colorSpaces.get(key);
    }

    public void putColorSpace(PdfName key, PdfColorSpace value) {
        colorSpaces.put(key, value);
    }

    public PdfDictionary getXObject(PdfName key) {
        return xObjects.get(key);
    }

    public void putXObject(PdfName key, PdfDictionary value) {
        xObjects.put(key, value);
    }

    public PdfShading getShading(PdfName key) {
        return shadings.get(key);
    }

    public void putShading(PdfName key, PdfShading value) {
        shadings.put(key, value);
    }
}

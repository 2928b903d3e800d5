/*
 * Holds the resources named by content streams in seven maps keyed by resource name: fonts,
 * pattern dictionaries, decoded images, colour spaces, XObject dictionaries, shading paints and
 * extended graphics states. Every getter returns null for a name with no entry, and every adder or
 * putter replaces any earlier value under that name.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Stores the resources used by PDF content streams, by resource name.
 */
public class PdfResourceMap {

    private Map<PdfName, PdfFont> fonts = new HashMap<>();
    /**
     * Filled by addPattern and read by getDictionary.
     */
    private Map<PdfName, PdfDictionary> dictionaries = new HashMap<>();
    private Map<PdfName, BufferedImage> images = new HashMap<>();
    @NotNull private Map<PdfName, ColorSpace2> colorSpaces = new HashMap<>();
    private Map<PdfName, PdfDictionary> xObjects = new HashMap<>();
    private Map<PdfName, ShadingPaint> shadings = new HashMap<>();
    private Map<PdfName, ExtGState> extGStates = new HashMap<>();


    /**
     * Returns the live map, so entries a caller adds or removes here are seen by getColorSpace and
     * addColorSpace.
     */
    @NotNull
    public Map<PdfName, ColorSpace2> getColorSpaces() {
        return colorSpaces;
    }

    public PdfFont getFont(PdfName key) {
        return fonts.get(key);
    }

    public void addFont(PdfName key, PdfFont value) {
        fonts.put(key, value);
    }

    public PdfDictionary getDictionary(PdfName key) {
        return dictionaries.get(key);
    }

    public void addPattern(PdfName key, PdfDictionary value) {
        dictionaries.put(key, value);
    }

    public BufferedImage getImage(PdfName key) {
        return images.get(key);
    }

    /**
     * Images are kept already decoded as BufferedImage, not as their PDF dictionaries.
     */
    public void putImage(PdfName key, BufferedImage value) {
        images.put(key, value);
    }

    public ColorSpace2 getColorSpace(PdfName key) {
        return colorSpaces.get(key);
    }

    public void addColorSpace(PdfName key, ColorSpace2 value) {
        colorSpaces.put(key, value);
    }

    public PdfDictionary getXObject(PdfName key) {
        return xObjects.get(key);
    }

    public void addXObject(PdfName key, PdfDictionary value) {
        xObjects.put(key, value);
    }

    public ShadingPaint getShading(PdfName key) {
        return shadings.get(key);
    }

    public void addShading(PdfName key, ShadingPaint value) {
        shadings.put(key, value);
    }

    public ExtGState getExtGState(PdfName key) {
        return extGStates.get(key);
    }

    public void addExtGState(PdfName key, ExtGState value) {
        extGStates.put(key, value);
    }
}

/*
 * Renders pages of a parsed PDF document through Java2D, either into a new image or onto a
 * caller's Graphics2D, and decodes PDF image dictionaries into BufferedImages. A render call
 * builds a RenderContext for one page and sets up the page transform. It loads the page resources
 * into a fresh PdfResourceMap, executes the parsed content-stream operators against that context,
 * and then draws the annotations. Operators call back into this renderer to draw form XObjects,
 * Type 3 glyph content and images. Decoded images can go into a size-bounded cache that every
 * context reaches through the shared image store, and fonts are cached by object number. Both
 * caches outlive individual render calls until clearCache or dispose.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferByte;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the document plus image and font caches that persist across render calls, so repeated
 * renders of the same document reuse decoded images and parsed fonts.
 */
public class PdfPageRenderer {

    /**
     * May be null when the document constructor is given null; getPage and getPageCount then
     * answer null and 0.
     */
    private PdfDocument document;
    /**
     * Set only by the byte-array constructor, so dispose clears a document that this renderer
     * created itself and leaves a caller's document untouched.
     */
    private boolean ownsDocument;

    /**
     * Keyed by whatever string the callers of the image store supply; every entry is flushed and
     * removed by resetImageCache.
     */
    protected Map<String, BufferedImage> imageCache;
    /**
     * Once set, every later put through imageStore is ignored until resetImageCache clears it, but
     * images already cached stay readable.
     */
    private boolean cacheFull;
    /**
     * Limit compared with the running sum of DataBuffer.getSize() values, which count buffer
     * elements of each cached raster.
     */
    private int maxCacheSize = 60000000;
    /**
     * Running total added to on each successful put; reset to zero only in resetImageCache.
     */
    private int cacheSize;

    /**
     * Keyed by the font dictionary's object number, and also handed to every ExtGState built in
     * loadExtGStates, so a font object is parsed once per renderer rather than once per page.
     */
    protected Map<Integer, PdfFont> fontCache = new HashMap<Integer, PdfFont>();

    /**
     * Attached to every RenderContext this renderer creates; its getter reads imageCache directly
     * and its setter applies the size limit.
     */
    private PropertyAccessor<BufferedImage> imageStore;

    /**
     * Base set of annotation subtypes; knownAnnotationTypes contains all of these plus sixteen
     * more.
     */
    private static final Set<PdfName> defaultAnnotationTypes = new HashSet<PdfName>();
    /**
     * Consulted by shouldRenderAnnotation to decide whether the TOGGLE_NO_VIEW flag suppresses an
     * annotation.
     */
    private static final Set<PdfName> knownAnnotationTypes = new HashSet<PdfName>();

    static {
        // Builds a ColorConvertOp with the default rendering hints when the class loads; the
        // instance itself is not kept.
        new ColorConvertOp(GraphicState.getDefaultRenderingHints());

        defaultAnnotationTypes.add(PdfName.SUBTYPE1);
        defaultAnnotationTypes.add(PdfName.SUBTYPE2);
        defaultAnnotationTypes.add(PdfName.SUBTYPE3);
        defaultAnnotationTypes.add(PdfName.SUBTYPE4);
        defaultAnnotationTypes.add(PdfName.SUBTYPE5);
        defaultAnnotationTypes.add(PdfName.SUBTYPE6);
        defaultAnnotationTypes.add(PdfName.SUBTYPE7);
        defaultAnnotationTypes.add(PdfName.SUBTYPE8);
        defaultAnnotationTypes.add(PdfName.SUBTYPE9);
        defaultAnnotationTypes.add(PdfName.SUBTYPE10);
        defaultAnnotationTypes.add(PdfName.SUBTYPE11);
        defaultAnnotationTypes.add(PdfName.SUBTYPE12);

        // Copying the base set first keeps knownAnnotationTypes a superset of
        // defaultAnnotationTypes, for a total of twenty-eight subtypes.
        knownAnnotationTypes.addAll(defaultAnnotationTypes);
        knownAnnotationTypes.add(PdfName.SUBTYPE13);
        knownAnnotationTypes.add(PdfName.SUBTYPE14);
        knownAnnotationTypes.add(PdfName.SUBTYPE15);
        knownAnnotationTypes.add(PdfName.SUBTYPE16);
        knownAnnotationTypes.add(PdfName.SUBTYPE17);
        knownAnnotationTypes.add(PdfName.SUBTYPE18);
        knownAnnotationTypes.add(PdfName.SUBTYPE19);
        knownAnnotationTypes.add(PdfName.SUBTYPE20);
        knownAnnotationTypes.add(PdfName.SUBTYPE21);
        knownAnnotationTypes.add(PdfName.SUBTYPE22);
        knownAnnotationTypes.add(PdfName.SUBTYPE23);
        knownAnnotationTypes.add(PdfName.SUBTYPE24);
        knownAnnotationTypes.add(PdfName.SUBTYPE25);
        knownAnnotationTypes.add(PdfName.SUBTYPE26);
        knownAnnotationTypes.add(PdfName.SUBTYPE27);
        knownAnnotationTypes.add(PdfName.SUBTYPE28);
    }

    /**
     * Parses the bytes into a new PdfDocument; a parse failure throws before any renderer exists.
     * ownsDocument is set only after delegation, because the other constructor leaves it false.
     */
    public PdfPageRenderer(byte [] pdfBytes) throws ParseException, SignerException{
        this(new PdfDocument(pdfBytes));
        ownsDocument = true;
    }

    /**
     * No null check is made on document; all cache state starts empty.
     */
    public PdfPageRenderer(PdfDocument document) {
        this.document = document;
        this.imageCache = new HashMap<String, BufferedImage>();
        this.imageStore = new PropertyAccessor<BufferedImage>(
            (String key) -> imageCache.get(key),
            (String key, BufferedImage value) -> {
                // Once the limit has been crossed, new images are simply not cached; callers still
                // get their image, only the reuse is lost.
                if (cacheFull) {
                    return;
                }
                try {
                    // The size is added before the limit test, so the image that crosses the limit
                    // is still stored. For example, 59,000,000 plus an image of 2,000,000 gives
                    // 61,000,000, which exceeds 60,000,000: the image is kept and cacheFull turns
                    // true.
                    cacheSize += value.getRaster().getDataBuffer().getSize();
                    cacheFull = cacheSize > maxCacheSize;
                    imageCache.put(key, value);
                    Logger.debug("Image stored in cache under '" + key + "', current cache size is " + cacheSize + "bytes.");
                } catch (Exception ignore) {
                    // Any failure while measuring or storing switches caching off for good, until
                    // the next reset.
                    cacheFull = true;
                }
            }
        );
    }

    /**
     * Used when drawing onto caller-supplied graphics; the page is null when the document is null,
     * and renderPageContent handles that case.
     */
    private final RenderContext createRenderState(Graphics2D graphics, int pageIndex, float scale) {
        // Every context gets the same store, so images cached while rendering one page are visible
        // when rendering later pages.
        return attachImageStore(new RenderContext(graphics, pageIndex, scale, getPage(pageIndex)));
    }

    private final RenderContext attachImageStore(RenderContext renderContext) {
        renderContext.imageCache = imageStore;
        return renderContext;
    }

    /**
     * Screen rendering with the thumbnail flag off; annotations are filtered as for on-screen
     * display.
     */
    public BufferedImage renderPage(int pageIndex, float scale) throws ParseException {
        return renderPageWithFlag(pageIndex, scale, false);
    }

    /**
     * RenderContext.createRenderContext returns the context together with its target image. The
     * first clearPage call, with no transform, paints the whole image white in device space before
     * the page transform exists. The context is released before the image is flushed and returned,
     * so the caller owns only the image.
     */
    public BufferedImage renderPageWithFlag(int pageIndex, float scale, boolean forThumbnail) throws ParseException {
        Pair<RenderContext, BufferedImage> pair = RenderContext.createRenderContext(pageIndex, scale, forThumbnail, getPage(pageIndex));
        attachImageStore(pair.getFirst());
        clearPage(pair.getFirst(), null);
        this.renderPageContent(pair.getFirst(), false, true, true);
        pair.getFirst().release();

        pair.getSecond().flush();
        return pair.getSecond();
    }
    
    /**
     * The scale is derived from the page width, not the crop width. For example, width 1200 on a
     * page 600 units wide gives scale 2.0.
     */
    public BufferedImage renderPageByWidth(int pageIndex, int width) throws ParseException {
    	float pageWidth = getPage(pageIndex).getWidth();
        return renderPage(pageIndex, width / pageWidth);
    }

    /**
     * Renders into a throwaway 1x1 graphics only to collect text. createSurface sets
     * surfaceCreated, which makes renderAnnotations and drawImage skip their drawing, and
     * detachSurface hands back what the operators recorded.
     */
    public PageTextIndex renderPageModel(int pageIndex) throws ParseException {
        RenderContext renderContext = createRenderState(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), pageIndex, 1f);
        renderContext.createSurface();
        this.renderPageContent(renderContext, false, true, true);
        return renderContext.detachSurface();
    }

    /**
     * Draws onto the caller's graphics with the caller's flags. The page transform is installed
     * only when paintBackground is true (see renderPageContent).
     */
    final void renderPageTo(Graphics2D graphics, int pageIndex, float scale, boolean renderForPrint, boolean paintBackground, boolean isTransparent) throws ParseException {
        this.renderPageContent(this.createRenderState(graphics, pageIndex, scale), renderForPrint, paintBackground, isTransparent);
    }

    /**
     * Central rendering sequence shared by every public render path. It builds the page-to-device
     * transform, paints the background, loads resources, runs the content stream and then draws
     * annotations. The graphics, state and resource map all live on renderContext, so the
     * operators see whatever this method set up.
     */
    final void renderPageContent(RenderContext renderContext, boolean renderForPrint, boolean paintBackground, boolean isTransparent) throws ParseException {
        long start = System.currentTimeMillis();

        AffineTransform at = new AffineTransform();
        at.scale(renderContext.scale, renderContext.scale);

        // Without a page, the result is just a white area under the scale transform.
        if (renderContext.page == null) {
            clearPage(renderContext, at);
            return;
        }
 
        // Rotation happens about the page centre, and the crop size then moves the crop box back
        // into place. Example with rotation 0, a 600x800 page and a crop of the same size at the
        // origin: the transform translates by (300,400), rotates by 0, translates by (-300,-400)
        // and then by (0,800), and flips y. The PDF point (0,0) therefore lands at (0, 800*scale),
        // the bottom-left of the image.
        at.translate(renderContext.page.getWidth()/2f, renderContext.page.getHeight()/2f);
        at.rotate(Math.toRadians(renderContext.page.getRotation()));
        at.translate(-renderContext.page.getCropWidth()/2f, -renderContext.page.getCropHeight()/2f);
        at.translate(0, renderContext.page.getCropHeight());
        at.scale(1, -1);
        // Shifts the crop origin to zero so that a crop box not starting at (0,0) still begins at
        // the image corner.
        at.translate(-renderContext.page.getCropX(), -renderContext.page.getCropY());

        // clearPage is also the step that installs the page transform on the graphics. When
        // paintBackground is false, content and annotations are drawn under whatever transform the
        // graphics already has.
        if (paintBackground) {
            clearPage(renderContext, at);
        }

        // A new resource map per page, so names from a previous page or form do not leak into this
        // one. processResources fills it through renderContext.textState.
        renderContext.textState = new PdfResourceMap();
        processResources(renderContext.page.getResources(), renderContext);

        renderContext.graphics.setRenderingHints(GraphicState.getDefaultRenderingHints());
        // The PDF current transformation matrix starts as identity because the page transform is
        // already on the graphics.
        renderContext.state.setMatrix(Matrix.identity(3));
        renderContext.setClipPending(isTransparent);

        // A page without content still gets its annotations drawn.
        byte[] content = renderContext.page.getContentBytes();

        if (content != null) {
            renderContentStream(content, renderContext);
        }

        // Drawn after the content so that annotations paint on top of it.
        renderAnnotations(renderContext, renderForPrint);

        // Leaves the fill and stroke colours at black once the page has finished rendering.
        renderContext.state.setFillColor(Color.black);
        renderContext.state.setStrokeColor(Color.black);

        long elapsedTime = System.currentTimeMillis() - start;
        // The page number is logged 1-based.
        Logger.debug("PDF page " + (renderContext.pageIndex + 1) + " rendered in " + elapsedTime + "ms.");
    }

    /**
     * The transform is concatenated onto the graphics and not undone, so every later drawing on
     * these graphics uses it. The white fill uses the pixel dimensions in whatever user space is
     * then current.
     */
    private static void clearPage(RenderContext renderContext, AffineTransform pageTransform) {
        if (pageTransform != null) {
            renderContext.graphics.transform(pageTransform);
        }

        renderContext.graphics.setColor(Color.white);
        renderContext.graphics.fillRect(0, 0, renderContext.getPixelWidth(), renderContext.getPixelHeight());
    }

    /**
     * Dispatches each category of the resource dictionary to its loader, all of which write into
     * renderContext.textState. Callers must install the target resource map first, as
     * renderPageContent and renderFormXObject do. Entries that resolve to something other than a
     * dictionary are skipped, except that an array under ProcSet is logged.
     */
    private final void processResources(PdfDictionary resources, @NotNull RenderContext renderContext) throws ParseException {
        if (resources == null) {
            return;
        }

        for (PdfName name : resources.getKeys()) {
            PdfObject obj = resources.getObject(name);
            String categoryName = name.getName();
            // Indirect references are resolved so that category dictionaries stored as separate
            // objects are handled like inline ones.
            PdfObject resolved = renderContext.resolveObject(obj);

            if (resolved instanceof PdfDictionary) {
                PdfDictionary resourceDictionary = (PdfDictionary) resolved;

                switch (categoryName) {
                case "ExtGState":
                    loadExtGStates(resourceDictionary, renderContext.textState);
                    break;
                case "ColorSpace":
                    loadColorSpaces(resourceDictionary, renderContext.textState);
                    break;
                case "Pattern":
                    loadPatterns(resourceDictionary, renderContext.textState);
                    break;
                case "Shading":
                    loadShadings(resourceDictionary, renderContext.textState);
                    break;
                case "XObject":
                    loadXObjects(resourceDictionary, renderContext.textState);
                    break;
                case "Font":
                    loadFonts(resourceDictionary, renderContext.textState);
                    break;
                case "Properties":
                    // not yet supported
                    Logger.info("Encountered not yet implemented resource of type 'Properties' in resource dictionary.");
                    break;
                default:
                    Logger.info("Encountered unknown resource type '" + name + "' in resource dictionary.");
                }
            } else if (resolved instanceof PdfArray && "ProcSet".equals(categoryName)) {
                Logger.info("Encountered not yet implemented resource of type 'ProcSet' in resource dictionary.");
            }
        }
    }

    /**
     * Entries that are not dictionaries are skipped. Each state gets the shared font cache and the
     * document, so fonts it names resolve through the same cache.
     */
    private final void loadExtGStates(PdfDictionary extGStates, PdfResourceMap resourceStore) throws ParseException {
        for (PdfName stateName : extGStates.getEntries().keySet()) {
            PdfDictionary stateDefinition = extGStates.getTyped(stateName, PdfDictionary.class);
            if (stateDefinition != null)
                resourceStore.addExtGState(stateName, new ExtGState(stateDefinition, fontCache, document));
        }
    }

    /**
     * Maps each font resource name to a PdfFont, reusing the instance cached under the
     * dictionary's object number. Two resource names that point at the same font object therefore
     * share one PdfFont, even across pages.
     */
    private final void loadFonts(@NotNull PdfDictionary fonts, @NotNull PdfResourceMap resourceStore) throws ParseException {
        for(PdfName fontID : fonts.getEntries().keySet()) {
            PdfDictionary fontDictionary = fonts.getTyped(fontID, PdfDictionary.class);
            if (fontDictionary != null) {
                Integer objNo = fontDictionary.getObjectNumber();
                if (fontCache.containsKey(objNo)) {
                    resourceStore.addFont(fontID, fontCache.get(objNo));
                } else {
                    PdfFont font = new PdfFont(document, fontDictionary);
                    fontCache.put(objNo, font);
                    resourceStore.addFont(fontID, font);
                }
            }
        }
    }

    /**
     * Every name is registered, including one whose value is not a dictionary; getTyped's result
     * is passed on unchanged.
     */
    private static void loadPatterns(@NotNull PdfDictionary patternDict, @NotNull PdfResourceMap resourceStore) throws ParseException {
        for (PdfName name : patternDict.getEntries().keySet()) {
            resourceStore.addPattern(name, patternDict.getTyped(name, PdfDictionary.class));
        }
    }

    /**
     * Non-dictionary shadings are skipped. The resource name is passed to ShadingPaint along with
     * its dictionary.
     */
    private static void loadShadings(@NotNull PdfDictionary shadingDict, @NotNull PdfResourceMap resourceStore) throws ParseException {
        for (PdfName shadingName : shadingDict.getEntries().keySet()) {
            PdfDictionary shading = shadingDict.getTyped(shadingName, PdfDictionary.class);
            if (shading != null)
                resourceStore.addShading(shadingName, new ShadingPaint(shadingName.getName(), shading));
        }
    }

    /**
     * parseColorSpace throws for a definition that is neither an array nor a name. That exception
     * propagates out of processResources and stops the page render.
     */
    private final void loadColorSpaces(@NotNull PdfDictionary colorSpaces, @NotNull PdfResourceMap resourceStore) throws ParseException {
        for(PdfName csName : colorSpaces.getEntries().keySet()) {
            resourceStore.addColorSpace(csName, parseColorSpace(colorSpaces.getResolved(csName), document));
        }
    }

    /**
     * An array form such as a family name followed by its parameters is built from the resolved
     * elements; a bare name is looked up by its name.
     */
    private static ColorSpace2 parseColorSpace(PdfObject object, PdfDocument document) throws ParseException {
        if (object instanceof PdfArray) {
            return GraphicState.createColorSpace(resolveArray((PdfArray) object, document));
        } else if (object instanceof PdfName) {
            return ColorSpace2.byName(((PdfName) object).getName());
        } else {
            throw new ParseException("Found unknown colorspace definition " + object.getClass(), 0);
        }
    }

    /**
     * Resolves each element through the document and adds it in the original order, so
     * GraphicState.createColorSpace receives direct objects only. The list is raw-typed.
     */
    private static List<PdfObject2> resolveArray(PdfArray array, PdfDocument document) throws ParseException {
        List result = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            PdfObject obj = document.resolveObject((PdfObject2) array.get(i));
            if (obj instanceof PdfDictionary) {
                result.add(obj);
            } else if (obj instanceof PdfArray) {
                result.add((PdfArray) obj);
            } else {
                result.add(obj);
            }
        }

        return result;
    }

    /**
     * The first definition of a name wins: a name already in the map is kept. In renderFormXObject
     * this means the resources passed in take priority over the form's own Resources for XObjects.
     */
    private static void loadXObjects(@NotNull PdfDictionary xObjects, @NotNull PdfResourceMap resourceStore) throws ParseException {
        for (PdfName name : xObjects.getKeys()) {
            PdfObject obj = xObjects.getResolved(name);
            if (obj instanceof PdfDictionary) {
                PdfDictionary xObject = (PdfDictionary)obj;
                if (resourceStore.getXObject(name) != null) continue;

                resourceStore.addXObject(name, xObject);
            }
        }
    }

    /**
     * Skipped entirely when a text surface was created, so renderPageModel gathers no annotation
     * output. Each annotation has its own try, so one malformed annotation is logged and the rest
     * still render.
     */
    private final void renderAnnotations(RenderContext renderContext, boolean forPrinting) {
        if (!renderContext.surfaceCreated) {
            for (PdfDictionary annotation : renderContext.page.getAnnotations()) {
                try {
                    renderAnnotation(annotation, renderContext, forPrinting);
                } catch (PdfFormatException | ParseException e) {
                    Logger.error(e, "Error during rendering of annotation!");
                }
            }
        }
    }

    /**
     * Needs a Rect and a Subtype and silently logs and returns without either. A missing F entry
     * counts as no flags set.
     */
    private final void renderAnnotation(PdfDictionary annotation, RenderContext renderContext, boolean forPrinting) throws ParseException, PdfFormatException {
        PdfArray bboxArray = annotation.getTyped(PdfName.RECT, PdfArray.class);
        if (bboxArray == null) {
            Logger.warn("Can not render annotation. Required rectangle is missing!");
            return;
        }
        FloatRectangle box = FloatRectangle.fromArray(bboxArray);

        PdfName subtype = annotation.getTyped(PdfName.SUBTYPE, PdfName.class);
        if (subtype == null) {
            Logger.warn("Can not render annotation. Required subtype is missing!");
            return;
        }

        PdfInteger flagEntry = annotation.getTyped(PdfName.ANNOTATION_FLAGS, PdfInteger.class);
        // The integer F value is split into its individual AnnotationFlags bits.
        Set<AnnotationFlags> flags = flagEntry == null ? EnumSet.noneOf(AnnotationFlags.class) : BitFlags.fromFlags(AnnotationFlags.class, flagEntry);

        if (!shouldRenderAnnotation(flags, subtype, forPrinting)) {
            return;
        }

        // The factory picks a renderer by subtype. Passing this renderer lets appearance streams
        // come back through renderFormXObject.
        AnnotationRendererFactory.createAnnotationRenderer(subtype).render(renderContext, annotation, box, flags, this);
    }

    /**
     * Checks run in a fixed order, and the first one that matches skips the annotation.
     * TOGGLE_NO_VIEW only suppresses subtypes outside knownAnnotationTypes. Example: when printing
     * with flags {PRINT, NO_VIEW}, the first three checks pass and NoView is tested only for the
     * screen, so the annotation is rendered.
     */
    private static boolean shouldRenderAnnotation(@NotNull Set<AnnotationFlags> flags, PdfName subtype, boolean forPrinting) {
        if (flags.contains(AnnotationFlags.TOGGLE_NO_VIEW) && !knownAnnotationTypes.contains(subtype)) {
            Logger.debug("Skip rendering of annotation of unknown type '" + subtype + "', because 'invisible' flag is set.");
            return false;
        } else if (flags.contains(AnnotationFlags.HIDDEN)) {
            Logger.debug("Skip rendering of annotation, because 'Hidden' flag is set.");
            return false;
        } else if (forPrinting && !flags.contains(AnnotationFlags.PRINT)) {
            Logger.debug("Skip rendering of annotation, because page shall be printed, but 'Print' flag is not set.");
            return false;
        } else if (!forPrinting && flags.contains(AnnotationFlags.NO_VIEW)) {
            Logger.debug("Skip rendering of annotation to the screen, because 'NoView' flag is set.");
            return false;
        }

        return true;
    }

    /**
     * Turns an image dictionary into a BufferedImage. It applies the stream filters, resolves the
     * colour space, builds a raster suited to the colour type, and combines the result with a Mask
     * or SMask. Masks are decoded by recursive calls with isSoftMask true. When the SMask is
     * decoded, softMaskImage carries the base image (possibly null), and Decode handling differs
     * when it is null. Returns null when no branch produces an image.
     */
    public static BufferedImage decodeImage(PdfDictionary image, boolean isSoftMask, BufferedImage softMaskImage, RenderContext renderContext) throws ParseException {
        int width = image.getTyped(PdfName.WIDTH, PdfInteger.class).intValue();
        int height = image.getTyped(PdfName.HEIGHT, PdfInteger.class).intValue();
        // Rejects bad sizes before any buffer is sized from them.
        checkImageSize(width, height);
        byte[] bytes = image.getBytes();
        boolean DCT = false;
        boolean JPX = false;
        boolean JBIG = false;

        List<PdfName> filters = EncryptionHandler.getFilterNames(image);
        PdfObject decodeParamsObj = image.getResolved(PdfName.DECODE_PARMS);

        // Filters run in the order listed. Each one picks its DecodeParms either by position in an
        // array or from a single shared dictionary.
        for (PdfName filter : filters) {
            PdfDictionary decodeParams = null;
            PdfObject decodeParamObj;

            if (decodeParamsObj != null) {
                if (decodeParamsObj instanceof PdfArray) {
                    // indexOf returns the first match, so if the same filter name appears twice
                    // both uses read the first filter's parameters.
                    int filterIdx = filters.indexOf(filter);
                    decodeParamObj = renderContext.resolveObject(((PdfArray) decodeParamsObj).get(filterIdx));
                    if (decodeParamObj instanceof PdfDictionary) {
                        decodeParams = (PdfDictionary)decodeParamObj;
                    } else if (!(decodeParamObj instanceof  PdfNull)) {
                        Logger.warn("Found decode param in array with unknown type:" + decodeParamObj);
                    }
                } else if (decodeParamsObj instanceof PdfDictionary) {
                    decodeParams = (PdfDictionary)decodeParamsObj;
                } else {
                    Logger.warn("Found decode param with unknown type:" + decodeParamsObj);
                }
            }

            // pass image dimensions for jbig2 and ccitt
            if (decodeParams != null) {
                // Writes Width and Height into the parameter dictionary itself, so that dictionary
                // keeps these entries after decoding.
                decodeParams.put(PdfName.WIDTH, image.getTyped(PdfName.WIDTH, PdfInteger.class));
                decodeParams.put(PdfName.HEIGHT, image.getTyped(PdfName.HEIGHT, PdfInteger.class));
            }

            // DCT, JPX and JBIG2 are not run here; the flag chooses the matching decoder later.
            // Filters listed after one of them still run on the bytes.
            if (PdfName.DCT_DECODE.equals(filter)) {
                DCT = true;
                continue;
            }

            if (PdfName.JPX_DECODE.equals(filter)) {
                JPX = true;
                continue;
            }

            if (PdfName.JBIG2_DECODE.equals(filter)) {
                JBIG = true;
                continue;
            }

            try {
                bytes = PdfStreamFilters.decode(bytes, filter, decodeParams);
            } catch (PdfFormatException | ParseException e) {
                Logger.error(e, "decoding " + filter + " failed");
            }
        }

        String colorSpaceName = null;
        String baseColorSpaceName = null;
        PdfObject colorSpaceObject = image.getResolved(PdfName.COLOR_SPACE);
        byte[] lookup = null;

        // For an array, colorSpaceName is the family name in its first element. ICCBased swaps
        // colorSpaceObject for the profile stream, which isDefaultDecode later reads as a
        // dictionary.
        if (colorSpaceObject instanceof PdfName) {
            colorSpaceName = ((PdfName)colorSpaceObject).getName();
        } else if (colorSpaceObject instanceof PdfArray) {
            PdfArray colorSpaceArray = (PdfArray)colorSpaceObject;
            colorSpaceName = ((PdfName)colorSpaceArray.get(0)).getName();
            switch (colorSpaceName) {
                case "ICCBased":
                    colorSpaceObject = renderContext.resolveObject(colorSpaceArray.get(1));
                    break;
                // For Indexed, the base space name comes from the second element (directly or from
                // the head of a nested array), and the lookup table from the fourth element, as
                // either a string or a stream.
                case "Indexed":
                    // Get base color space
                    PdfObject baseCSObj = renderContext.resolveObject(colorSpaceArray.get(1));
                    if (baseCSObj instanceof PdfName) {
                        baseColorSpaceName = ((PdfName)baseCSObj).getName();
                    } else {
                        PdfArray colorSpaceArray1 = (PdfArray)baseCSObj;
                        baseColorSpaceName = ((PdfName) colorSpaceArray1.get(0)).getName();
                    }
                    PdfObject indexedLookup = renderContext.resolveObject(colorSpaceArray.get(3));
                    if (indexedLookup instanceof PdfStringObject2) {
                        try {
                            lookup = ((PdfStringObject2) indexedLookup).getBytes2();
                        } catch (PdfFormatException e) {
                            Logger.error(e, "Cannot get value from lookup map: " + e.getMessage());
                        }
                    } else if (indexedLookup instanceof PdfDictionary) {
                        lookup = ((PdfDictionary)indexedLookup).getDecodedBytes();
                    }
                    break;
            }
        }

        // The numeric type code chooses the raster layout below. The component count comes from
        // the matching Java colour space, and BitsPerComponent defaults to 8.
        int targetColorSpace = ColorSpace2.typeOf(colorSpaceName);
        ColorSpace targetSpace = ColorSpace2.toJavaColorSpace(targetColorSpace);
        int bpc = 8;
        int colorComponents = targetSpace.getNumComponents();

        PdfObject imageBPC = image.getObject(PdfName.BITS_PER_COMPONENT);
        if (null != imageBPC) {
            bpc = ((PdfNumber)imageBPC).intValue();
        }
        // Only the last filter is checked. When it is CCITTFaxDecode or JBIG2Decode the data is
        // treated as one bit and one component whatever the dictionary says.
        String lastFilterName = filters.isEmpty() ? "" : (filters.get(filters.size() - 1)).getName();
        if (lastFilterName.equals("CCITTFaxDecode") || lastFilterName.equals("JBIG2Decode")) {
            bpc = 1;
            colorComponents = 1;
        }

        PdfBoolean imageMask = image.getTyped(PdfName.IMAGE_MASK, PdfBoolean.class);
        boolean isImageMask = imageMask != null && imageMask.booleanValue();
        // Three RGB bytes used as the paint colour for stencil and JBIG2 mask output; they stay
        // zero unless a stencil mask sets them.
        byte[] maskColor = new byte[3];
        PdfDictionary smImage = image.getTyped(PdfName.SMASK, PdfDictionary.class);
        PdfObject imageMaskObj = null;
        int[] maskRange = null;
        BufferedImage mask = null;

        // Mask is read only when there is no SMask, so an image with both uses just the SMask. A
        // stencil mask without Mask takes the current stroke colour. A Mask array becomes a
        // colour-key range, and a Mask dictionary is decoded recursively.
        if (smImage == null) {
            imageMaskObj = image.getResolved(PdfName.MASK);
            if (imageMaskObj == null && isImageMask) {
                bpc = 1;
                Color strokeColor = renderContext.state.getStrokeColor();
                maskColor[0] = (byte) strokeColor.getRed();
                maskColor[1] = (byte) strokeColor.getGreen();
                maskColor[2] = (byte) strokeColor.getBlue();
            } else if (imageMaskObj != null) {
                if (imageMaskObj instanceof PdfArray) {
                    maskRange = ((PdfArray) imageMaskObj).toIntArray();
                } else if (imageMaskObj instanceof PdfDictionary) {
                    mask = decodeImage((PdfDictionary) imageMaskObj, true, null, renderContext);
                }
            }
        }

        BufferedImage imageData = null;
        // The deferred filter flags pick the decoder; DCT is checked first when several flags are
        // set.
        if (DCT) {
            Logger.debug("Create jpg encoded image with colorspace " + targetSpace);
            imageData = decodeJpeg(bytes, targetColorSpace);
        } else if (JPX) {
            // A grey placeholder stands in for JPX data only when no mask is involved; otherwise
            // imageData stays null.
            if (!isImageMask && smImage == null && imageMaskObj == null) {
                imageData = createPlaceholderImage(width, height);
            }
        } else if (JBIG) {
            byte[] global = null;

            // The JBIG2 globals come from the first parameter entry when DecodeParms is an array.
            if (decodeParamsObj != null) {
                if (decodeParamsObj instanceof PdfArray) {
                    PdfArray params = (PdfArray) decodeParamsObj;
                    if (params.size() > 0) {
                        decodeParamsObj = params.get(0);
                    }
                }

                if (decodeParamsObj instanceof PdfDictionary) {
                    PdfDictionary pr = ((PdfDictionary) decodeParamsObj).getTyped(PdfName.JBIG2_GLOBALS, PdfDictionary.class);
                    if (pr != null) {
                        global = pr.getBytes();
                    }
                } else {
                    Logger.warn("Unknown PDF object for jbig2 decoding parameter: " + PdfObject2.typeName(decodeParamsObj));
                }
            }

            // Returns null on any decoder failure, which the mask-combining step below tolerates.
            imageData = decodeJbig2(bytes, global, isImageMask, isSoftMask, maskColor);

            // apply decode to gray image from jbig2 decoder
            PdfArray decodeArray = (PdfArray)image.getObject(PdfName.DECODE);
            // A Decode of [1 0] inverts the decoded image. This step is skipped when decoding a
            // soft mask that has no base image.
            if (decodeArray != null && !((isSoftMask && softMaskImage == null))) {
                int[] decode = decodeArray.toIntArray();
                if (decode[0] == 1 && decode[1] == 0) {
                    imageData = ImageResizer.invert(imageData);
                }
            }
        } else {
            PdfArray decodeArray = (PdfArray)image.getObject(PdfName.DECODE);
            if (decodeArray != null) {
                float[] decode = decodeArray.toFloatArray();
                // For a soft mask with no base image, Decode is applied only to inverted one-bit
                // data, and then with a bit depth of 1.
                if (isSoftMask && softMaskImage == null) {
                    if (bpc == 1 && decode[0] > decode[1]) {
                        applyDecode(bytes, decode, 1, targetColorSpace, colorSpaceObject);
                    }
                } else {
                    applyDecode(bytes, decode, bpc, targetColorSpace, colorSpaceObject);
                }
            }

            // Stencil masks return here, so Mask and SMask handling below never runs for them.
            if (isImageMask) {
                return ImageResizer.createMaskImage(width, height, maskColor, bytes);
            }

            // Indexed-style data is expanded through the lookup table into four bytes per pixel,
            // hence the stride of width << 2.
            if (targetColorSpace == 7) {
                // expand a gray lookup table to RGB
                if (ColorSpace2.typeOf(baseColorSpaceName) == 3) {
                    byte[] rgbLookup = new byte[lookup.length * 3];
                    int ct = 0;
                    for (byte b : lookup) {
                        rgbLookup[ct ++] = b;
                        rgbLookup[ct ++] = b;
                        rgbLookup[ct ++] = b;
                    }
                    lookup = rgbLookup;
                }

                try {
                    byte[] rgb = ImageCodec.indexedToRgb(width, height, bpc, lookup, bytes, maskRange);
                    WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), width, height, width << 2, 4, ImageConstants.RGBA_BANDS, null);
                    imageData = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    imageData.setData(raster);
                } catch (Exception e) {
                    Logger.error(e);
                }

            } else if (bpc == 1 && colorComponents == 1) {
                WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(bytes, bytes.length), width, height, 1, null);
                imageData = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                imageData.setData(raster);

            } else {
                // Each case wraps the decoded bytes in an interleaved raster whose stride and band
                // count match the bytes per pixel. Types not listed leave imageData null.
                switch (targetColorSpace) {
                    case 1:
                        WritableRaster raster;
                        // With a colour-key range, applyDecodeArray yields four bytes per pixel
                        // for an ARGB image; otherwise three bytes per pixel are used as RGB
                        // directly.
                        if (maskRange != null) {
                            byte[] rgba = ImageCodec.applyDecodeArray(bytes, maskRange);
                            raster = Raster.createInterleavedRaster(new DataBufferByte(rgba, rgba.length), width, height, width << 2, 4, ImageConstants.RGBA_BANDS, null);
                            imageData = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        } else {
                            raster = Raster.createInterleavedRaster(new DataBufferByte(bytes, bytes.length), width, height,  width * 3, 3, ImageConstants.RGB_BANDS, null);
                            imageData = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                        }
                        imageData.setData(raster);
                        break;
                    case 2:
                        imageData = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                        // The shift applies to the product: (width*height)<<2. For 10x10 the data
                        // must be exactly 400 bytes, four per pixel, before it is expanded to
                        // three bytes per pixel. Any other length leaves the image all black.
                        if (width * height << 2 == bytes.length) {
                            byte[] rgb = ImageCodec.expandGray(bytes, true);
                            imageData.setData(Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), width, height, width * 3, colorComponents, ImageConstants.RGB_BANDS, null));
                        }
                        break;
                    case 3:
                        DataBufferByte buffer;
                        // Data shorter than one byte per pixel is replaced by a zeroed buffer of
                        // width*height bytes, so the result is black rather than an exception.
                        if (bytes.length < width * height) {
                            buffer = new DataBufferByte(width * height);
                        } else {
                            buffer = new DataBufferByte(bytes, bytes.length);
                        }
                        imageData = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                        imageData.setData(Raster.createInterleavedRaster(buffer, width, height, width, 1, ImageConstants.GRAY_BANDS, null));
                        break;
                    case 5:
                        // Each byte is inverted and copied into three RGB bytes. For example, 0x20
                        // becomes 0xDF three times.
                        byte[] gray = new byte[bytes.length * 3];
                        for (int i = 0; i < bytes.length; i++) {
                            int tr = i * 3;
                            byte value = (byte)~bytes[i];
                            gray[tr] = value;
                            gray[tr + 1] = value;
                            gray[tr + 2] = value;
                        }
                        imageData = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                        imageData.setData(Raster.createInterleavedRaster(new DataBufferByte(gray, gray.length), width, height, width * 3, colorComponents, ImageConstants.RGB_BANDS, null));
                        break;
                    case 6:
                        switch (colorComponents) {
                            case 1:
                                buffer = new DataBufferByte(bytes, bytes.length);
                                imageData = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                                imageData.setData(Raster.createInterleavedRaster(buffer, width, height, width, 1, ImageConstants.GRAY_BANDS, null));
                                break;
                            case 3:
                                int[] bands = ImageConstants.RGB_BANDS;
                                // Exactly one byte per pixel for a three-component space means
                                // packed indices, so the data is expanded through the lookup table
                                // first.
                                if (width * height == bytes.length) {
                                    bytes = ImageCodec.unpackIndexed(width, height, bpc, lookup, bytes);
                                }
                                raster = Raster.createInterleavedRaster(new DataBufferByte(bytes, bytes.length), width, height, width * colorComponents, colorComponents, bands, null);
                                imageData = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                                imageData.setData(raster);
                                break;
                            case 4:
                                // Four-component data is converted to RGB through the ICC colour
                                // space of the target type.
                                Raster converted = ImageCodec.convertRaster(width, height, Raster.createInterleavedRaster(new DataBufferByte(bytes, bytes.length), width, height, width << 2, 4, ImageConstants.RGBA_BANDS, null), (ICC_ColorSpace) targetSpace, GraphicState.getDefaultRenderingHints());
                                imageData = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                                imageData.setData(converted);
                                break;
                        }
                        break;
                }
            }
        }

        // Image and mask are brought to the same size by enlarging the one with fewer pixels. For
        // example, a 200x200 mask and a 100x100 image give an image scaled up to 200x200.
        if (mask != null && imageData != null) {
            if (mask.getWidth() != imageData.getWidth() || mask.getHeight() != imageData.getHeight()) {
                if (mask.getHeight() * mask.getWidth() > imageData.getHeight() * imageData.getWidth()) {
                    imageData = ImageResizer.resize(imageData, mask.getWidth(), mask.getHeight());
                } else {
                    mask = ImageResizer.resize(mask, imageData.getWidth(), imageData.getHeight());
                }
            }
            return ImageResizer.applyMask(imageData, mask);
        } else if (smImage != null) {
            try {
                // The current image goes in as the base so the recursive call can tell a masked
                // image from a stand-alone soft mask.
                BufferedImage sMask = decodeImage(smImage, true, imageData, renderContext);

                // special case where return is either imageData or sm
                if (sMask != null && imageData != null) {
                    if (sMask.getWidth() != imageData.getWidth() || sMask.getHeight() != imageData.getHeight()) {
                        if (sMask.getHeight() * sMask.getWidth() > imageData.getHeight() * imageData.getWidth()) {
                            imageData = ImageResizer.resize(imageData, sMask.getWidth(), sMask.getHeight());
                        } else {
                            sMask = ImageResizer.resize(sMask, imageData.getWidth(), imageData.getHeight());
                        }
                    }
                    return ImageResizer.applySoftMask(imageData, sMask);
                } else if (imageData != null) {
                    // When only one of the two exists, that one is returned unmodified.
                    return imageData;
                } else {
                    return sMask;
                }
            } catch (Exception e) {
                // A failing SMask is logged and the image is returned without transparency.
                Logger.error(e);
                Logger.warn("Cannot apply sMask image: " + e.getMessage());
            }
        }

        return imageData;
    }

    private static void checkImageSize(int width, int height) throws ParseException {
        // The product is computed as a long, for four bytes per pixel, so it cannot overflow. For
        // example, 30000x20000x4 = 2,400,000,000, which is more than Integer.MAX_VALUE and is
        // rejected.
        if (width <= 0 || height <= 0 || (long) width * height * 4 > Integer.MAX_VALUE) {
            throw new ParseException("Invalid image dimensions " + width + "x" + height, 0);
        }
    }

    /**
     * Tells whether a Decode array leaves samples unchanged for the given colour type, so
     * applyDecode can skip work. Most types require every pair to be [0 1]. Other cases compare
     * against the colour space's Domain or a range that depends on bit depth, and unlisted types
     * count as default.
     */
    public static boolean isDefaultDecode(float[] decode, int colorSpaceType, PdfObject colorSpaceObj) throws ParseException {
        switch (colorSpaceType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
                for (int i = 0; i < decode.length; i += 2) {
                    if (decode[i] != 0 || decode[i + 1] != 1) {
                        return false;
                    }
                }
                return true;
            case 6:
                // colorSpaceObj must be the dictionary resolved earlier, such as the ICC profile
                // stream; a Domain entry must match Decode element by element.
                PdfArray domain = ((PdfDictionary)colorSpaceObj).getTyped(PdfName.DOMAIN, PdfArray.class);
                if (domain != null) {
                    return Arrays.equals(domain.toFloatArray(), decode);
                } else {
                    for (int i = 0; i < decode.length; i += 2) {
                        if (decode[i] != 0 || decode[i + 1] != 1) {
                            return false;
                        }
                    }
                }
                return true;
            case 7:
                // Default means [0 2^n-1]. For [0 255], max + 1 = 256 is a power of two, so the
                // answer is true; for [0 100], 101 is not, so it is false.
                int max = (int)decode[1];
                return decode[0] == 0 && max > 0 && max + 1 == Integer.highestOneBit(max + 1);
            case 10:
                // The first pair must be [0 100]. With a Domain, only its even-indexed entries are
                // compared, against Decode shifted by two; without one, each remaining pair must
                // be [-100 100].
                if (decode[0] == 0 && decode[1] == 100) {
                    domain = ((PdfDictionary)colorSpaceObj).getTyped(PdfName.DOMAIN, PdfArray.class);
                    if (domain != null) {
                        float[] domArr = domain.toFloatArray();
                        for (int i = 0; i < domArr.length; i += 2) {
                            if (domArr[i] != decode[i + 2]) return false;
                        }
                    } else {
                        for (int i = 2; i < decode.length; i += 2) {
                            if (decode[i] != -100 || decode[i + 1] != 100) {
                                return false;
                            }
                        }
                    }
                    return true;
                } else {
                    return false;
                }

        }
        return true;
    }

    /**
     * Rewrites the sample bytes in place according to a non-default Decode array. 8-bit data of
     * types 1, 2 or 9 with a decode value above 1 is clamped per component. Everything else goes
     * through the bit-by-bit mapping below.
     */
    private static void applyDecode(byte[] values, float[] decode, int bpc, int colorType, PdfObject colorSpace) throws ParseException {
        if (isDefaultDecode(decode, colorType, colorSpace)) {
            return;
        }
        int dMax = 0;
        // dMax takes the largest decode value, truncated to int, to tell integer ranges from the
        // 0..1 form.
        for (float v : decode) {
            if (dMax < v) {
                dMax = (int)v;
            }
        }
        if (bpc == 8 && dMax > 1 && (colorType == 1 || colorType == 2|| colorType == 9)) {
            int dPtr = 0;
            // dPtr walks the pairs once per byte, so consecutive bytes take consecutive
            // components. With [0 200 0 255 0 255], a first-component byte of 230 becomes 200.
            for (int i = 0; i < values.length; i++) {
                int u = values[i] & 0xFF;
                if (u < decode[dPtr]) {
                    u = (int)decode[dPtr];
                } else if (u > decode[dPtr + 1]) {
                    u = (int)decode[dPtr + 1];
                }
                values[i] = (byte)u;
                dPtr += 2;
                if (decode.length == dPtr ) {
                    dPtr = 0;
                }
            }
        } else {
            // Each of the eight bits in a byte is mapped on its own, and the low bit of the result
            // is kept. With bpc 1 and Decode [1 0], maxV is 2 and bv is 1: a 0 bit gives k=1 and a
            // 1 bit gives k=0. So 0b10110000 becomes 0b01001111.
            int maxV = bpc << 1;
            int bv = maxV - 1;
            for (int i = 0; i < values.length; i++) {
                byte val = values[i];
                int dPtr = 0;
                int dMin = 0;
                int dMaxNew = 1;
                int r = 0;
                int k = 0;

                for (int j = 7; j >= 0; j--) {
                    k = (int)(decode[dMin] + (((val >> j) & 0x1) * ((decode[dMaxNew] - decode[dMin]) / bv)));
                    if (k > maxV)
                        k = maxV;
                    else if (k < 0)
                        k = 0;

                    r += ((k & 0x1) << j);

                    // The pair pointer advances per bit and wraps at the end of the array; it
                    // starts again from the first pair for every byte.
                    dPtr += 2;
                    if (dPtr == decode.length) {
                        dPtr = 0;
                        dMin = 0;
                        dMaxNew = 1;
                    } else {
                        dMin += 2;
                        dMaxNew += 2;
                    }
                }

                values[i] = (byte)r;
            }
        }
    }

    /**
     * Decodes only the first page of the JBIG2 data, using the globals when given. Mask output is
     * painted with the given colour. Any exception or OutOfMemoryError is logged and yields null,
     * and the decoded document is closed in every case.
     */
    private static BufferedImage decodeJbig2(byte[] bytes, byte[] globals, boolean isImageMask, boolean forSoftMask, byte[] color) {
        Logger.debug("Create jbig2 encoded image (is mask: " + forSoftMask + ")");
        Jbig2Decoder decoder;
        Jbig2Document doc = null;
        BufferedImage output = null;
        try {
            decoder = new Jbig2Decoder();
            if (globals != null) decoder.setGlobals(globals);
            decoder.setData(bytes);
            doc = decoder.decodeDocument();
            Jbig2Page page = doc.getPage(0);
            if (isImageMask || forSoftMask)  {
                output = page.toImage(color);
            } else {
                 output = page.toImage();
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        } finally {
            if (doc != null) {
                try {
                    doc.close();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        return output;
    }

    /**
     * Draws a grey frame and a centred label so that the image area stays visible. Images larger
     * than 600 in both directions get a 10-pixel frame and a font of max(width, height)/100,
     * computed in integer division, so 1500x800 gives 15.
     */
    private static BufferedImage createPlaceholderImage(int width, int height) {
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = output.createGraphics();

        int wordGap = 1;
        float fontSize = 10f;
        if (width > 600 && height > 600) {
            wordGap = 10;
            fontSize = Math.max(width, height) / 100;
        }

        g.setColor(Color.gray);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.white);
        g.fillRect(wordGap, wordGap, width - 2 * wordGap, height - 2 * wordGap);

        g.setColor(Color.gray);
        g.setFont(g.getFont().deriveFont(fontSize));
        String nameJPX = "JPG2000";
        int strWidth = g.getFontMetrics().stringWidth(nameJPX);
        // The text is centred horizontally with its baseline on the vertical middle.
        g.drawString(nameJPX, width / 2 - strWidth / 2, height / 2);

        return output;
    }

    /**
     * Cleans the DCT data before decoding: a single leading LF or CR byte is dropped, and the JFIF
     * header is prepended when the data does not start with it. When ImageIO decoding throws, the
     * raster reader is tried with a mode chosen by the exception type. Any other failure returns
     * null.
     */
    private static BufferedImage decodeJpeg(byte[] data, int colorspace) {
        BufferedImage image;
        try {
            if (data != null) {
                if (data[0] == 10 || data[0] == 13) {
                    Logger.warn("DCT encoded image data starts with whitespace.");
                    byte[] temp = new byte[data.length - 1];
                    System.arraycopy(data, 1, temp, 0, temp.length);
                    data = temp;
                }
                if (!ByteArrays.startsWith(data, ImageConstants.JFIF_HEADER)) {
                    Logger.warn("DCT encoded image data does not start with a valid jpeg/jfif header.");
                    byte[] temp = new byte[data.length + ImageConstants.JFIF_HEADER.length];
                    System.arraycopy(ImageConstants.JFIF_HEADER, 0, temp, 0, ImageConstants.JFIF_HEADER.length);
                    System.arraycopy(data, 0, temp, ImageConstants.JFIF_HEADER.length, data.length);
                    data = temp;
                }
            }

            JpegDecoder decoder = new JpegDecoder();
            try {
                image = decoder.readImage(new ByteArrayInputStream(data));
            } catch (Exception e) {
                if (!"Unsupported Image Type".equals(e.getMessage())) {
                    Logger.error(e);
                }
                Logger.warn("Decoding jpeg image using imageio failed: " + e.getMessage() + ". Will try reading as raster.");
                if (e instanceof IllegalArgumentException) {
                    decoder.readRaster(data, 1002);
                } else {
                    decoder.readRaster(data, 1000);
                }
                image = decoder.getImage();
            }

            // Single-channel 8-bit grey JPEGs are inverted when the PDF colour type is 5, and are
            // returned without further conversion.
            if (image != null) {
                ColorModel cm = image.getColorModel();
                int nrComponents = cm.getNumComponents();
                ColorSpace cs = cm.getColorSpace();
                if (nrComponents == 1 && cm.getPixelSize() == 8 && cs.getType() == ColorSpace.TYPE_GRAY && colorspace == 5) {
                    Logger.trace("Inverting jpg image data with pdf color space '" + ColorSpace2.getName(5) + "'.");
                    return ImageResizer.invert(image);
                }
            }

            // Images whose colour model needs conversion are turned into RGB before being
            // returned.
            return image != null && ImageResizer.needsConversion(image) ? ImageResizer.convertToRgb(image) : image;

        } catch (Exception e) {
            Logger.error(e);
            image = null;
        }

        return image;
    }

    /**
     * Draws a form XObject clipped to its BBox, transformed by the current matrix. It runs with
     * its own resource map built from the given resources plus the form's Resources. The caller's
     * map is pushed beforehand and popped afterwards, so names defined inside the form are gone
     * once it returns. A missing BBox throws before any state changes.
     */
    public void renderFormXObject(PdfDictionary xObject, RenderContext renderContext, PdfDictionary resources) throws ParseException, PdfFormatException {
        PdfArray bboxArray = xObject.getTyped(PdfName.BBOX, PdfArray.class);
        if (bboxArray == null) {
            throw new PdfFormatException("Rendering of form XObject not possible. Required BBox entry is missing!");
        }
        FloatRectangle box = FloatRectangle.fromArray(bboxArray);
        Area clip = new Area(box.toRectangle2D());
        clip = clip.createTransformedArea(renderContext.getState().getMatrix().toAffineTransform());
        renderContext.clipTo(clip);

        renderContext.pendingStates.push(renderContext.textState);
        renderContext.textState = new PdfResourceMap();
        if (resources != null) {
            // The passed-in resources load first; for XObject names this gives them priority,
            // because loadXObjects keeps existing names.
            processResources(resources, renderContext);
        }
        if (xObject.getTyped(PdfName.RESOURCES, PdfDictionary.class) != null) {
            processResources(xObject.getTyped(PdfName.RESOURCES, PdfDictionary.class), renderContext);
        }

        byte[] content = xObject.getDecodedBytes();
        if (content != null) {
            renderContentStream(content, renderContext);
        }

        renderContext.textState = renderContext.pendingStates.pop();
    }

    /**
     * Parses leniently and, on a parse error, runs whatever operations were collected before it,
     * so a damaged stream renders partly. Each operator is validated against the context before it
     * runs. The first execution error is logged and stops all remaining operators of this stream.
     */
    final void renderContentStream(byte [] bytes, RenderContext context) {
        ContentStreamParser parser = new ContentStreamParser(bytes, context.textState.getColorSpaces());
        List<PdfOperator> operations;

        try {
            operations = parser.parseLenient();
        } catch (ContentStreamException e) {
            Logger.error(e, "Error decoding content stream of page " + context.pageIndex + ". Page will only be partially rendered");
            operations = parser.getOperations();
        }

        int i = 0;
        while (i < operations.size()) {
            PdfOperator operation = operations.get(i);
            try {
                // Operators receive this renderer, so nested forms, Type 3 glyphs and images
                // re-enter the methods above with the same context.
                if (operation.validate(context)) operation.execute(context, this);
            } catch (ParseException | PdfFormatException | ContentParseException e) {
                Logger.error(e);
                break;
            }
            i++;
        }
    }

    /**
     * Same loop as renderContentStream but with strict parsing, for Type 3 glyph procedures.
     */
    public void renderType3Content(byte [] bytes, RenderContext context) {
        ContentStreamParser parser = new ContentStreamParser(bytes, context.textState.getColorSpaces());
        List<PdfOperator> operations;

        try {
            operations = parser.parseStrict();
        } catch (ContentStreamException e) {
            Logger.error(e, "Error decoding content stream of type 3 font. Page will only be partially rendered");
            operations = parser.getOperations();
        }

        int i = 0;
        while (i < operations.size()) {
            PdfOperator operation = operations.get(i);
            try {
                if (operation.validate(context)) operation.execute(context, this);
            } catch (ParseException | PdfFormatException | ContentParseException e) {
                Logger.error(e);
                break;
            }
            i++;
        }
    }

    /**
     * Draws a decoded image into the unit square of the current matrix. The graphics transform and
     * composite are saved and restored around it, but the rendering hints set here stay in effect.
     * When a text surface is being collected, nothing is drawn.
     */
    public static void drawImage(BufferedImage image, RenderContext context) {
        if (image == null)
            return;

        // capture transform and composite
        AffineTransform at = context.graphics.getTransform();
        Composite extGstateAlpha = context.graphics.getComposite();

        if (!context.surfaceCreated) {
            // One-bit images below scale 1.4 are smoothed with a 3x3 averaging kernel, where each
            // weight is about 1/9, once; below scale 0.8 they are smoothed twice, which softens
            // the jagged edges of downscaled line art.
            if (image.getColorModel().getPixelSize() == 1 && context.scale < 1.4) {
                BufferedImageOp smoother = new ConvolveOp(new Kernel(3,3, new float[]{.11111111f,.11111111f,.11111111f,.11111111f,.11111111f,.11111111f,.11111111f,.11111111f,.11111111f}), ConvolveOp.EDGE_NO_OP, null);
                BufferedImage ai = smoother.filter(image, null);
                if (context.scale < .8) {
                    image = smoother.filter(ai, null);
                } else {
                    image = ai;
                }
                context.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                context.graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                context.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }

            // Maps image pixels onto the unit square with y flipped. For a 200x100 image, pixel
            // (0,0) goes to (0,1) and pixel (200,100) to (1,0); the current matrix then places
            // that square on the page.
            AffineTransform imgToUser = new AffineTransform(new double[]{1 / ((double)image.getWidth()), 0, 0, -1 / ((double)image.getHeight()), 0, 1});
            AffineTransform imgCTM = context.state.getMatrix().toAffineTransform();
            imgCTM.concatenate(imgToUser);
            context.graphics.drawImage(image, imgCTM, null);
        }

        context.graphics.setTransform(at);
        context.graphics.setComposite(extGstateAlpha);
    }

    public PdfDocument getDocument() {
        return document;
    }
    
    /**
     * Returns null when there is no document; the index is passed to the document unchanged.
     */
    public PdfPage getPage(int page) {
        return null == document ? null : document.getPage(page);
    }

    /**
     * Flushes the cached images but keeps the font cache. The document is cleared only when this
     * renderer created it from bytes.
     */
    public void dispose() {
        this.resetImageCache();

        if (ownsDocument) {
            document.clear();
        }
    }

    /**
     * Also switches caching back on after the size limit was hit.
     */
    public void clearCache() {
        this.resetImageCache();
    }

    /**
     * Flushes each cached image before the map is cleared. Zeroing the size and the full flag lets
     * the image store accept puts again.
     */
    private final void resetImageCache() {
        // remove image resources
        for (BufferedImage image : imageCache.values()) {
            if (image != null) image.flush();
        }

        // reset image cache
        imageCache.clear();
        cacheSize = 0;
        cacheFull = false;
    }

    /**
     * Returns 0 when there is no document instead of failing.
     */
    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

}

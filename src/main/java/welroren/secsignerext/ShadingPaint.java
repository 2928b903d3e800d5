/*
 * Paints PDF axial (type 2) and radial (type 3) shadings with Java2D, and the same object serves
 * as both the Paint and its own PaintContext. The constructor reads the coordinates, the color
 * space type and the colour function or functions from the shading dictionary. createContext then
 * maps the start and end points into device space, records the transform's scale and builds an
 * sRGB colour model with alpha. getRaster fills each requested tile by computing a shading
 * parameter per pixel, or per strip of 8 pixels for radial shadings, and evaluating the first
 * function. Because every context is this same object, createContext must run before getRaster,
 * and a second createContext overwrites the state of the first.
 */
package welroren.secsignerext;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.text.ParseException;

public class ShadingPaint implements Paint, PaintContext {
    private int shadingType; //2 - Axial shading, 3 -  Radial shading
    private String shadingName;
    /**
     * Shading geometry in user space: x0 y0 x1 y1 for axial shadings, x0 y0 r0 x1 y1 r1 for radial
     * ones. It holds four zeros when Coords is absent.
     */
    private float[] coords;
    private float[] background;
    private boolean[] extend;
    /**
     * Type number from ColorSpace2.typeOf. Output for type 1 is used as RGB without conversion.
     */
    private int colorSpaceType;
    private ColorSpace2 colorSpace;
    /**
     * Function Domain, which defaults to 0 to 1 for types 2 and 3.
     */
    private float[] domain;
    private PdfFunction function;
    /**
     * The rasters evaluate only functions[0]. That is the first entry of the Functions array, or
     * the single function when the array is absent.
     */
    private PdfFunction[] functions;
    private ColorModel colorModel;
    /**
     * Start and end points in device space, set by createContext.
     */
    private Point2D startPoint;
    private Point2D endPoint;
    /** Device pixels per user space unit, for the radii of a radial shading. */
    private float scale;

    public ShadingPaint(String shadingName, PdfDictionary shadingDict) throws ParseException {
        this.shadingName = shadingName;
        this.shadingType = shadingDict.getTyped(PdfName.SHADING_TYPE, PdfInteger.class).intValue();
        if (shadingDict.hasKey(PdfName.COORDS)) {
            this.coords = shadingDict.getTyped(PdfName.COORDS, PdfArray.class).toFloatArray();
        }
        if (coords==null) {
            coords = new float[]{0f,0f,0f,0f};
        }
        PdfArray d0 = shadingDict.getTyped(PdfName.BACKGROUND, PdfArray.class);
        if (d0!=null) {
            background = d0.toFloatArray();
        }

        // The color space may be a name, or an array whose first element is a name. That element
        // may also be a reference resolving to a name, or to a dictionary whose Alternate names
        // the space. In any other case the type stays 0.
        PdfObject colorSpaceName = shadingDict.getResolved(PdfName.COLOR_SPACE);
        if (colorSpaceName instanceof PdfName) {
            colorSpaceType = ColorSpace2.typeOf(((PdfName)colorSpaceName).getName());
        } else if (colorSpaceName instanceof PdfArray) {
            PdfObject c0 = ((PdfArray)colorSpaceName).get(0);
            if (c0 instanceof PdfName) {
                colorSpaceType = ColorSpace2.typeOf(((PdfName)c0).getName());
            } else if (c0 instanceof PdfReference) {
                PdfObject n0 = shadingDict.resolve((PdfReference)c0);
                if (n0 instanceof PdfName) {
                    colorSpaceType = ColorSpace2.typeOf(((PdfName)n0).getName());
                } else if (n0 instanceof PdfDictionary) {
                    colorSpaceType = ColorSpace2.typeOf(((PdfName) ((PdfDictionary) n0).getObject(PdfName.ALTERNATE))
                            .getName());
                }
            }
        }
        colorSpace = ColorSpace2.forType(colorSpaceType);

        // Both Extend flags default to false and are read from the first two array elements when
        // present.
        extend = new boolean[]{false, false};
        PdfArray e0 = shadingDict.getTyped(PdfName.EXTEND, PdfArray.class);
        if (e0!=null) {
            extend[0] = ((PdfBoolean)e0.get(0)).booleanValue();
            extend[1] = ((PdfBoolean)e0.get(1)).booleanValue();
        }
        // Scratch arrays for Encode, Decode, C0, C1, Domain and Size. They are not reset between
        // entries of Functions, so an inner function lacking a key inherits the previous entry's
        // value.
        float[] f0 = null;
        float[] f1 = null;
        float[] f2 = null;
        float[] f3 = null;
        float[] f4 = null;
        int[] f5 = null;

        PdfDictionary funDict = (PdfDictionary)shadingDict.getResolved(PdfName.FUNCTION);
        if (shadingType == 2 || shadingType == 3) {
            if (funDict.hasKey(PdfName.ENCODE)) f0 = funDict.getTyped(PdfName.ENCODE, PdfArray.class).toFloatArray();
            if (funDict.hasKey(PdfName.DECODE)) f1 = funDict.getTyped(PdfName.DECODE, PdfArray.class).toFloatArray();
            if (funDict.hasKey(PdfName.C0)) f2 = funDict.getTyped(PdfName.C0, PdfArray.class).toFloatArray();
            if (funDict.hasKey(PdfName.C1)) f3 = funDict.getTyped(PdfName.C1, PdfArray.class).toFloatArray();

            PdfInteger i0 = funDict.getTyped(PdfName.FUNCTION_TYPE, PdfInteger.class);

            // FunctionType defaults to 0 when absent.
            int functionType = 0;
            if (i0 != null) functionType = i0.intValue();
            function = new PdfFunction(functionType);
            function.setC0(f2);
            function.setC1(f3);
            function.setDomain(f4);
            function.setEncode(f0);
            function.setDecode(f1);
            if (funDict.hasKey(PdfName.DOMAIN)) {
                f4 = funDict.getTyped(PdfName.DOMAIN, PdfArray.class).toFloatArray();
                domain = f4;
            }
            // Without a Domain, the shading parameter runs over 0 to 1.
            if (domain==null) domain = new float[]{0f,1f};
            PdfArray d1 = funDict.getTyped(PdfName.FUNCTIONS, PdfArray.class);
            if (d1 != null) {
                int innerFunctionsSize = d1.size();
                functions = new PdfFunction[innerFunctionsSize];
                for (int i=0;i<innerFunctionsSize;i++) {
                    PdfDictionary fc = d1.getTyped(i, PdfDictionary.class);
                    if (fc.hasKey(PdfName.C0)) f2 = fc.getTyped(PdfName.C0, PdfArray.class).toFloatArray();
                    if (fc.hasKey(PdfName.ENCODE)) f0 = fc.getTyped(PdfName.ENCODE, PdfArray.class).toFloatArray();
                    if (fc.hasKey(PdfName.DECODE)) f1 = fc.getTyped(PdfName.DECODE, PdfArray.class).toFloatArray();
                    if (fc.hasKey(PdfName.DOMAIN)) f4 = fc.getTyped(PdfName.DOMAIN, PdfArray.class).toFloatArray();
                    if (fc.hasKey(PdfName.C1)) f3 = fc.getTyped(PdfName.C1, PdfArray.class).toFloatArray();
                    if (fc.hasKey(PdfName.SIZE)) f5 = fc.getTyped(PdfName.SIZE, PdfArray.class).toIntArray();
                    byte[] fcBytes = null;
                    // A function without decodable stream data gets null sample bytes, and the
                    // error is ignored.
                    try {fcBytes = fc.getDecodedBytes();} catch (ParseException e){}

                    PdfInteger d2i = fc.getTyped(PdfName.BITS_PER_SAMPLE, PdfInteger.class);
                    // BitsPerSample defaults to 8.
                    int d2 = 8;
                    if (d2i!=null) {
                        d2 = d2i.intValue();
                    }
                    i0 = fc.getTyped(PdfName.FUNCTION_TYPE, PdfInteger.class);
                    functionType = 0;
                    if (i0 != null) functionType = i0.intValue();

                    functions[i] = new PdfFunction(functionType);
                    functions[i].setC0(f2);
                    functions[i].setDomain(f4);
                    functions[i].setDecode(f1);
                    functions[i].setEncode(f0);
                    functions[i].setC1(f3);
                    functions[i].setSize(f5);
                    functions[i].setSampleData(fcBytes, d2);
                    functions[i].setData(fcBytes);
                }
            } else {
                functions = new PdfFunction[] {function};
            }
        } else {
            // Other shading types are only logged. function and functions stay null, and getRaster
            // returns null for them.
            Logger.info("Shading type=" + shadingType + " is not supported: " + shadingDict);
        }
    }

    private final Point2D startPoint() {
        // Start point in user space, (x0, y0) for both shading types.
        return new Point2D.Float(coords[0], coords[1]);
    }

    private final Point2D endPoint() {
        // a radial shading gives its circles as x0 y0 r0 x1 y1 r1
        return shadingType == 3 ? new Point2D.Float(coords[3], coords[4]) : new Point2D.Float(coords[2], coords[3]);
    }

    private final float domainStart() {
        // Falls back to 0 and 1 when no Domain was set, as for unsupported shading types.
        if (domain != null) {
            return domain[0];
        }
        return 0f;
    }

    private final float domainEnd() {
        if (domain != null) {
            return domain[1];
        }
        return 1f;
    }

    @Override
    public PaintContext createContext(
            ColorModel cm,
            Rectangle deviceBounds,
            Rectangle2D userBounds,
            AffineTransform xform,
            RenderingHints hints) {
        // Pixels are sRGB with alpha, stored as bytes with ImageConstants.RGBA_BITS bits per
        // component; the cm argument is not used.
        colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                ImageConstants.RGBA_BITS,
                true,
                false,
                getTransparency(),
                DataBuffer.TYPE_BYTE);
        // The points are moved into device space, so the rasters work directly in pixel
        // coordinates.
        startPoint = xform.transform(startPoint(), null);
        endPoint = xform.transform(endPoint(), null);
        // The square root of the absolute determinant is the linear scale factor of the transform.
        // A uniform scale by 2, with or without rotation, has determinant 4 and gives scale 2.
        scale = (float) Math.sqrt(Math.abs(xform.getDeterminant()));
        return this;
    }

    @Override
    public int getTransparency() {
        return Transparency.TRANSLUCENT;
    }

    @Override
    public void dispose() {
        colorModel = null;
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public Raster getRaster(int x, int y, int w, int h) {
            // Only types 2 and 3 produce a raster; any other type returns null.
            switch (shadingType) {
                case 2: return axialRaster(x, y, w, h);
                case 3: return radialRaster(x, y, w, h);
            }
            return null;
        }

    /**
     * Projects each pixel onto the axis from the start point to the end point, then maps the
     * result into the function domain.
     */
    private final Raster axialRaster(int x, int y, int w, int h) {
        ColorSpace cs = colorModel.getColorSpace();
        float x0 = (float)startPoint.getX();
        float y0 = (float)startPoint.getY();
        float x1 = (float)endPoint.getX();
        float y1 = (float)endPoint.getY();
        int csN = cs.getNumComponents();
        float[] input = new float[1];
        int[] rgba = new int[w*h*(csN+1)];

            float ds = domainStart();
            float de = domainEnd();
            float denominator = (x1-x0);
            float numeratorY = (y1-y0);
            float denominatorSquared = (float)(Math.pow(denominator, 2)+Math.pow(numeratorY, 2));
            for (int i=0; i<h; i++) {
                for (int j=0; j<w; j++) {
                    // t0 is the pixel's projection onto the axis divided by the axis's squared
                    // length. With start (0,0), end (100,0) and pixel (25,7), t0 = 2500/10000 =
                    // 0.25.
                    float t0 = (denominator*((x+j)-x0)+numeratorY*((y+i)-y0))/denominatorSquared;
                    // Outside 0 to 1 the parameter is clamped to the domain ends. Inside that
                    // range it is scaled linearly, so a domain of 0 to 2 turns 0.25 into 0.5.
                    if (t0 < 0) {
                        t0 = ds;
                    } else if (t0 > 1) {
                        t0 = de;
                    } else {
                        t0 = ds + (de-ds)*t0;
                    }
                    input[0] = t0;
                    float[] output = functions[0].evaluate(input);
                    // color space type 1 is used without conversion
                    if (colorSpaceType!=1) {
                        output = colorSpace.toRgb(output);
                    }
                    // Each pixel is stored as csN colour components followed by one alpha sample.
                    // Function output in 0 to 1 scales to 0 to 255.
                    int shift = (i*w+j)*(csN+1);
                    for (int k=0; k<csN; k++) {
                        rgba[shift+k] = (int)(255*output[k]);
                    }
                    //alpha
                    rgba[shift+csN] = 0xff;
                }
            }
            // The raster is built at origin 0,0 and then translated, so its coordinates match the
            // requested device rectangle.
            WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
            raster.setPixels(0,0,w,h, rgba);
        return raster.createTranslatedChild(x, y);
        }

    /**
     * Finds, for each strip of pixels, the interpolated circle that passes through it, and colours
     * the strip by that circle's parameter.
     */
    private final Raster radialRaster(int x, int y, int w, int h) {
        ColorSpace cs = colorModel.getColorSpace();
        float ds = domainStart();
        float de = domainEnd();
        int csN = cs.getNumComponents();
        float[] input = new float[1];
        int[] rgba = new int[w*h*(csN+1)];
        int strip = 8;
        // A strip takes the circle through its middle, of parameter t from the start circle
        // (0) to the end circle (1): |p - c(t)| = r(t), the greatest such t with r(t) >= 0.
        double cx = endPoint.getX() - startPoint.getX(), cy = endPoint.getY() - startPoint.getY();
        // Radii are converted to device pixels with the scale from createContext, because the
        // centres are already in device space.
        double r0 = coords[2] * scale, dr = (coords[5] - coords[2]) * scale;
        // Let cx, cy be the centre offset and p the pixel's offset from the start centre. p lies
        // on circle t when a*t^2 - 2*b*t + c = 0, where b and c are computed per strip below, so
        // the roots are (b ± root)/a.
        double a = cx * cx + cy * cy - dr * dr;

            for (int i=0; i<h; i++) {
                for (int j=0; j < (w+strip); j+=strip) {
                    // px and py are relative to the start centre and are sampled at the strip's
                    // middle column. The loop bound lets a last strip cover the columns left over
                    // at the row end.
                    double px = x + j + strip / 2 - startPoint.getX(), py = y + i - startPoint.getY();
                    double b = px * cx + py * cy + r0 * dr, c = px * px + py * py - r0 * r0;
                    // A negative discriminant is treated as zero, which takes the double root
                    // instead of leaving the pixel without a value.
                    double root = Math.sqrt(Math.max(0, b * b - a * c));
                    double hi = Math.max((b + root) / a, (b - root) / a), lo = Math.min((b + root) / a, (b - root) / a);
                    // When a is near zero the equation is linear, so t = c/(2b); otherwise the
                    // larger root is used if its radius is non-negative. Example with both centres
                    // at (0,0), r0 0, r1 100, scale 1 and pixel (50,0): a = -10000, b = 0, c =
                    // 2500, root = 5000, roots -0.5 and 0.5, so t = 0.5.
                    double t = Math.abs(a) < 1e-9 ? c / (2 * b) : r0 + hi * dr >= 0 ? hi : lo;
                    // t is clamped to 0 to 1 and mapped into the domain. The next line maps it
                    // back, so the function receives the clamped t itself.
                    float t0 = ds + (de - ds) * (float) (t > 1 ? 1 : t > 0 ? t : 0);
                    input[0] = (t0-ds)/(de-ds);
                    float[] output = functions[0].evaluate(input);
                    // color space type 1 is used without conversion
                    if (colorSpaceType!=1) {
                        output = colorSpace.toRgb(output);
                    }
                    // The strip's colour is written to each of its pixels, stopping at the row
                    // width w.
                    for (int s=j; s<j+strip && s<w; s++) {
                        for (int k=0; k<csN; k++) {
                            rgba[(i*w+s)*(csN+1)+k] = (int)(255*output[k]);
                        }
                        //alpha
                        rgba[(i*w+s)*(csN+1)+csN] = 0xff;
                    }
                }
            }
            WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
            raster.setPixels(0,0,w,h, rgba);
            return raster.createTranslatedChild(x, y);
    }
}

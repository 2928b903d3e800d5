package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PdfPageRendererTest {

    private static BufferedImage render(String content) throws Exception {
        return new PdfPageRenderer(PdfDocumentTest.smallPdf(content)).renderPage(0, 1f);
    }

    @Test
    void drawsFilledRectangleOnWhitePage() throws Exception {
        BufferedImage image = render("1 0 0 rg 10 10 50 50 re f");
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        // PDF y runs upwards: the square covers pixel rows 40 to 90.
        assertEquals(0xFF0000, image.getRGB(35, 65) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(35, 20) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(150, 65) & 0xFFFFFF);
    }

    @Test
    void appliesMatrixStateAndClip() throws Exception {
        BufferedImage image = render("q 2 0 0 2 0 0 cm 0 g 70 10 10 10 re f Q 0 0 1 rg 100 0 10 10 re f"
                + " 150 50 20 20 re W n 0 1 0 rg 0 0 200 100 re f");
        assertEquals(0x000000, image.getRGB(150, 70) & 0xFFFFFF); // scaled by cm to 140..160
        assertEquals(0x0000FF, image.getRGB(105, 95) & 0xFFFFFF); // Q restored the identity matrix
        assertEquals(0x00FF00, image.getRGB(160, 40) & 0xFFFFFF); // inside the clip
        assertEquals(0xFFFFFF, image.getRGB(20, 20) & 0xFFFFFF); // outside the clip
    }

    /** A dash pattern set before q ... Q still dashes the lines stroked after Q. */
    @Test
    void keepsDashPatternAfterRestoredState() throws Exception {
        BufferedImage image = render("[10 10] 0 d q Q 0 0 0 RG 4 w 0 50 m 200 50 l S");
        assertEquals(0x000000, image.getRGB(5, 50) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(15, 50) & 0xFFFFFF);
    }

    /** An axial shading pattern with one function (no list of functions): red at its start, blue at its end. */
    @Test
    void drawsAxialShadingOfOneFunction() throws Exception {
        String pdf = new String(PdfDocumentTest.smallPdf("/Pattern cs /P1 scn 0 0 200 100 re f"), StandardCharsets.ISO_8859_1).replace("/Resources << >>",
                "/Resources << /Pattern << /P1 << /PatternType 2 /Shading << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 200 0] /Function"
                        + " << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >> >> >> >>");
        BufferedImage image = new PdfPageRenderer(pdf.getBytes(StandardCharsets.ISO_8859_1)).renderPage(0, 1f);
        assertTrue((image.getRGB(2, 50) >> 16 & 0xFF) > 0xF0 && (image.getRGB(2, 50) & 0xFF) < 0x10, Integer.toHexString(image.getRGB(2, 50)));
        assertTrue((image.getRGB(197, 50) & 0xFF) > 0xF0 && (image.getRGB(197, 50) >> 16 & 0xFF) < 0x10, Integer.toHexString(image.getRGB(197, 50)));
    }

    /** A radial shading with one function is painted, in its function's start colour at its centre. */
    @Test
    void drawsRadialShadingOfOneFunction() throws Exception {
        String pdf = new String(PdfDocumentTest.smallPdf("/Pattern cs /P1 scn 0 0 200 100 re f"), StandardCharsets.ISO_8859_1).replace("/Resources << >>",
                "/Resources << /Pattern << /P1 << /PatternType 2 /Shading << /ShadingType 3 /ColorSpace /DeviceRGB /Coords [100 50 0 100 50 50] /Function"
                        + " << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >> >> >> >>");
        BufferedImage image = new PdfPageRenderer(pdf.getBytes(StandardCharsets.ISO_8859_1)).renderPage(0, 1f);
        assertTrue((image.getRGB(100, 50) >> 16 & 0xFF) > 0xF0 && (image.getRGB(100, 50) & 0xFF) < 0x10, Integer.toHexString(image.getRGB(100, 50)));
    }

    /** A radial shading runs from its start colour at the inner circle to its end colour at the outer one. */
    @Test
    void drawsRadialShadingAsGradientBetweenItsCircles() throws Exception {
        String pdf = new String(PdfDocumentTest.smallPdf("/Pattern cs /P1 scn 0 0 200 100 re f"), StandardCharsets.ISO_8859_1).replace("/Resources << >>",
                "/Resources << /Pattern << /P1 << /PatternType 2 /Shading << /ShadingType 3 /ColorSpace /DeviceRGB /Coords [100 50 0 100 50 50] /Function"
                        + " << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >> >> >> >>");
        BufferedImage image = new PdfPageRenderer(pdf.getBytes(StandardCharsets.ISO_8859_1)).renderPage(0, 1f);
        // Half way out the colour is half red, half blue; at the outer circle and beyond it is blue.
        int middle = image.getRGB(125, 50);
        assertTrue(Math.abs((middle >> 16 & 0xFF) - 0x80) < 0x20 && Math.abs((middle & 0xFF) - 0x80) < 0x20, Integer.toHexString(middle));
        assertTrue((image.getRGB(160, 50) & 0xFF) > 0xF0 && (image.getRGB(160, 50) >> 16 & 0xFF) < 0x10, Integer.toHexString(image.getRGB(160, 50)));
    }

    /** sh paints an axial shading inside the clip, its coordinates in user space: red at the left end, blue at the right, white outside. */
    @Test
    void paintsShadingWithShInsideClip() throws Exception {
        String pdf = new String(PdfDocumentTest.smallPdf("q 2 0 0 2 0 0 cm 25 10 50 30 re W n /Sh1 sh Q"), StandardCharsets.ISO_8859_1).replace("/Resources << >>",
                "/Resources << /Shading << /Sh1 << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [25 0 75 0] /Function"
                        + " << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >> >> >>");
        BufferedImage image = new PdfPageRenderer(pdf.getBytes(StandardCharsets.ISO_8859_1)).renderPage(0, 1f);
        assertTrue((image.getRGB(52, 50) >> 16 & 0xFF) > 0xF0 && (image.getRGB(52, 50) & 0xFF) < 0x10, Integer.toHexString(image.getRGB(52, 50)));
        assertTrue((image.getRGB(147, 50) & 0xFF) > 0xF0 && (image.getRGB(147, 50) >> 16 & 0xFF) < 0x10, Integer.toHexString(image.getRGB(147, 50)));
        assertEquals(0xFFFFFF, image.getRGB(20, 50) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(100, 10) & 0xFFFFFF);
    }

    /** Type 1 charstrings drop as many leading bytes as the lenIV of their Private dictionary gives, here 2. */
    @Test
    void decryptsCharStringsWithTheirLenIV() {
        byte[] plain = {'x', 'y', 1, 2, 3};
        byte[] cipher = new byte[plain.length];
        for (int i = 0, r = 55665; i < plain.length; i++) {
            cipher[i] = (byte) (plain[i] ^ (r >> 8));
            r = ((cipher[i] & 0xff) + r) * 52845 + 22719 & 0xffff;
        }
        Map<String, Object> topDict = Map.of("FDArray", List.of(Map.of("Private", Map.of("lenIV", List.of(new PostScriptToken(PostScriptToken.INTEGER, "2", 0))))));
        assertArrayEquals(new byte[] {1, 2, 3}, Type1EmbeddedFont.decryptCharStrings(topDict, cipher));
    }
}

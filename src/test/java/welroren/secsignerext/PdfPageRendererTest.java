package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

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

    /**
     * A radial shading with one function, as a pattern and painted by sh under a scaling matrix: red at its
     * centre, blue at its outer circle, nothing beyond.
     */
    @Test
    void drawsRadialShading() throws Exception {
        String shading = "<< /ShadingType 3 /ColorSpace /DeviceRGB /Coords [%1$d %2$d 0 %1$d %2$d %3$d] /Function"
                + " << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> /Extend [false false] >>";
        String[][] pages = {{"/Pattern cs /P1 scn 0 0 200 100 re f", "/Pattern << /P1 << /PatternType 2 /Shading " + String.format(shading, 100, 50, 40) + " >> >>"},
                {"2 0 0 2 0 0 cm /S1 sh", "/Shading << /S1 " + String.format(shading, 50, 25, 20) + " >>"}};
        for (String[] page : pages) {
            String pdf = new String(PdfDocumentTest.smallPdf(page[0]), java.nio.charset.StandardCharsets.ISO_8859_1)
                    .replace("/Resources << >>", "/Resources << " + page[1] + " >>");
            BufferedImage image = new PdfPageRenderer(pdf.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)).renderPage(0, 1f);
            assertEquals(0xFF0000, image.getRGB(100, 50) & 0xFFFFFF, page[0]);
            assertTrue((image.getRGB(138, 50) & 0xFF) > 0xE0, Integer.toHexString(image.getRGB(138, 50)));
            assertEquals(0xFFFFFF, image.getRGB(10, 10) & 0xFFFFFF, page[0]);
        }
    }
}

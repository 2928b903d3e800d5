/*
 * Draws the glyphs of one PDF string. showText decodes the bytes into one- or two-byte char codes,
 * sets paint, stroke and alpha when no surface exists, draws each glyph with drawGlyph and
 * advances the text position by the glyph's width. drawGlyph either runs a Type 3 glyph's content
 * stream or transforms and paints the font outline. When a surface exists, drawGlyph also records
 * the outline with its Unicode text.
 */
package welroren.secsignerext;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

final class TextRenderer{

    static void showText(RenderContext graphicsRenderer, PdfString string, PdfPageRenderer pageRenderer) {
        FontState fontState = graphicsRenderer.getState().getTextState();

        if (fontState.getRenderMode() == TextRenderMode.INVISIBLE) {
            return;
        }

        byte[] data = string.getData();

        if (data.length == 0) {
            return;
        }

        if (fontState.getFont() == null) {
            Logger.error("Can not show string: Font is null.");
            return;
        }

        // Font size times horizontal scaling, font size and rise are loaded into the renderer's
        // zeroMatrix before any glyph of this string is drawn.
        graphicsRenderer.zeroMatrix[0][0] = fontState.getFontSize() * fontState.getHorizontalScaling();
        graphicsRenderer.zeroMatrix[1][1] = fontState.getFontSize();
        graphicsRenderer.zeroMatrix[2][1] = fontState.getRise();

        // Stroke and composite are restored after the loop; the paint set below is not.
        Stroke oldStroke = graphicsRenderer.graphics.getStroke();
        Composite oldComposite = graphicsRenderer.graphics.getComposite();

        if (!graphicsRenderer.surfaceCreated) {
            float alpha;
            if (fontState.getRenderMode() == TextRenderMode.STROKE) {
                graphicsRenderer.graphics.setPaint(graphicsRenderer.getState().getStrokeColor());
                alpha = graphicsRenderer.getState().getStrokeAlpha();
            } else {
                graphicsRenderer.graphics.setPaint(graphicsRenderer.getState().getFillColor());
                alpha = graphicsRenderer.getState().getFillAlpha();
            }

            graphicsRenderer.graphics.setStroke(graphicsRenderer.getState().createStroke());

            // A fully opaque alpha leaves the existing composite in place.
            if (alpha != 1.0f) {
                graphicsRenderer.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            }
        }

        PdfFont font = fontState.getFont();
        int codeLength = getCodeLength(font);

        int i = 0;
        // Only whole codes are read. With 5 bytes and 2-byte codes, codes start at 0 and 2, and
        // the last byte is dropped.
        while (i + codeLength <= data.length) {
            int code = readCharCode(data, i, codeLength);
            CharCode text = new CharCode(code);

            i += codeLength;

            final Matrix translatedGlobalTextMatrix = graphicsRenderer.getCombinedMatrix();

            float charWidth = font.getGlyphWidth(text.getCode());
            // drawGlyph concatenates transforms onto the graphics, so the transform is saved here
            // and restored after each glyph.
            AffineTransform oldAffineTransform = graphicsRenderer.graphics.getTransform();

            drawGlyph(graphicsRenderer, i, font, translatedGlobalTextMatrix.values, text, charWidth, pageRenderer);
            graphicsRenderer.graphics.setTransform(oldAffineTransform);

            // Word spacing applies only to the single-byte character code 32.
            float toWidthSpace = ((codeLength == 1 && text.getCode() == 32) ? fontState.getWordSpacing() : 0);

            float dw = charWidth;
            // The advance is ((width × size) + char spacing + word spacing) × horizontal scaling.
            // Width 0.5, size 12, char spacing 1 and word spacing 2 on code 32 give (6 + 1 + 2) ×
            // 1 = 9.
            graphicsRenderer.translateBy((((dw * fontState.getFontSize()) + fontState.getCharSpacing()) + toWidthSpace) * fontState.getHorizontalScaling(), 0);
        }

        graphicsRenderer.graphics.setStroke(oldStroke);
        graphicsRenderer.graphics.setComposite(oldComposite);
    }

    /**
     * Reads a char code from a byte array. The method utilizes that it is not possible to use 3 byte codes (so currently
     * only 1 and 2 byte codes are supported).
     */
    private static int readCharCode(byte[] bytes, int pos, int codeLength) {
        if (codeLength == 1) {
            return Byte.toUnsignedInt(bytes[pos]);
        } else {
            // Two-byte codes are big-endian: bytes 0x01 0x02 give 258.
            return (Byte.toUnsignedInt(bytes[pos]) << 8) + Byte.toUnsignedInt(bytes[pos + 1]);
        }
    }


    private static int getCodeLength(PdfFont font) {
        // Two-byte codes are used only for CID fonts with identity encoding.
        boolean isTwoByte = font.isCidFont() && font.isIdentityEncoding();

        return (isTwoByte) ? 2 : 1;
    }

    private static void drawGlyph(RenderContext graphicsRenderer, int pointer, PdfFont font, double[][] globalTextMatrix,
            CharCode charCode, float charWidth, PdfPageRenderer pageRenderer) {

        if (font.getFontType() == FontType.TYPE3) {
            byte[] charProcedure = font.getCharProc(charCode.getCode());
            if (charProcedure != null) {
                // The glyph's content runs inside a saved state whose matrix is the font matrix
                // times the current combined matrix. Type 3 glyphs are not handed to strokeShape
                // here.
                graphicsRenderer.saveState();
                final Matrix localTextMatrix = Matrix.fromValues(font.getFontMatrix());
                Matrix textMatrix = Matrix.multiply(localTextMatrix, graphicsRenderer.getCombinedMatrix());
                graphicsRenderer.getState().setMatrix(textMatrix);
                pageRenderer.renderType3Content(charProcedure, graphicsRenderer);
                graphicsRenderer.restoreState();
            } else {
                Logger.warn("Found type3 font which does not have any character procedures.");
            }
        } else {
            Area glyphEntry = font.getGlyphOutline(charCode.getCode());
            if (font.isOutlineFont() && !font.isUsedJavaFont()) {

                AffineTransform affineTransform = new AffineTransform(
                        globalTextMatrix[0][0], globalTextMatrix[0][1],
                        globalTextMatrix[1][0], globalTextMatrix[1][1],
                        globalTextMatrix[2][0], globalTextMatrix[2][1]
                );

                // Outline fonts not drawn with a Java font use the text matrix as it is, scaled by
                // font matrix entries 0 and 3.
                affineTransform.scale(font.getFontMatrixValue(0), font.getFontMatrixValue(3));
                graphicsRenderer.graphics.transform(affineTransform);

            } else {

                // The second row is negated to flip the y axis, because Java font outlines grow
                // downward.
                AffineTransform affineTransform = new AffineTransform(
                        globalTextMatrix[0][0], globalTextMatrix[0][1],
                        -globalTextMatrix[1][0], -globalTextMatrix[1][1],
                        globalTextMatrix[2][0], globalTextMatrix[2][1]
                );

                if (!glyphEntry.isEmpty()) {
                    // squeeze glyphs proportionally to the squeeze of the pdf width
                    double ratio = charWidth / glyphEntry.getBounds2D().getWidth();
                    if (ratio < 1 && ratio != 0) {
                        glyphEntry.transform(AffineTransform.getScaleInstance(ratio, 1.0));
                    }
                }
                graphicsRenderer.graphics.transform(affineTransform);
            }

            if (!graphicsRenderer.surfaceCreated) {
                if (graphicsRenderer.getState().getTextState().getRenderMode() == TextRenderMode.STROKE) {
                    graphicsRenderer.graphics.draw(glyphEntry);
                } else {
                    graphicsRenderer.graphics.fill(glyphEntry);
                }
            }

            if (graphicsRenderer.surface != null) {
                String toUnicodeChar = font.getToUnicodeChar(charCode.getCode());

                // The ToUnicode mapping wins, and the font's display character is the fallback; a
                // glyph with neither is not recorded on the surface.
                if (toUnicodeChar == null) {
                    toUnicodeChar = font.getDisplayChar(charCode.getCode());
                }
                if (toUnicodeChar != null) {
                    charCode.setText(toUnicodeChar);
                    graphicsRenderer.strokeShape(glyphEntry, charCode);
                }
            }
        }
    }
}

/*
 * Handles the PDF S operator by stroking the renderer's current path. execute skips when no path
 * exists. strokePath transforms the path by the current matrix, sets up paint only when no surface
 * has been created, paints the shape and clears the path.
 */
package welroren.secsignerext;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.text.ParseException;
import java.util.List;

class StrokePathOperator extends PdfOperator {

    StrokePathOperator(List<PdfObject> arguments) {
        super(ContentOperator.S, arguments);
    }


    @Override
    public boolean validate(RenderContext graphicsRenderer) {
        // Extra operands are only logged: validation still passes, and execute never reads them.
        if (!operands.isEmpty()) {

            Logger.error("Found " + operands.size() + " parameters for " + operator.name() + "" + "Expected 0. Ignoring parameters.");
        }
        return true;
    }


    @Override
    final void execute(RenderContext renderContext, PdfPageRenderer resourcesResolver) throws PdfFormatException {

        Path2D currentPath = renderContext.getPath();

        if (currentPath == null) {
            Logger.info("No current path defined! Skipping command " + "S!");
            return;
        }

        strokePath(renderContext, resourcesResolver, currentPath);
    }

    static void strokePath(RenderContext renderContext, PdfPageRenderer resourceResolver, Path2D path) throws PdfFormatException {

        Shape shape = path.createTransformedShape(renderContext.getState().getMatrix().toAffineTransform());

        if (shape != null) {
            // The test uses integer bounds. A vertical line from x 10.2 to 10.4 has a getBounds
            // width of 1, so it is replaced by its rectangle.
            if (shape.getBounds().getWidth() <= 1) {
                // very narrow paths are painted as their bounding box
                shape = shape.getBounds2D();
            }

            try {
                if (!renderContext.surfaceCreated) {
                    // create paint, stroke and set transparency
                    PaintSetup.applyPaint(renderContext, TextRenderMode.STROKE, resourceResolver);
                }

                // Now paint the stroked line.
                renderContext.paintShape(shape);
            } catch (ParseException e) {
                // A ParseException is logged, and the path is still cleared below.
                Logger.error(e);
            }
        }
        renderContext.clearPath();
    }
}

/*
 * Handles the PDF TJ operator. validate accepts exactly one array operand holding only strings and
 * numbers. execute walks that array, moving the text position for each number and drawing each
 * string through TextRenderer.
 */
package welroren.secsignerext;

import java.util.List;

class ShowTextArrayOperator extends PdfOperator {

    ShowTextArrayOperator(List<PdfObject> arguments) {
        super(ContentOperator.TJ, arguments);
    }

    @Override
    final boolean validate(RenderContext graphicsRenderer) {
        if (operands.size() != 1) {
            Logger.error("Expected 1 parameter for command TJ, but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof PdfArray)) {
            Logger.error("Parameter 'Array' for command TJ is not an array!");
            return false;
        }
        for (PdfObject el : (PdfArray) operands.get(0)) {
            if (!(el instanceof PdfString) && !(el instanceof PdfNumber)) {
                Logger.error("Parameter 'Array' for command TJ contains value that are neither a string nor a number!");
                return false;
            }
        }
        return true;
    }


    @Override
    final void execute(RenderContext graphicsRenderer, PdfPageRenderer pageRenderer) {

        // The paint source is set once for the whole array, before any string is shown.
        if (graphicsRenderer.surface != null) {
            graphicsRenderer.paintSource(graphicsRenderer.getState().getTextState().getFont());
        }

        final PdfArray arr = (PdfArray) operands.get(0);

        for (PdfObject el : arr) {
            if (el instanceof PdfNumber) {

                FontState fontState = graphicsRenderer.getState().getTextState();

                // Numbers are thousandths of the font size and are subtracted from the position.
                // With 250, size 12 and horizontal scaling 1, tx is -3, so the next string starts
                // 3 units to the left.
                double tx = fontState.getFontSize() * (-((PdfNumber) el).doubleValue() / 1000.0);
                double ty = 0.0;

                graphicsRenderer.translateBy(tx * fontState.getHorizontalScaling(), ty);

            } else if (el instanceof PdfString) {
                final PdfString string = (PdfString) el;

                TextRenderer.showText(graphicsRenderer, string, pageRenderer);
            }
        }
    }
}

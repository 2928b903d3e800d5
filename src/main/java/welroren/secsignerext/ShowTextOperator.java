/*
 * Handles the PDF Tj operator. validate requires exactly one string operand, and execute hands it
 * to showText, which sets the paint source when a surface exists and then draws through
 * TextRenderer.
 */
package welroren.secsignerext;

import java.util.List;

class ShowTextOperator extends PdfOperator {

    ShowTextOperator(List<PdfObject> arguments) {
        super(ContentOperator.Tj, arguments);
    }

    @Override
    final boolean validate(RenderContext graphicsRenderer) {
        if (operands.size() != 1) {
            Logger.error("Expected 1 parameter for command Tj, but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof PdfString)) {
            Logger.error("Parameter 'string' for command Tj is not a string!");
            return false;
        }
        return true;
    }


    @Override
    final void execute(RenderContext graphicsRenderer, PdfPageRenderer pageRenderer) {
        showText(graphicsRenderer, (PdfString) operands.get(0), pageRenderer);
    }

    /**
     * The paint source is set on every call, unlike the TJ handler, which sets it once per array.
     */
    static void showText(RenderContext graphicsRenderer, PdfString string, PdfPageRenderer pageRenderer) {
        if (graphicsRenderer.surface != null) {
            graphicsRenderer.paintSource(graphicsRenderer.getState().getTextState().getFont());
        }

        TextRenderer.showText(graphicsRenderer, string, pageRenderer);
    }
}

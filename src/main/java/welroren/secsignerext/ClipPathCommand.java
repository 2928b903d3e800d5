package welroren.secsignerext;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.List;

/**
 * Operators W (nonzero winding) and W*: intersect the clip with the current path. The path stays
 * for the painting operator that follows.
 */
class ClipPathCommand extends PdfOperator {

	ClipPathCommand(ContentOperator operator, List<PdfObject> operands) {
		super(operator, operands);
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		Path2D path = renderContext.getPath();
		if (path == null) {
			Logger.info("No current path defined! Skipping command " + operator + "!");
			return;
		}
		Path2D clipPath = (Path2D) path.clone();
		clipPath.setWindingRule(operator == ContentOperator.W_STAR ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
		Area area = new Area(clipPath.createTransformedShape(renderContext.getState().getMatrix().toAffineTransform()));
		GraphicState state = renderContext.getState();
		if (state.getClip() != null) {
			area.intersect(state.getClip());
		}
		state.setClip(area);
		if (!renderContext.surfaceCreated) {
			renderContext.clipTo(area);
		}
	}
}

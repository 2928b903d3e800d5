/*
 * Records path operations in parallel arrays of operation codes and x/y coordinates, and toPaths
 * replays them into Path2D shapes, one shape per close operation.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

public class PathRecorder implements Cloneable {

	private int[] op;

	private int opCount;

	private float[] x;

	private float[] y;

	public PathRecorder() {
		op = new int[64];
		x = new float[64];
		y = new float[64];
	}

	/**
	 * Object.clone copies field references, so a clone shares the op, x and y arrays with this
	 * recorder.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Converts the recorded path operations into the closed paths they describe.
	 */
	public List<Path2D> toPaths() {
		List<Path2D> list = new ArrayList<>(200);
		Path2D path = new Path2D.Float(Path2D.WIND_NON_ZERO);
		// Starting each shape at the origin means a line or curve before any move draws from
		// (0,0).
		path.moveTo(0.0, 0.0);
		for(int i = 0; i < opCount; i++) {
			float xn = x[i];
			float yn = y[i];
			switch(op[i]) {
				case 1:
				// MOVETO:
					path.moveTo(xn, yn);
					break;
				case 2:
				// LINETO:
					path.lineTo(xn, yn);
					break;
				case 100:
				// CURVETO:
					path.curveTo(xn, yn, x[i + 1], y[i + 1], x[i + 2], y[i + 2]);
					// A curve takes three slots: this one and the next two.
					i += 2;
					break;
				case 1000:
				// CLOSEPATH:
					path.closePath();
					// Only closed shapes are added, so operations after the last close are
					// dropped.
					list.add(path);
					path = new Path2D.Float(Path2D.WIND_NON_ZERO);
					path.moveTo(0.0, 0.0);
					break;

			}
		}
		return list;
	}
}

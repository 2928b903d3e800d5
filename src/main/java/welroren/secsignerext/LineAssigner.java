/*
 * Groups rectangles into horizontal line bands by their vertical extent. assignLine turns a
 * rectangle into a top and a bottom, and findOrAddLine returns the 1-based key of the first band
 * in the map that holds it, encloses it or nearly matches it, widening that band if needed;
 * otherwise it opens a new band.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

public class LineAssigner {

    private Map<Integer, LineBand> lineBands = new HashMap<>();

    public int assignLine(Rectangle2D rect) {
        return findOrAddLine(rect.getY(), rect.getHeight() + rect.getY());
    }

    private final int findOrAddLine(double top, double bottom) {
        for (var entry : lineBands.entrySet()) {
            LineBand line = entry.getValue();

            if (top >= line.top && bottom <= line.bottom) {
                return entry.getKey();
            }

            if (top < line.top && bottom > line.bottom) {
                line.top = top;
                line.bottom = bottom;
                return entry.getKey();
            }

            // The tolerance is a third of the band's height. For band 100..112 it is 4, so a
            // rectangle 97..110 moves the band's top up to 97, while 95..110 fits no rule and
            // opens a new band.
            double chargeTolerance = (line.bottom - line.top) / 3;

            if (top + chargeTolerance > line.top && bottom <= line.bottom) {
                line.top = top;
                return entry.getKey();
            }

            if (top >= line.top && bottom - chargeTolerance < line.bottom) {
                line.bottom = bottom;
                return entry.getKey();
            }
        }

        int newIndex = lineBands.size() + 1;
        lineBands.put(newIndex, new LineBand(top, bottom));
        return newIndex;
    }

    private class LineBand {
        private double top;
        private double bottom;

        private LineBand(double top, double bottom) {
            this.top = top;
            this.bottom = bottom;
        }
    }
}

/*
 * Tracks an axis-aligned bounding box as a minimum and maximum per axis. The box grows one vertex
 * or one other box at a time, and an overlap test lets callers skip exact geometry when two boxes
 * are apart.
 */
package dravetro.colldet;

import dravetro.ldraw.LDrawPoint;

class BoundObject {

    private double xMax;

    private double xMin;

    private double yMax;

    private double yMin;

    private double zMax;

    private double zMin;

    /**
     * Starts inverted, with the maxima at -MAX_VALUE and the minima at MAX_VALUE, so the first
     * addVertex or addBound replaces every extreme. A box that never grows overlaps no box of
     * finite extent.
     */
    protected BoundObject() {

        zMax = -Double.MAX_VALUE;
        yMax = -Double.MAX_VALUE;
        xMax = -Double.MAX_VALUE;

        zMin = Double.MAX_VALUE;
        yMin = Double.MAX_VALUE;
        xMin = Double.MAX_VALUE;
    }

    protected BoundObject(final LDrawPoint p1, final LDrawPoint p2, final LDrawPoint p3) {

        xMax = xMin = p1.x;
        yMax = yMin = p1.y;
        zMax = zMin = p1.z;

        addVertex(p2);
        addVertex(p3);
    }

    protected void addBound(final BoundObject o) {

        if (o.xMax > xMax) {
            xMax = o.xMax;
        }
        if (o.xMin < xMin) {
            xMin = o.xMin;
        }

        if (o.yMax > yMax) {
            yMax = o.yMax;
        }
        if (o.yMin < yMin) {
            yMin = o.yMin;
        }

        if (o.zMax > zMax) {
            zMax = o.zMax;
        }
        if (o.zMin < zMin) {
            zMin = o.zMin;
        }
    }

    protected void addVertex(final LDrawPoint vertex) {

        if (vertex.x > xMax) {
            xMax = vertex.x;
        }
        if (vertex.x < xMin) {
            xMin = vertex.x;
        }

        if (vertex.y > yMax) {
            yMax = vertex.y;
        }
        if (vertex.y < yMin) {
            yMin = vertex.y;
        }

        if (vertex.z > zMax) {
            zMax = vertex.z;
        }
        if (vertex.z < zMin) {
            zMin = vertex.z;
        }
    }

    /**
     * The intervals are closed, so boxes that only touch count as overlapping: x in [0,1] and
     * [1,2] gives 0 <= 2 and 1 >= 1, which is true.
     */
    protected boolean overlap(final BoundObject bound) {

        if (xMin <= bound.xMax && xMax >= bound.xMin && yMin <= bound.yMax && yMax >= bound.yMin && zMin <= bound.zMax
                && zMax >= bound.zMin) {
            return true;
        }

        return false;
    }
}

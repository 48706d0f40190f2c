/*
 * Holds a 2D point, made directly or by dropping one coordinate of a 3D point. skipIndex 0, 1 or 2
 * removes x, y or z, and any other value throws IllegalArgumentException.
 */
package dravetro.colldet;

import dravetro.ldraw.LDrawPoint;

public class Point2D {

    public final double x;

    public final double y;

    public Point2D(final double ix, final double iy) {
        x = ix;
        y = iy;
    }

    public Point2D(final LDrawPoint p, final int skipIndex) {

        switch (skipIndex) {
        case 0:
            x = p.y;
            y = p.z;
            break;
        case 1:
            x = p.x;
            y = p.z;
            break;
        case 2:
            x = p.x;
            y = p.y;
            break;
        default:
            throw new IllegalArgumentException("index " + skipIndex);
        }
    }
}

/*
 * Decides whether two polygons overlap by projecting both onto the perpendicular of every edge of
 * each polygon. It reports overlap only when no axis separates them by more than the tolerance.
 */
package dravetro.colldet;

import java.util.List;

public class Poly2DTestSeparateAxisTheorem extends Poly2DTest
{

    @Override
    protected boolean intersect(final List<Point2D> pl1, final List<Point2D> pl2, final double tolerance)
    {
        if (overlap(pl1, pl1, pl2, tolerance) && overlap(pl2, pl1, pl2, tolerance)) {
            return true;
        }
        
        return false;
    }
    
    private static boolean overlap(final List<Point2D> edges,
            final List<Point2D> pl1, final List<Point2D> pl2, final double tolerance)
    {
        for (int i = 0; i < edges.size(); i++) {
            final Point2D p1 = edges.get(i);
            // The modulo wraps back to the first point, so the closing edge is tested too.
            final Point2D p2 = edges.get((i + 1) % edges.size());

            // The edge is rotated by 90 degrees and not normalized, so projections and the
            // tolerance comparison scale with edge length. Edge (0,0)-(2,0) gives axis (0,2).
            final double nx = p1.y - p2.y;
            final double ny = p2.x - p1.x;
            
            if (!overlap(nx, ny, pl1, pl2, tolerance)) {
                return false;
            }
        }

        return true;
    }

    private static boolean overlap(final double nx, final double ny,
            final List<Point2D> pl1, final List<Point2D> pl2, final double tolerance)
    {
        double amin = Double.MAX_VALUE;
        double amax = -Double.MAX_VALUE;
        double bmin = Double.MAX_VALUE;
        double bmax = -Double.MAX_VALUE;

        for (final Point2D v : pl1) {
            final double dot = v.x * nx + v.y * ny;

            if (dot < amin) {
                amin = dot;
            }
            if (dot > amax) {
                amax = dot;
            }
        }
        
        for (final Point2D v : pl2) {
            final double dot = v.x * nx + v.y * ny;

            if (dot < bmin) {
                bmin = dot;
            }
            if (dot > bmax) {
                bmax = dot;
            }
        }
        
        // The overlap is the intersection of the two projected intervals and must be wider than
        // tolerance. For example, [0,3] and [2,5] give width 1, which passes with tolerance 0.5
        // but not with 1.
        double min, max;
        
        min = amin > bmin ? amin : bmin;
        max = amax < bmax ? amax : bmax;

        if (min + tolerance < max) {
            return true;
        }

        return false;
    }
}

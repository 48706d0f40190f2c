/*
 * Declares a tolerance-aware overlap test for two 2D polygons.
 */
package dravetro.colldet;

import java.util.List;

public abstract class Poly2DTest
{
    protected abstract boolean intersect(final List<Point2D> pl1, final List<Point2D> pl2,
            final double tolerance);
}

/*
 * Declares a tolerance-aware intersection test for two triangles in 3D.
 */
package dravetro.colldet;

public abstract class Tri3DTest
{
    protected abstract boolean intersects(final Tri tri1, final Tri tri2,
            final double tolerance);
}

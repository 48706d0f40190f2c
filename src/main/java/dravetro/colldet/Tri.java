/*
 * Stores a triangle with its bounding box and a unit normal from (v2-v1)×(v3-v1), and measures a
 * point's signed distance from the triangle's plane.
 */
package dravetro.colldet;

import dravetro.ldraw.LDrawPoint;

class Tri extends BoundObject {

    protected final LDrawPoint v1;
    protected final LDrawPoint v2;
    protected final LDrawPoint v3;

    protected final LDrawPoint normal;

    protected Tri(final LDrawPoint iv1, final LDrawPoint iv2, final LDrawPoint iv3) {

        super(iv1, iv2, iv3);

        v1 = iv1;
        v2 = iv2;
        v3 = iv3;

        final LDrawPoint xy = v2.subtract(v1);
        final LDrawPoint xz = v3.subtract(v1);

        normal = xy.cross(xz).normalize();
    }

    /**
     * Positive on the normal side and zero on the plane.
     */
    protected double getDistance(final LDrawPoint vertex) {

        return normal.dot(vertex) - normal.dot(v1);
    }
}

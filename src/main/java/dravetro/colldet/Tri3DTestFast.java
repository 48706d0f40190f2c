/*
 * Tests two triangles for a proper crossing using only orientation determinants. Each triangle's
 * vertices are first classified against the other triangle's plane, returning false when all lie
 * on one side or on the plane. The vertex orders are then rotated and flipped into a fixed form,
 * so that two final determinants decide the result.
 */
package dravetro.colldet;

import dravetro.ldraw.LDrawPoint;

public class Tri3DTestFast extends Tri3DTest
{
    /**
     * Reports an intersection only when it is found both for the triangles as given and with each
     * triangle offset by tolerance; either check failing gives false.
     */
    @Override
    protected boolean intersects(final Tri face1, final Tri face2, final double tolerance) {

        if (intersectsMoved(face1, face2, 0.0) && intersectsMoved(face1, face2, tolerance)) {
            return true;
        }

        return false;
    }

    private boolean intersectsMoved(final Tri face1, final Tri face2, final double tolerance) {

        // With a positive tolerance, each vertex is replaced by the result of move with its own
        // face normal and -tolerance; with zero tolerance, the original points are used.
        LDrawPoint p1 = tolerance > 0.0 ? face1.v1.move(face1.normal, -tolerance) : face1.v1;
        LDrawPoint q1 = tolerance > 0.0 ? face1.v2.move(face1.normal, -tolerance) : face1.v2;
        LDrawPoint r1 = tolerance > 0.0 ? face1.v3.move(face1.normal, -tolerance) : face1.v3;

        LDrawPoint p2 = tolerance > 0.0 ? face2.v1.move(face2.normal, -tolerance) : face2.v1;
        LDrawPoint q2 = tolerance > 0.0 ? face2.v2.move(face2.normal, -tolerance) : face2.v2;
        LDrawPoint r2 = tolerance > 0.0 ? face2.v3.move(face2.normal, -tolerance) : face2.v3;

        double p1x = p1.x, p1y = p1.y, p1z = p1.z;
        double q1x = q1.x, q1y = q1.y, q1z = q1.z;
        double r1x = r1.x, r1y = r1.y, r1z = r1.z;

        double p2x = p2.x, p2y = p2.y, p2z = p2.z;
        double q2x = q2.x, q2y = q2.y, q2z = q2.z;
        double r2x = r2.x, r2y = r2.y, r2z = r2.z;

        double helpx, helpy, helpz;

        boolean swapPlane1 = false, swapPlane2 = false;

        double det1, det2, det3;
        double det4, det5, det6;
        double det7, det8;


        // The signs of det1 to det3 give the side of plane (p2, q2, r2) on which each vertex of
        // the first triangle lies.
        det1 = determinante(p2x, p2y, p2z, q2x, q2y, q2z, r2x, r2y, r2z, p1x, p1y, p1z);
        det2 = determinante(p2x, p2y, p2z, q2x, q2y, q2z, r2x, r2y, r2z, q1x, q1y, q1z);
        det3 = determinante(p2x, p2y, p2z, q2x, q2y, q2z, r2x, r2y, r2z, r1x, r1y, r1z);

        // Coplanar pairs (all zero) and pairs touching only at a vertex or edge also return false
        // here, and the same holds for det4 to det6 below.
        if (((det1 <= 0) && (det2 <= 0) && (det3 <= 0)) || ((det1 >= 0) && (det2 >= 0) && (det3 >= 0))) {

            return false;
        }

        det4 = determinante(p1x, p1y, p1z, q1x, q1y, q1z, r1x, r1y, r1z, p2x, p2y, p2z);
        det5 = determinante(p1x, p1y, p1z, q1x, q1y, q1z, r1x, r1y, r1z, q2x, q2y, q2z);
        det6 = determinante(p1x, p1y, p1z, q1x, q1y, q1z, r1x, r1y, r1z, r2x, r2y, r2z);

        if (((det4 <= 0) && (det5 <= 0) && (det6 <= 0)) || ((det4 >= 0) && (det5 >= 0) && (det6 >= 0))) {

            return false;
        }



        // Rotates the first triangle cyclically so that p1 is the vertex alone on its side;
        // rotation keeps the orientation. When p1 is alone on the negative side, swapPlane2 later
        // swaps q2 and r2, flipping the second plane so p1 ends up on its positive side.
        if ((det1 > 0) && (det2 <= 0) && (det3 <= 0)) {
        } else if ((det1 <= 0) && (det2 > 0) && (det3 <= 0)) {
            helpx = p1x;
            helpy = p1y;
            helpz = p1z;
            p1x = q1x;
            p1y = q1y;
            p1z = q1z;
            q1x = r1x;
            q1y = r1y;
            q1z = r1z;
            r1x = helpx;
            r1y = helpy;
            r1z = helpz;
        } else if ((det1 <= 0) && (det2 <= 0) && (det3 > 0)) {
            helpx = p1x;
            helpy = p1y;
            helpz = p1z;
            p1x = r1x;
            p1y = r1y;
            p1z = r1z;
            r1x = q1x;
            r1y = q1y;
            r1z = q1z;
            q1x = helpx;
            q1y = helpy;
            q1z = helpz;
        } else if ((det1 < 0) && (det2 >= 0) && (det3 >= 0)) {
            swapPlane2 = true;
        } else if ((det1 >= 0) && (det2 < 0) && (det3 >= 0)) {
            helpx = p1x;
            helpy = p1y;
            helpz = p1z;
            p1x = q1x;
            p1y = q1y;
            p1z = q1z;
            q1x = r1x;
            q1y = r1y;
            q1z = r1z;
            r1x = helpx;
            r1y = helpy;
            r1z = helpz;
            swapPlane2 = true;
        } else if ((det1 >= 0) && (det2 >= 0) && (det3 < 0)) {
            helpx = p1x;
            helpy = p1y;
            helpz = p1z;
            p1x = r1x;
            p1y = r1y;
            p1z = r1z;
            r1x = q1x;
            r1y = q1y;
            r1z = q1z;
            q1x = helpx;
            q1y = helpy;
            q1z = helpz;
            swapPlane2 = true;
        } else {
            // The early return leaves at least one strictly positive and one strictly negative
            // value, so every finite combination matches a branch. This print is reached only for
            // values such as NaN, and the vertex order then stays unchanged.
            System.out.println("kein Fall f\u00fcr det1-3 gefunden!");
        }


        // Applies the same reordering to the second triangle against the first plane, setting
        // swapPlane1.
        if ((det4 > 0) && (det5 <= 0) && (det6 <= 0)) {
        } else if ((det4 <= 0) && (det5 > 0) && (det6 <= 0)) {
            helpx = p2x;
            helpy = p2y;
            helpz = p2z;
            p2x = q2x;
            p2y = q2y;
            p2z = q2z;
            q2x = r2x;
            q2y = r2y;
            q2z = r2z;
            r2x = helpx;
            r2y = helpy;
            r2z = helpz;
        } else if ((det4 <= 0) && (det5 <= 0) && (det6 > 0)) {
            helpx = p2x;
            helpy = p2y;
            helpz = p2z;
            p2x = r2x;
            p2y = r2y;
            p2z = r2z;
            r2x = q2x;
            r2y = q2y;
            r2z = q2z;
            q2x = helpx;
            q2y = helpy;
            q2z = helpz;
        } else if ((det4 < 0) && (det5 >= 0) && (det6 >= 0)) {
            swapPlane1 = true;
        } else if ((det4 >= 0) && (det5 < 0) && (det6 >= 0)) {
            helpx = p2x;
            helpy = p2y;
            helpz = p2z;
            p2x = q2x;
            p2y = q2y;
            p2z = q2z;
            q2x = r2x;
            q2y = r2y;
            q2z = r2z;
            r2x = helpx;
            r2y = helpy;
            r2z = helpz;
            swapPlane1 = true;
        } else if ((det4 >= 0) && (det5 >= 0) && (det6 < 0)) {
            helpx = p2x;
            helpy = p2y;
            helpz = p2z;
            p2x = r2x;
            p2y = r2y;
            p2z = r2z;
            r2x = q2x;
            r2y = q2y;
            r2z = q2z;
            q2x = helpx;
            q2y = helpy;
            q2z = helpz;
            swapPlane1 = true;
        } else {
            System.out.println("kein Fall f\u00fcr det4-6 gefunden");
        }

        // Swapping q and r leaves p in place, so the lone vertex chosen above is kept while that
        // triangle's orientation reverses.
        if (swapPlane1) {
            helpx = q1x;
            helpy = q1y;
            helpz = q1z;
            q1x = r1x;
            q1y = r1y;
            q1z = r1z;
            r1x = helpx;
            r1y = helpy;
            r1z = helpz;
        }

        if (swapPlane2) {
            helpx = q2x;
            helpy = q2y;
            helpz = q2z;
            q2x = r2x;
            q2y = r2y;
            q2z = r2z;
            r2x = helpx;
            r2y = helpy;
            r2z = helpz;
        }

        // With both triangles in this form, det7 and det8 must both be strictly negative. A zero,
        // as from touching ends, yields false.
        det7 = determinante(p1x, p1y, p1z, q1x, q1y, q1z, p2x, p2y, p2z, q2x, q2y, q2z);
        det8 = determinante(p1x, p1y, p1z, r1x, r1y, r1z, r2x, r2y, r2z, p2x, p2y, p2z);

        if ((det7 < 0) && (det8 < 0)) {
            return true;
        }

        return false;
    }

    /**
     * Determinant of the rows a-d, b-d and c-d, which is six times the signed volume of
     * tetrahedron abcd. Its sign tells on which side of the plane through a, b and c the point d
     * lies, relative to the winding of a, b, c.
     */
    private double determinante(final double ax, final double ay, final double az, final double bx, final double by,
            final double bz,
            final double cx, final double cy, final double cz, final double dx, final double dy, final double dz) {
        final double a11 = ax - dx;
        final double a12 = ay - dy;
        final double a13 = az - dz;

        final double a21 = bx - dx;
        final double a22 = by - dy;
        final double a23 = bz - dz;

        final double a31 = cx - dx;
        final double a32 = cy - dy;
        final double a33 = cz - dz;

        return a11 * a22 * a33 + a12 * a23 * a31 + a13 * a21 * a32
                - (a31 * a22 * a13 + a32 * a23 * a11 + a33 * a21 * a12);
    }
}

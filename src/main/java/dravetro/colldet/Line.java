/*
 * Represents an infinite 3D line as an anchor point and a unit direction. It is built either as
 * the line where two triangle planes meet or from a direction and a point. It gives signed
 * distances of points from the anchor and the point where another line crosses it.
 */
package dravetro.colldet;

import dravetro.ldraw.LDrawPoint;

class Line {

    private final LDrawPoint point;

    private final LDrawPoint direction;

    private static final double TOL = 1E-4;

    protected Line(final Tri face1, final Tri face2) throws UnexpectedCaseException {
        
        final LDrawPoint normalFace1 = face1.normal;
        final LDrawPoint normalFace2 = face2.normal;

        // Tri normalizes its normals, so the length of their cross product is the sine of the
        // angle between the planes; below TOL the planes count as parallel.
        final LDrawPoint cross = normalFace1.cross(normalFace2);

        if (cross.length() < TOL) {
            throw new UnexpectedCaseException("faces are coplanar");
        }

        // Each plane is taken as n·x + d = 0, with d = -n·v1.
        final double d1 = -normalFace1.dot(face1.v1);
        final double d2 = -normalFace2.dot(face2.v1);

        final double nx, ny, nz;

        // One coordinate is fixed at zero and the other two are solved by Cramer's rule, whose
        // determinant is that component of the cross product. For example, normals (0,0,1) and
        // (1,0,0) through planes z=0 and x=1 give cross (0,1,0); the y branch then yields point
        // (1,0,0).
        if (Math.abs(cross.x) > TOL) {
            nx = 0.0;
            ny = (d2*normalFace1.z - d1*normalFace2.z) / cross.x;
            nz = (d1*normalFace2.y - d2*normalFace1.y) / cross.x;

        } else if (Math.abs(cross.y) > TOL) {
            nx = (d1*normalFace2.z - d2*normalFace1.z) / cross.y;
            ny = 0.0;
            nz = (d2*normalFace1.x - d1*normalFace2.x) / cross.y;

        } else {
            nx = (d2*normalFace1.y - d1*normalFace2.y) / cross.z;
            ny = (d1*normalFace2.x - d2*normalFace1.x) / cross.z;
            nz = 0.0;
        }

        point = new LDrawPoint(nx, ny, nz);
        direction = cross.normalize();
    }

    protected Line(final LDrawPoint idirection, final LDrawPoint ipoint) {

        direction = idirection.normalize();

        point = ipoint;
    }

    /**
     * Returns the Euclidean distance from the anchor, negated when the point lies behind the
     * direction. Anchor (1,0,0), direction (0,1,0) and point (1,-3,0) give -3.
     */
    protected double computePointToPointDistance(final LDrawPoint otherPoint) {

        final double distance = otherPoint.distance(point);

        final LDrawPoint vec = otherPoint.subtract(point).normalize();

        if (vec.dot(direction) < 0.0) {
            return -distance;
        }

        return distance;
    }

    protected LDrawPoint computeLineIntersection(final Line otherLine) {


        final LDrawPoint linePoint = otherLine.point;
        final LDrawPoint lineDirection = otherLine.direction;

        // c1, c2 and c3 are the magnitudes of the components of the cross product of the two
        // directions; all zero means the lines are parallel.
        final double c1 = Math.abs(direction.y * lineDirection.x - direction.x * lineDirection.y);
        final double c2 = Math.abs(-direction.x * lineDirection.z + direction.z * lineDirection.x);
        final double c3 = Math.abs(-direction.z * lineDirection.y + direction.y * lineDirection.z);

        if (c1 == 0 && c2 == 0 && c3 == 0) {
            return null;
        }

        final double t;

        // Divides by the largest magnitude, solving the pair of coordinate equations it belongs to
        // (x and y for c1) for the parameter t along this line.
        if (c1 > c2 && c1 > c3) {
            t = (-point.y * lineDirection.x + linePoint.y * lineDirection.x + lineDirection.y * point.x
                    - lineDirection.y * linePoint.x)
                    / (direction.y * lineDirection.x - direction.x * lineDirection.y);

        } else if (c2 > c3) {

            t = -(-lineDirection.z * point.x + lineDirection.z * linePoint.x + lineDirection.x * point.z
                    - lineDirection.x * linePoint.z)
                    / (-direction.x * lineDirection.z + direction.z * lineDirection.x);
        } else {

            t = (point.z * lineDirection.y - linePoint.z * lineDirection.y - lineDirection.z * point.y
                    + lineDirection.z * linePoint.y)
                    / (-direction.z * lineDirection.y + direction.y * lineDirection.z);
        }

        return new LDrawPoint(point.x + direction.x * t, point.y + direction.y * t, point.z + direction.z * t);
    }
}

/*
 * Turns a triangle's crossing with a line into an interval of signed distances along that line,
 * using the signs of the vertices against another plane. A zero-sign vertex gives one end, and
 * each edge whose ends have opposite signs gives one end at its crossing point. Exactly two ends
 * are required; fewer or more throw UnexpectedCaseException.
 */
package dravetro.colldet;

import dravetro.ldraw.LDrawPoint;

class LineSeg {

    private final Line line;

    private int index;

    private double startDist;

    private double endDist;

    protected LineSeg(final Line rline, final Tri face, final int sign1, final int sign2, final int sign3)
            throws UnexpectedCaseException {

        line = rline;
        index = 0;

        // Because of the else-if chain, only the first zero-sign vertex is taken.
        if (sign1 == 0) {
            setVertex(face.v1);
        } else if (sign2 == 0) {
            setVertex(face.v2);
        } else if (sign3 == 0) {
            setVertex(face.v3);
        }


        // For signs in -1, 0 and 1, the XOR is -2 only for a 1/-1 pair: 1 ^ -1 = -2, while 1 ^ 1
        // and -1 ^ -1 give 0.
        if ((sign1 ^ sign2) == -2) {
            setEdge(face.v1, face.v2);
        }

        if ((sign2 ^ sign3) == -2) {
            setEdge(face.v2, face.v3);
        }

        if ((sign1 ^ sign3) == -2) {
            setEdge(face.v3, face.v1);
        }


        if (index < 2) {
            throw new UnexpectedCaseException("less than two vertices in LineSeg");
        }

    }

    protected double getStartDistance() {
        return startDist;
    }

    protected double getEndDistance() {
        return endDist;
    }

    private void setVertex(final LDrawPoint vertex) throws UnexpectedCaseException {

        final double dist = line.computePointToPointDistance(vertex);

        if (index == 0) {
            startDist = dist;
            index++;
        } else if (index == 1) {
            endDist = dist;
            index++;

            // Keeps startDist <= endDist, whichever end was found first.
            if (startDist > endDist) {
                swapEnds();
            }
        } else {
            throw new UnexpectedCaseException("more than two vertices in segment.setVertex");
        }
    }

    private void setEdge(final LDrawPoint vertex1, final LDrawPoint vertex2) throws UnexpectedCaseException {

        final LDrawPoint edgeDirection = vertex2.subtract(vertex1);
        final Line edgeLine = new Line(edgeDirection, vertex1);
        final LDrawPoint pos = line.computeLineIntersection(edgeLine);

        if (pos == null) {
            throw new UnexpectedCaseException("intersecting face vertices do not intersect");
        }

        setVertex(pos);
    }

    private void swapEnds() {

        final double distTemp;

        distTemp = startDist;
        startDist = endDist;
        endDist = distTemp;

    }
}

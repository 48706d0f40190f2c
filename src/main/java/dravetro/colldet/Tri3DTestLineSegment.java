/*
 * Decides whether two triangles intersect within a tolerance. Each triangle's vertices are
 * classified against the other's plane. Only when both triangles straddle the other's plane is the
 * planes' common line built, each triangle cut to a segment along it, and the two segments tested
 * for overlap. An UnexpectedCaseException is logged and counted as no intersection.
 */
package dravetro.colldet;

public class Tri3DTestLineSegment extends Tri3DTest {

  @Override
  protected boolean intersects(Tri face1, Tri face2, double tolerance) {

    // classify the vertices of face1 against the plane of face2
    double distFace1Vert1 = face2.getDistance(face1.v1);
    double distFace1Vert2 = face2.getDistance(face1.v2);
    double distFace1Vert3 = face2.getDistance(face1.v3);
    // Distances within plus or minus tolerance count as on the plane (0); with tolerance 0.01,
    // 0.005 gives 0 and -0.2 gives -1.
    int signFace1Vert1 =
        (distFace1Vert1 > tolerance ? 1 : (distFace1Vert1 < -tolerance ? -1 : 0));
    int signFace1Vert2 =
        (distFace1Vert2 > tolerance ? 1 : (distFace1Vert2 < -tolerance ? -1 : 0));
    int signFace1Vert3 =
        (distFace1Vert3 > tolerance ? 1 : (distFace1Vert3 < -tolerance ? -1 : 0));

    // 1 ^ -1 == -2: some pair of vertices lies strictly on opposite sides
    if ((signFace1Vert1 ^ signFace1Vert2) == -2
        || (signFace1Vert2 ^ signFace1Vert3) == -2
        || (signFace1Vert1 ^ signFace1Vert3) == -2) {

      // classify the vertices of face2 against the plane of face1
      double distFace2Vert1 = face1.getDistance(face2.v1);
      double distFace2Vert2 = face1.getDistance(face2.v2);
      double distFace2Vert3 = face1.getDistance(face2.v3);
      int signFace2Vert1 =
          (distFace2Vert1 > tolerance ? 1 : (distFace2Vert1 < -tolerance ? -1 : 0));
      int signFace2Vert2 =
          (distFace2Vert2 > tolerance ? 1 : (distFace2Vert2 < -tolerance ? -1 : 0));
      int signFace2Vert3 =
          (distFace2Vert3 > tolerance ? 1 : (distFace2Vert3 < -tolerance ? -1 : 0));
      // Pairs involving 0 give 1 or -1, never -2, so vertices only touching a plane don't make the
      // test pass.
      if ((signFace2Vert1 ^ signFace2Vert2) == -2
          || (signFace2Vert2 ^ signFace2Vert3) == -2
          || (signFace2Vert1 ^ signFace2Vert3) == -2) {

        try {
          // Both segments are measured along this one line, so their distances can be compared.
          Line line = new Line(face1, face2);
          LineSeg segment1 = new LineSeg(line, face1,
              signFace1Vert1, signFace1Vert2, signFace1Vert3);
          LineSeg segment2 = new LineSeg(line, face2,
              signFace2Vert1, signFace2Vert2, signFace2Vert3);
          if (!intersects(segment1, segment2, tolerance))
            return false;
        } catch (UnexpectedCaseException e) {
          System.err.println("intersectingFaces reported unexpected case");
          e.printStackTrace();
          return false;
        }
        return true;

      }
    }
    return false;
  }

  private boolean intersects(LineSeg s1, LineSeg s2, double tolerance) {
    // Overlap must exceed tolerance at both ends: s1 ending at 2 and s2 starting at 1.99 with
    // tolerance 0.05 fails, since 2 is not above 2.04.
    if (s1.getEndDistance() > s2.getStartDistance() + tolerance
        && s1.getStartDistance() < s2.getEndDistance() - tolerance)
      return true;
    else
      return false;
  }
  
}

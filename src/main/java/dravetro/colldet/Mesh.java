/*
 * Holds a triangle mesh whose bounding box grows as triangles are added. The mesh is written and
 * read as a count followed by nine doubles per triangle. It counts intersecting triangle pairs
 * between two meshes, filtering by box overlap at mesh, face and pair level. Coplanar pairs then
 * go to a 2D separating-axis test on projected vertices, and the rest go to a 3D triangle test.
 */
package dravetro.colldet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import dravetro.ldraw.LDrawPoint;

public class Mesh extends BoundObject {

    private static final Tri3DTest TRITEST = new Tri3DTestLineSegment();

    private static final Poly2DTest POLYTEST = new Poly2DTestSeparateAxisTheorem();

    private final ArrayList<Tri> faces = new ArrayList<Tri>();

    public void dump(final ObjectOutputStream out) throws IOException {

        // The format is the face count, then v1, v2 and v3, each as x, y, z; load must read in
        // exactly this order.
        out.writeInt(faces.size());

        for (final Tri f : faces) {
            out.writeDouble(f.v1.x);
            out.writeDouble(f.v1.y);
            out.writeDouble(f.v1.z);

            out.writeDouble(f.v2.x);
            out.writeDouble(f.v2.y);
            out.writeDouble(f.v2.z);

            out.writeDouble(f.v3.x);
            out.writeDouble(f.v3.y);
            out.writeDouble(f.v3.z);
        }
    }

    public static Mesh load(final ObjectInputStream in) throws IOException {

        // Rebuilding through addTri recomputes each normal and the mesh box, since neither is
        // stored.
        final Mesh me = new Mesh();

        final int size = in.readInt();

        for (int i = 0; i < size; i++) {
            final LDrawPoint v1 = new LDrawPoint(in.readDouble(), in.readDouble(), in.readDouble());
            final LDrawPoint v2 = new LDrawPoint(in.readDouble(), in.readDouble(), in.readDouble());
            final LDrawPoint v3 = new LDrawPoint(in.readDouble(), in.readDouble(), in.readDouble());

            me.addTri(v1, v2, v3);
        }

        return me;
    }

    public void addTri(final LDrawPoint v1, final LDrawPoint v2, final LDrawPoint v3) {

        final Tri face = new Tri(v1, v2, v3);

        faces.add(face);
        addBound(face);
    }

    /**
     * Counts face pairs, not faces: one face crossing two others adds 2. With
     * stopOnFirstIntersection the result is only 1 or 0.
     */
    public int countIntersectingFaces(final Mesh object, final double tolerance,
            final boolean stopOnFirstIntersection) {

        int count = 0;

        if (!overlap(object)) {
            return count;
        }

        for (final Tri face1 : faces) {

            if (!face1.overlap(object)) {
                continue;
            }

            for (final Tri face2 : object.faces) {

                if (!face1.overlap(face2)) {
                    continue;
                }

                // The normals are unit length, so the dot product is the cosine of the angle
                // between the faces.
                final double angle = face1.normal.dot(face2.normal);

                // faces with opposite normals are not checked
                if (angle < -0.999) {
                    continue;
                }

                // Same-facing parallel pairs count only when all six vertex-to-plane distances are
                // under tolerance. Parallel pairs farther apart reach neither test and are never
                // counted.
                if (angle > 0.999) {


                    final double distFace1Vert1 = face2.getDistance(face1.v1);
                    final double distFace1Vert2 = face2.getDistance(face1.v2);
                    final double distFace1Vert3 = face2.getDistance(face1.v3);

                    final double distFace2Vert1 = face1.getDistance(face2.v1);
                    final double distFace2Vert2 = face1.getDistance(face2.v2);
                    final double distFace2Vert3 = face1.getDistance(face2.v3);

                    if ((Math.abs(distFace1Vert1) < tolerance) && (Math.abs(distFace1Vert2) < tolerance)
                            && (Math.abs(distFace1Vert3) < tolerance) && (Math.abs(distFace2Vert1) < tolerance)
                            && (Math.abs(distFace2Vert2) < tolerance) && (Math.abs(distFace2Vert3) < tolerance)) {

                        // Drops the axis of the largest normal component so the projection does
                        // not flatten the triangles. Normal (0.1, 0.2, 0.97) sets skip to 1 and
                        // then 2, projecting onto x and y. On ties the lower axis is kept.
                        int skip = 0;

                        final double mx = Math.abs(face1.normal.x);
                        final double my = Math.abs(face1.normal.y);
                        final double mz = Math.abs(face1.normal.z);

                        if (my > mx) {
                            skip = 1;
                        }

                        if (mz > (skip == 0 ? mx : my)) {
                            skip = 2;
                        }

                        final ArrayList<Point2D> f1 = new ArrayList<Point2D>();
                        f1.add(new Point2D(face1.v1, skip));
                        f1.add(new Point2D(face1.v2, skip));
                        f1.add(new Point2D(face1.v3, skip));

                        final ArrayList<Point2D> f2 = new ArrayList<Point2D>();
                        f2.add(new Point2D(face2.v1, skip));
                        f2.add(new Point2D(face2.v2, skip));
                        f2.add(new Point2D(face2.v3, skip));

                        if (POLYTEST.intersect(f1, f2, tolerance)) {
                        	if (stopOnFirstIntersection) {
                        		return 1;
                        	}
                        	count++;
                        }

                        continue;
                    }
                } else {

                    if (TRITEST.intersects(face1, face2, tolerance)) {
                    	if (stopOnFirstIntersection) {
                    		return 1;
                    	}
                    	count++;
                    }
                }
            }
        }
        
        return count;
    }
}

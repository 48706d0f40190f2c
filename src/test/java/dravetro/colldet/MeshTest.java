package dravetro.colldet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import dravetro.ldraw.LDrawPoint;

class MeshTest {

	/** An axis-aligned box from (x,y,z) with the edge length s, as twelve outward triangles. */
	static Mesh box(double x, double y, double z, double s) {
		Mesh m = new Mesh();
		double[][] c = new double[8][];
		for (int i = 0; i < 8; i++)
			c[i] = new double[] { x + ((i & 1) * s), y + ((i >> 1 & 1) * s), z + ((i >> 2 & 1) * s) };
		int[][] quads = { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 } };
		for (int[] q: quads) {
			LDrawPoint[] p = new LDrawPoint[4];
			for (int i = 0; i < 4; i++)
				p[i] = new LDrawPoint(c[q[i]][0], c[q[i]][1], c[q[i]][2]);
			m.addTri(p[0], p[1], p[2]);
			m.addTri(p[2], p[3], p[0]);
		}
		return m;
	}

	@Test
	void findsInterpenetratingBoxesButNotTouchingOnes() {
		Mesh a = box(0, 0, 0, 20);
		assertTrue(a.countIntersectingFaces(box(10, 5, 5, 20), 0.1, false) > 0);
		assertEquals(1, a.countIntersectingFaces(box(10, 5, 5, 20), 0.1, true));
		assertEquals(0, a.countIntersectingFaces(box(20, 0, 0, 20), 0.1, false));
		assertEquals(0, a.countIntersectingFaces(box(0, -20, 0, 20), 0.1, false));
	}
}

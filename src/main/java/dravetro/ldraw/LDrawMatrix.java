package dravetro.ldraw;

/**
 * An immutable LDraw placement: a 3x3 matrix (rows a b c, d e f, g h i) and the translation x y z.
 */
public class LDrawMatrix {
	public static final LDrawMatrix ID = new LDrawMatrix(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);

	public final double a, b, c, x, d, e, f, y, g, h, i, z;
	/**
	 * Determinant of the 3x3 part; negative for a mirroring placement.
	 */
	public final double det;

	public LDrawMatrix(double a, double b, double c, double x, double d, double e, double f, double y,
			double g, double h, double i, double z) {
		this.a = a; this.b = b; this.c = c; this.x = x;
		this.d = d; this.e = e; this.f = f; this.y = y;
		this.g = g; this.h = h; this.i = i; this.z = z;
		det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
	}

	public LDrawPoint apply(LDrawPoint p) {
		return new LDrawPoint(a * p.x + b * p.y + c * p.z + x, d * p.x + e * p.y + f * p.z + y,
				g * p.x + h * p.y + i * p.z + z);
	}

	/**
	 * Returns the placement that applies <code>m</code> first and this one after it.
	 */
	public LDrawMatrix multiply(LDrawMatrix m) {
		return new LDrawMatrix(
				a * m.a + b * m.d + c * m.g, a * m.b + b * m.e + c * m.h, a * m.c + b * m.f + c * m.i, a * m.x + b * m.y + c * m.z + x,
				d * m.a + e * m.d + f * m.g, d * m.b + e * m.e + f * m.h, d * m.c + e * m.f + f * m.i, d * m.x + e * m.y + f * m.z + y,
				g * m.a + h * m.d + i * m.g, g * m.b + h * m.e + i * m.h, g * m.c + h * m.f + i * m.i, g * m.x + h * m.y + i * m.z + z);
	}
}

package dravetro.ldraw;

/**
 * An immutable point or vector in LDraw coordinates.
 */
public class LDrawPoint {
	public final double x, y, z;

	public LDrawPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public LDrawPoint subtract(LDrawPoint p) {
		return new LDrawPoint(x - p.x, y - p.y, z - p.z);
	}

	public LDrawPoint cross(LDrawPoint p) {
		return new LDrawPoint(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x);
	}

	public double dot(LDrawPoint p) {
		return x * p.x + y * p.y + z * p.z;
	}

	public double length() {
		return Math.sqrt(dot(this));
	}

	/**
	 * Returns the vector scaled to length 1 (a zero vector stays as it is).
	 */
	public LDrawPoint normalize() {
		double l = length();
		return l == 0.0 ? this : new LDrawPoint(x / l, y / l, z / l);
	}

	public double distance(LDrawPoint p) {
		return subtract(p).length();
	}

	/**
	 * Returns this point moved along <code>direction</code> by <code>amount</code> times its length.
	 */
	public LDrawPoint move(LDrawPoint direction, double amount) {
		return new LDrawPoint(x + direction.x * amount, y + direction.y * amount, z + direction.z * amount);
	}

	public LDrawPoint midTo(LDrawPoint p) {
		return new LDrawPoint((x + p.x) / 2, (y + p.y) / 2, (z + p.z) / 2);
	}
}

/*
 * Packs and unpacks 32-bit ARGB colors, converting between 0..1 channel doubles and 8-bit fields,
 * and derives an edge color that keeps a face color's alpha.
 */
package dravetro.util;

public class ColorHelper {

	public static int getARgb(int rgb, int a) {
		// Masking to 24 bits discards any alpha already in rgb, so the given alpha replaces it.
		return (rgb & 0xffffff) + (a << 24);
	}
	
	public static int getARgb(double r, double g, double b, double a ) {
		// Adding 0.5 rounds to nearest; the mask wraps out-of-range input, e.g. 1.2 gives 306 &
		// 0xff = 50.
		int ri = (int)((r * 255.0) + 0.5) & 0xff;
		int gi = (int)((g * 255.0) + 0.5) & 0xff;
		int bi = (int)((b * 255.0) + 0.5) & 0xff;
		int ai = (int)((a * 255.0) + 0.5) & 0xff;
		return (ai << 24) | (ri << 16) | (gi << 8) | bi;
	}
	
	public static double getR(int argb) { 
		return ((argb >>> 16) & 0xff) / 255.0;
	}

	public static double getG(int argb) { 
		return ((argb >>> 8) & 0xff) / 255.0;
	}
	
	public static double getB(int argb) { 
		return (argb & 0xff) / 255.0;
	}
	
	public static double getA(int argb) { 
		// The unsigned shift keeps alpha 255 at 1.0 instead of a negative value.
		return (argb >>> 24) / 255.0;
	}
	
	public static int calcEdgeForFace(int faceARgb) {
		
		double r = getR(faceARgb);
		double g = getG(faceARgb);
		double b = getB(faceARgb);
		int ai = (int)(getA(faceARgb) * 255.0 + 0.5);
		
		// bright faces get a mid-gray edge, dark faces a dark-gray edge
		if ( (r + g + b) > 0.3)
			return getARgb((128 << 16) + (128 << 8) + 128, ai);
		else
			return getARgb((51 << 16) + (51 << 8) + 51, ai);

	}

}

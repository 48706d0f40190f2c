/*
 * Formats an integer counted in thousandths as a decimal string without trailing zeros, e.g. -1500
 * becomes "-1.5".
 */
package dravetro.util;

public class FixedNumberHelper {

	public static String getFixedPointLimited(int value) {
		String res = "";
		if(value < 0) {
			res = "-";
			value = -value;
		}
		res += Integer.toString(value/1000);
		// Whole thousands, e.g. 2000, print as "2" with no point.
		if (value % 1000 != 0 )
		{
			res += ".";
			value = value % 1000;
			res += Integer.toString(value / 100);
			if (value % 100 != 0)
			{
				value = value % 100;
				res += Integer.toString(value / 10);
				if (value % 10 != 0) {
					res += Integer.toString(value % 10);
				}
			}
		}
		return res;
	}

}

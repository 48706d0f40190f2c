package dravetro.context;

import java.util.List;

/**
 * A hint of a colour, such as its number in another catalogue ("BLID", "5").
 */
public class LDICColorHint {
	public final String key;
	public final String value;

	public LDICColorHint(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Returns one "key: value" line per hint.
	 */
	public static String hintsToString(List<LDICColorHint> hints) {
		StringBuilder sb = new StringBuilder();
		for (LDICColorHint h: hints) {
			if (sb.length() > 0)
				sb.append("\n"); //$NON-NLS-1$
			sb.append(h.key).append(": ").append(h.value); //$NON-NLS-1$
		}
		return sb.toString();
	}
}

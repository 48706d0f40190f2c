package dravetro.base;

/**
 * Basic program information.
 */
public class LDIBase {
	private static final String VERSION = "1.0.0"; //$NON-NLS-1$

	public static String getVersion() {
		return VERSION;
	}
}

package dravetro.ldraw;

/**
 * A line's content could not be converted.
 */
public class LDrawConvertException extends Exception {
	private static final long serialVersionUID = 1L;

	public LDrawConvertException(String message) {
		super(message);
	}

	public LDrawConvertException(Throwable cause) {
		super(cause);
	}
}

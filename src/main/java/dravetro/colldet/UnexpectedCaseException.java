package dravetro.colldet;

/**
 * A geometric case the collision tests do not expect.
 */
public class UnexpectedCaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnexpectedCaseException(String message) {
		super(message);
	}
}

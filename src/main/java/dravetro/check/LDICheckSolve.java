package dravetro.check;

/**
 * A way out of a check's finding: either a fix that changes the part, or a hint for the user.
 */
public abstract class LDICheckSolve {
	public final String acronym;
	public final String info;

	public LDICheckSolve(String acronym, String info) {
		this.acronym = acronym;
		this.info = info;
	}

	public abstract boolean isFix();

	/**
	 * Applies the fix to the part in memory and returns the number of lines changed.
	 */
	public abstract int fix();
}

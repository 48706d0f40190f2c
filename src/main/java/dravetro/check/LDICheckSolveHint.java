package dravetro.check;

/**
 * A solver that only tells the user what to do.
 */
public class LDICheckSolveHint extends LDICheckSolve {

	public LDICheckSolveHint(String acronym, String info) {
		super(acronym, info);
	}

	@Override
	public boolean isFix() {
		return false;
	}

	@Override
	public int fix() {
		return 0;
	}
}

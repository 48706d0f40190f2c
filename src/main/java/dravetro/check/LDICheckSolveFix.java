package dravetro.check;

/**
 * A solver that changes the part in memory when its fix is called.
 */
public abstract class LDICheckSolveFix extends LDICheckSolve {

	public LDICheckSolveFix(String acronym, String info) {
		super(acronym, info);
	}

	@Override
	public boolean isFix() {
		return true;
	}
}

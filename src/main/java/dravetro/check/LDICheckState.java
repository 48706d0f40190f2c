package dravetro.check;

/**
 * Rating of a check, from not checked to error; a later constant is worse than an earlier one.
 */
public enum LDICheckState {
	IGN(0xFF808080), OK(0xFF00C000), HINT(0xFF0060FF), WARN(0xFFFFD000), ERROR(0xFFFF0000);

	/**
	 * Colour shown for the state, as ARGB.
	 */
	public final int argbCol;

	private LDICheckState(int argbCol) {
		this.argbCol = argbCol;
	}

	/**
	 * Returns the worse of this and the other state.
	 */
	public LDICheckState combine(LDICheckState other) {
		return other.ordinal() > ordinal() ? other : this;
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}

package dravetro.ext;

/**
 * A Rebrickable set, by its set number.
 */
public class LDIEARebrickableSet extends LDIExternalAction {
	public final String set;

	public LDIEARebrickableSet(String set) {
		this.set = set;
	}

	@Override
	public LDIExternalActionType getType() {
		return LDIExternalActionType.RB_SET;
	}
}

package dravetro.ext;

/**
 * An LDraw part in a colour and an amount.
 */
public class LDIEAPart extends LDIExternalAction {
	/**
	 * The LDraw file name, ending in ".dat".
	 */
	public final String part;
	public final String desc;
	public final int colId;
	public final int amount;

	public LDIEAPart(String part, String desc, int colId, int amount) {
		this.part = part;
		this.desc = desc;
		this.colId = colId;
		this.amount = amount;
	}

	@Override
	public LDIExternalActionType getType() {
		return LDIExternalActionType.PART;
	}
}

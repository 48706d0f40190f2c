package dravetro.ext;

/**
 * A Bricklink catalog item, by its item id.
 */
public class LDIEABricklinkItem extends LDIExternalAction {
	public final int item;

	public LDIEABricklinkItem(int item) {
		this.item = item;
	}

	@Override
	public LDIExternalActionType getType() {
		return LDIExternalActionType.BL_ITEM;
	}
}

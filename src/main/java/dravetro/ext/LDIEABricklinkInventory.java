package dravetro.ext;

/**
 * A Bricklink set inventory, by the set's item number.
 */
public class LDIEABricklinkInventory extends LDIExternalAction {
	public final String inventory;

	public LDIEABricklinkInventory(String inventory) {
		this.inventory = inventory;
	}

	@Override
	public LDIExternalActionType getType() {
		return LDIExternalActionType.BL_INVENTORY;
	}
}

package dravetro.ext;

/**
 * A Rebrickable set inventory, by the set number.
 */
public class LDIEARebrickableInventory extends LDIExternalAction {
	public final String inventory;

	public LDIEARebrickableInventory(String inventory) {
		this.inventory = inventory;
	}

	@Override
	public LDIExternalActionType getType() {
		return LDIExternalActionType.RB_INVENTORY;
	}
}

package dravetro.data;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawPart;

/**
 * An item of the workspace: a file, a loose part or a part list.
 */
public abstract class LDIData {

	public abstract String getName();

	public void setName(String name) {
	}

	public boolean isRenameable() {
		return false;
	}

	public int getColId() {
		return -1;
	}

	public void setColId(int colId) {
	}

	public int getAmount() {
		return 1;
	}

	public void setAmount(int amount) {
	}

	/**
	 * Whether colour and amount can be changed.
	 */
	public boolean isAdjustable() {
		return false;
	}

	public LDrawPart getPart(LDIContext ctx) {
		return null;
	}

	public LDIDPartList getPartList(LDIContext ctx) {
		return null;
	}

	public boolean isRenderable(LDIContext ctx) {
		return getPart(ctx) != null;
	}

	/**
	 * The description of the item's part, <code>null</code> without one.
	 */
	public String getDescription(LDIContext ctx) {
		LDrawPart part = getPart(ctx);
		return part != null ? part.description : null;
	}

	/**
	 * Forgets what was read, so that it is read again.
	 */
	public void refresh() {
	}
}

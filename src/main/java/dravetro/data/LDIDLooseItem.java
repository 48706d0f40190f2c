/*
 * A lot of one library part: a name, a colour id and an amount, each of which can be changed, plus
 * an origin fixed at construction. The part itself is not stored but looked up by name in the
 * context whenever it is asked for.
 */
package dravetro.data;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * A library part in a colour and an amount, alone or as a lot of a part list.
 */
public class LDIDLooseItem extends LDIData {
	public final LDrawPartOrigin origin;
	private String name;
	private int colId;
	private int amount;

	public LDIDLooseItem(String name, int colId, int amount) {
		// A lot made without an origin counts as UNRESOLVED.
		this(name, colId, amount, LDrawPartOrigin.UNRESOLVED);
	}

	public LDIDLooseItem(String name, int colId, int amount, LDrawPartOrigin origin) {
		this.name = name;
		this.colId = colId;
		this.amount = amount;
		this.origin = origin;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean isRenameable() {
		return true;
	}

	@Override
	public int getColId() {
		return colId;
	}

	@Override
	public void setColId(int colId) {
		this.colId = colId;
	}

	@Override
	public int getAmount() {
		return amount;
	}

	@Override
	public void setAmount(int amount) {
		this.amount = amount;
	}

	@Override
	public boolean isAdjustable() {
		return true;
	}

	@Override
	public LDrawPart getPart(LDIContext ctx) {
		// No owner and no logger are passed, so a renamed lot resolves its new name on the next
		// call.
		return ctx.getPart(null, name, null);
	}
}

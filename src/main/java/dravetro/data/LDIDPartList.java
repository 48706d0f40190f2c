package dravetro.data;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawPartOrigin;
import dravetro.util.StringNumberComparator;

/**
 * A list of lots: parts in a colour and an amount.
 */
public class LDIDPartList extends LDIData {
	private final ArrayList<LDIDLooseItem> parts = new ArrayList<>();
	private final boolean fixed;
	private String name;

	public LDIDPartList(String name) {
		this(name, false);
	}

	LDIDPartList(String name, boolean fixed) {
		this.name = name;
		this.fixed = fixed;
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

	/**
	 * Whether the list is made from a file and cannot be changed.
	 */
	public boolean isFixed() {
		return fixed;
	}

	@Override
	public LDIDPartList getPartList(LDIContext ctx) {
		return this;
	}

	public List<LDIDLooseItem> getSubElements(LDIContext ctx) {
		return parts;
	}

	/**
	 * Adds the amount to the lot of the same name and colour, or appends a new lot.
	 */
	public void addPart(String name, int colId, int amount, LDrawPartOrigin origin, boolean sort) {
		LDIDLooseItem lot = null;
		for (LDIDLooseItem li: parts)
			if (li.getName().equals(name) && li.getColId() == colId)
				lot = li;
		if (lot != null)
			lot.setAmount(lot.getAmount() + amount);
		else
			parts.add(new LDIDLooseItem(name, colId, amount, origin));
		if (sort)
			sortParts();
	}

	public void addEmptyPart() {
		parts.add(new LDIDLooseItem("", -1, 1)); //$NON-NLS-1$
	}

	public void removePart(LDIData lot) {
		parts.remove(lot);
	}

	/**
	 * Sorts by colour id, then by name.
	 */
	public void sortParts() {
		parts.sort((o1, o2) -> o1.getColId() != o2.getColId() ? Integer.compare(o1.getColId(), o2.getColId())
				: StringNumberComparator.compare(o1.getName(), o2.getName()));
	}
}

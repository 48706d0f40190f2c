/*
 * Validates each lot of a part list in turn, checking its name, colour and amount, and rates the
 * list with the worst state found. Each problem adds a report line and, once per kind, a hint
 * solver. The solver list exists from the start so that problem can add to it, and it is dropped
 * when nothing was found.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.data.LDIDLooseItem;
import dravetro.data.LDIDPartList;
import dravetro.ldraw.LDrawPart;

/**
 * Checks the lots of a part list: a name that resolves to a part not moved, a known colour and
 * an amount above 0.
 */
public class LDICPartList extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private List<LDICheckSolve> solver;

	public LDICPartList(LDIContext ctx, LDIDPartList pl) {
		StringBuffer lrsb = new StringBuffer();
		solver = new ArrayList<LDICheckSolve>();
		int nr = 0;
		for (LDIDLooseItem li : pl.getSubElements(ctx)) {
			String lot = "lot " + (++nr) + " (" + li.getName() + ", color " + li.getColId() + ", amount " + li.getAmount() + ")";
			LDrawPart p = null;
			// Only the first name problem applies: an empty name skips the lookup, and a part that
			// is not found skips the moved check. The assignment inside the condition keeps the
			// found part for that last check.
			if (li.getName() == null || li.getName().length() == 0)
				problem(lrsb, lot + " has no part name\n", LDICheckState.ERROR, "Name", "Give each lot a part name");
			else if ((p = ctx.getPart(null, li.getName(), null)) == null)
				problem(lrsb, lot + " is not found in the library\n", LDICheckState.ERROR, "Resolve", "Use part names found in the part sources");
			else if (p.description != null && p.description.toLowerCase().startsWith("~moved to "))
				problem(lrsb, lot + " is moved: " + p.description + "\n", LDICheckState.WARN, "Moved", "Use the new name of moved parts");
			// Colour 16 and -1 count as unknown here, just like an id the context does not hold.
			if (li.getColId() == -1 || li.getColId() == 16 || ctx.getColorById(li.getColId()) == null)
				problem(lrsb, lot + " has no known color\n", LDICheckState.WARN, "Color", "Give each lot a known color");
			if (li.getAmount() <= 0)
				problem(lrsb, lot + " has no amount above 0\n", LDICheckState.ERROR, "Amount", "Give each lot an amount above 0");
		}
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all lots valid\n";
			solver = null;
		} else if (resState == LDICheckState.WARN) {
			resShort = " warn: at least one lot is moved or has no known color\n";
		} else {
			resShort = "error: at least one lot has no valid part or amount\n";
		}
		resLong = lrsb.toString();
	}

	@Override
	public LDICheckState getState() { return resState; }
	@Override
	public String getShortResult() { return resShort; }
	@Override
	public String getLongResult() { return resLong; }
	@Override
	public List<LDICheckSolve> getSolver() { return solver; }

	/**
	 * Reports a lot's problem; each kind of problem adds its hint once.
	 */
	private void problem(StringBuffer lrsb, String text, LDICheckState state, String acronym, String info) {
		lrsb.append(text);
		resState = resState.combine(state);
		// Hints are matched by acronym, so two lots without a name give two report lines but only
		// one "Name" hint.
		if (solver.stream().noneMatch(s -> s.acronym.equals(acronym)))
			solver.add(new LDICheckSolveHint(acronym, info));
	}
}

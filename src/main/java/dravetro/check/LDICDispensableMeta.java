/*
 * Scans the main part and each sub-part for dispensable meta lines, appending one report line per
 * finding and rating any finding as a hint. Each non-empty line is compared with the non-empty
 * line before it, and the last non-empty line is checked after the loop.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLineStep;
import dravetro.ldraw.LDrawPart;

/**
 * Finds meta lines that can go: a STEP directly after another step or at the end of a part, and
 * the obsolete CLEAR, PAUSE, PRINT, WRITE and SAVE.
 */
public class LDICDispensableMeta extends LDICheck {
	/**
	 * Matches the whole line, in any case, with the command word either alone or followed by
	 * whitespace and more text, as in "0 pause" or "0 PRINT hello".
	 */
	private static final Pattern OBSOLETE = Pattern.compile("0\\s+(CLEAR|PAUSE|PRINT|WRITE|SAVE)(\\s.*)?", Pattern.CASE_INSENSITIVE);
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private List<LDICheckSolve> solver;

	public LDICDispensableMeta(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		doCheckMeta(part, lrsb);
		if (part.subParts != null)
			for (LDrawPart sb : part.subParts)
				doCheckMeta(sb, lrsb);
		if (resState == LDICheckState.OK) {
			resShort = "  ok : no dispensable meta lines\n";
		} else {
			resShort = " hint: contains dispensable meta lines\n";
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveHint("Meta", "Remove repeated or final STEP lines and obsolete meta commands"));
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

	private void doCheckMeta(LDrawPart part, StringBuffer lrsb) {
		LDrawLine prev = null;
		for (LDrawLine l : part.content) {
			// Empty lines are skipped before prev is updated. So a blank line between two steps
			// does not hide the repetition, and trailing blank lines do not hide a final STEP.
			if (l.source.length() == 0)
				continue;
			Matcher m = OBSOLETE.matcher(l.source);
			if (m.matches()) {
				lrsb.append("part " + part.getBestFilename() + " has obsolete " + m.group(1).toUpperCase() + " in line " + l.lineNr + "\n");
				resState = LDICheckState.HINT;
			} else if (isStep(l) && prev instanceof LDrawLineStep) {
				lrsb.append("part " + part.getBestFilename() + " has STEP after another step in line " + l.lineNr + "\n");
				resState = LDICheckState.HINT;
			}
			prev = l;
		}
		// prev is still null for a part with no non-empty line, and isStep(null) is false.
		if (isStep(prev)) {
			lrsb.append("part " + part.getBestFilename() + " ends with STEP in line " + prev.lineNr + "\n");
			resState = LDICheckState.HINT;
		}
	}

	private boolean isStep(LDrawLine l) {
		return l instanceof LDrawLineStep && ((LDrawLineStep) l).type == LDrawLineStep.StepType.NORMAL;
	}
}

/*
 * Checks the author lines of the main part and of each of its sub-parts, collecting per-part
 * findings in one text and rating the worst case. The constructor does all the work, so the
 * getters only return what it stored, and the solver list stays null when every part passes.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawPart;

/**
 * Checks that the main file and every subpart carry exactly one non-empty author line.
 */
public class LDICAuthor extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private List<LDICheckSolve> solver;

	public LDICAuthor(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		doCheckAuthor(part, lrsb);
		if (part.subParts != null)
			for (LDrawPart sb : part.subParts)
				doCheckAuthor(sb, lrsb);
		// An ERROR from a missing author takes precedence over a WARN from several authors when
		// the short text is chosen.
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all files have one author\n";
		} else {
			if (resState == LDICheckState.WARN)
				resShort = " warn: at least one file has several authors\n";
			else
				resShort = "error: at least one author missing\n";
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveHint("Author", "Each file needs exactly one \"0 Author: \" line"));
			String author = ctx.getDefaultAuthor();
			// The fix is only offered when a default author is configured, and it captures both
			// the part and that author.
			if (author != null)
				solver.add(new LDICheckSolveFix("Author", "Set missing authors to " + author + " and remove further ones") {
					public int fix() {
						return LDrawEdit.setAuthor(part, author, true, false, true);
					}
				});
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

	private void doCheckAuthor(LDrawPart part, StringBuffer lrsb) {
		ArrayList<Integer> lines = new ArrayList<>();
		for (LDrawLine l : part.content)
			if (l.source.toLowerCase().startsWith("0 author:") && l.source.substring(9).trim().length() > 0)
				lines.add(l.lineNr);
		if (lines.size() == 0) {
			lrsb.append("part " + part.getBestFilename() + " starting in line " + part.content.get(0).lineNr + " has no author\n");
			resState = LDICheckState.ERROR;
		} else if (lines.size() > 1) {
			lrsb.append("part " + part.getBestFilename() + " has several authors in lines " + lines + "\n");
			// combine keeps an ERROR set by an earlier part instead of lowering it to WARN.
			resState = resState.combine(LDICheckState.WARN);
		}
	}
}

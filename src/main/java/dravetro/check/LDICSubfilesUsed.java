/*
 * Walks the main part with an LDIWorker, marking each sub-part reached through references. It then
 * reports the sub-parts never reached as warnings and offers a fix that removes them. Because the
 * walk starts at the main part, a sub-part referenced only from an unused sub-part also stays
 * unused.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import dravetro.base.LDIWorker;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawPart;

/**
 * Checks that every sub-part is referenced from the main part, directly or through other
 * sub-parts.
 */
public class LDICSubfilesUsed extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private List<LDICheckSolve> solver;

	public LDICSubfilesUsed(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		ArrayList<LDrawPart> unused = new ArrayList<>();
		if (part.subParts != null) {
			HashSet<LDrawPart> used = new HashSet<>();
			new LDIWorker() {
				public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
					// Library parts are resolved too, but returning null for anything outside
					// subParts keeps the walk from descending into them. used.add is true only the
					// first time, so each sub-part is walked once even when it is referenced many
					// times.
					LDrawPart res = ctx.getPart(ref.owner, partName, null);
					// each used sub-part is walked once
					return part.subParts.contains(res) && used.add(res) ? res : null;
				}
			}.work(part);
			for (LDrawPart sb : part.subParts)
				if (!used.contains(sb)) {
					unused.add(sb);
					lrsb.append("sub-part " + sb.givenFilename + " starting in line " + sb.content.get(0).lineNr + " is not used\n");
					resState = LDICheckState.WARN;
				}
		}
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all sub-parts are used\n";
		} else {
			resShort = " warn: at least one sub-part is not used\n";
			solver = new ArrayList<LDICheckSolve>();
			// The fix removes exactly the parts listed in unused, as captured when the check ran.
			solver.add(new LDICheckSolveFix("Unused", "Remove " + unused.size() + " unused sub-parts") {
				public int fix() {
					return LDrawEdit.remove(part, unused);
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
}

/*
 * Rates the BFC certification of the main part and of those sub-parts whose file name ends in
 * .dat. Certified CCW, or with no winding given, is OK; certified CW is a hint; no CERTIFY line is
 * a warning. The worst rating across parts is kept through combine, and the only solver is a hint.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLineBfcCmd;
import dravetro.ldraw.LDrawPart;

/**
 * Checks that every .dat part of the file is BFC certified, preferably counter-clockwise.
 */
public class LDICBfcs extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private List<LDICheckSolve> solver;

	public LDICBfcs(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		doCheckBfc(part, lrsb);
		if (part.subParts != null)
			for (LDrawPart sb : part.subParts)
				doCheckBfc(sb, lrsb);
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all .dat (sub)parts are BFC certified\n";
		} else {
			// WARN outranks HINT, so one uncertified part shows the warning text even when other
			// parts are certified CW.
			if (resState == LDICheckState.HINT)
				resShort = " hint: at least one .dat (sub)part is certified CW\n";
			else
				resShort = " warn: at least one .dat (sub)part is not BFC certified\n";
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveHint("BFC", "Certify .dat parts by \"0 BFC CERTIFY CCW\" and CCW winding"));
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

	private void doCheckBfc(LDrawPart part, StringBuffer lrsb) {
		// The given file name wins over the loaded one; a part with neither, or with a name such
		// as "x.ldr", is not checked.
		String name = part.givenFilename != null ? part.givenFilename : part.loadedFromFilename;
		if (name == null || !name.toLowerCase().endsWith(".dat"))
			return;
		for (LDrawLine l : part.content)
			if (l instanceof LDrawLineBfcCmd && List.of(l.source.toUpperCase().split("\\s+")).contains("CERTIFY")) {
				if (((LDrawLineBfcCmd) l).isCw()) {
					lrsb.append("part " + name + " is certified CW in line " + l.lineNr + "\n");
					resState = resState.combine(LDICheckState.HINT);
				}
				return;
			}
		lrsb.append("part " + name + " starting in line " + part.content.get(0).lineNr + " has no BFC CERTIFY\n");
		resState = resState.combine(LDICheckState.WARN);
	}
}

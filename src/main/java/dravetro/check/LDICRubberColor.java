/*
 * Hints when a referenced part whose description mentions tyre, tire or hose is used in a colour
 * whose name lacks "rubber", across the main part and its subparts. The checked set is shared over
 * all files but only limits the report text to one line per part name. Every matching reference
 * still gets a hint marker in partErrors. The result is at most a HINT, with an advice solver and
 * no fix.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import dravetro.base.LDIWorker;
import dravetro.context.LDICColor;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawPart;

public class LDICRubberColor extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
	private ArrayList<LDICheckSolve> solver;

	public LDICRubberColor(LDIContext ctx, LDrawPart part) {
		HashSet<String> checked = new HashSet<String>();
		StringBuffer lrsb = new StringBuffer();
		
		checkPart(ctx, part, checked, lrsb);
		if (part.subParts != null) {
			for (LDrawPart sb : part.subParts) {			
				checkPart(ctx, sb, checked, lrsb);
			}
		}
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all tires/hoses have rubber color\n";
		} else {
			resShort = " hint: at least one tire/hose may have non-rubber color\n";
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveHint("Rubber", "Tires/hoses may habe rubber color"));
			
		}
		resLong = lrsb.toString();
	}

	@Override
	public LDICheckState getState() {
		return resState;
	}

	@Override
	public String getShortResult() {
		return resShort;		
	}

	@Override
	public String getLongResult() {
		return resLong;
	}

	@Override
	public List<LDICheckSolve> getSolver() {
		return solver;
	}

	
	@Override
	public HashMap<LDrawLine, ArrayList<LDICheckMessage>> getPartErrors() {
		return partErrors;
	}

	
	private void checkPart(LDIContext ctx, LDrawPart part, HashSet<String> checked, StringBuffer lrsb) {
		LDIWorker w = new LDIWorker() {
			public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {			
				// Looked up with the walked part as owner; unresolvable names are skipped without
				// any report.
				LDrawPart res = ctx.getPart(part, partName, null);
				if (res == null) { return null; }				
				if (res.description != null) {
					String lcd = res.description.toLowerCase();
					if (lcd.contains("tyre") || lcd.contains("tire") || lcd.contains("hose")) {
						// When colId is 16 the pcol argument from the worker is looked up instead.
						// An unknown colour id gives null and is skipped.
						LDICColor c = ctx.getColorById(colId == 16 ? pcol : colId);
						// Example: a part described as a hose, in a colour named Black, is hinted.
						// A name such as Rubber Black passes, because the test is a substring
						// match.
						if (c != null && !c.name.toLowerCase().contains("rubber")) {
							if (!checked.contains(partName)) {
								lrsb.append("hint: perhaps tire/hose used with non-rubber color " + c.id + " (" + c.name + ") for " +
										partName + " (" + res.description + ") in line " + ref.lineNr + "\n");
								checked.add(partName);
								resState = LDICheckState.HINT;
							}
							partErrors = addPartError(partErrors, ref, null, "perhaps rubber color is better", LDICheckMessage.L_HINT);
						}
					}
				}
				return null;
			}
		};
		w.work(part);
	}

}

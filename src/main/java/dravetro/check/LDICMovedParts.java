/*
 * Warns about referenced parts whose description starts with "~moved to ", ignoring case, across
 * the main part and its subparts. One checked set is shared by all files. Each name is looked up
 * through ctx.getPart with no owner and is reported only at its first resolvable reference. Later
 * references of the same name get neither a report line nor a partErrors marker. Any warning
 * offers a fix that passes the model to LDrawEdit.resolveMoved.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import dravetro.base.LDIWorker;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawPart;

public class LDICMovedParts extends LDICheck  {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
	private ArrayList<LDICheckSolve> solver;

	public LDICMovedParts(LDIContext ctx, LDrawPart part) {
		HashSet<String> checked = new HashSet<String>();
		StringBuffer lrsb = new StringBuffer();
		
		checkPart(ctx, part, checked, lrsb);
		if (part.subParts != null) {
			for (LDrawPart sb : part.subParts) {			
				checkPart(ctx, sb, checked, lrsb);
			}
		}
		if (resState == LDICheckState.OK) {
			resShort = "  ok : no moved parts\n";
		} else {
			resShort = " warn: contains moved parts\n";
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveFix("Moved", "Resolve moved parts") {
				public int fix() { return LDrawEdit.resolveMoved(part, ctx, true); }
			});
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
				LDrawPart res = ctx.getPart(null, partName, null);
				// Unresolvable names return before being added to checked, so they are looked up
				// again at each use and never reported here.
				if (res == null) { return null; }				
				if (!checked.contains(partName)) {
					checked.add(partName);
					String desc = res.description;
					if (desc != null && desc.toLowerCase().startsWith("~moved to ")) {
						// Set directly to WARN, the only non-OK state this check produces.
						resState = LDICheckState.WARN;
						lrsb.append("used part " + partName+ " in line " + ref.lineNr + 
								" has description " + res.description + "\n");
						partErrors = addPartError(partErrors, ref, null, "part "+partName+" is moved", LDICheckMessage.L_SOLV_ERROR);
					}
					
				}
				return null;
			}
		};
		w.work(part);
	}

}

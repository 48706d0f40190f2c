/*
 * Resolves every distinct part name referenced from the model. Names that cannot be resolved are
 * flagged as errors and parts of unofficial origin as warnings. The worker keeps its own checked
 * set, so each name is looked up and reported once, at its first reference, and the worker returns
 * the resolved part only for origin SELF. The collected lists then drive the solvers: an embed fix
 * for unofficial parts and, on error, a hint plus a fix removing references to the unresolvable
 * names.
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
import dravetro.ldraw.LDrawPartOrigin;

public class LDICReferences extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
	private ArrayList<LDICheckSolve> solver;
	
	public LDICReferences(LDIContext ctx, LDrawPart part) {
		// collect referenced data
		StringBuffer rl = new StringBuffer();
		ArrayList<LDrawPart> toEmbed = new ArrayList<LDrawPart>();
		ArrayList<String> toRemove = new ArrayList<String>();

		LDIWorker w = new LDIWorker() {
			private HashSet<String> checked = new HashSet<String>();
			public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {			
				if (checked.contains(partName)) return null;
				LDrawPart res = ctx.getPart(ref.owner, partName, null);	
				// Added before the null check, so an unresolvable name is also reported only once.
				checked.add(partName);
				if (res == null) {
					// Assigned rather than combined, so an earlier WARN is replaced by ERROR.
					resState = LDICheckState.ERROR;
					rl.append("part " + partName+ " referenced in line " + ref.lineNr + 
							" could not be resolved\n");
					partErrors = addPartError(partErrors, ref, null, "part "+partName+" is not resolvable", LDICheckMessage.L_HARD_ERROR);
					toRemove.add(partName);
					return null;
				}
				if (res.origin == LDrawPartOrigin.UNOFFICIAL) {
					toEmbed.add(res);
					resState = resState.combine(LDICheckState.WARN);
					rl.append("part " + partName+ " referenced in line " + ref.lineNr + 
							" is marked as unofficial\n");
					partErrors = addPartError(partErrors, ref, null, "part "+partName+" is unofficial", LDICheckMessage.L_WARNING);
				} 
				if (res.origin == LDrawPartOrigin.SELF) return res; else return null;
			}
		};
		w.work(part);
		
		// generate result
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all referenced parts are official\n";
		} else {
			solver = new ArrayList<LDICheckSolve>();
			if (toEmbed.size() > 0) { solver.add(new LDICheckSolveFix("Unoffical", "Embed " + toEmbed.size()+" unofficial parts") {
				public int fix() { return LDrawEdit.embed(part, toEmbed, null, ctx); }
				});
			}
			// Any state other than WARN takes the error branch. That branch adds the hint and the
			// removal fix after the embed fix, if one was added.
			if (resState == LDICheckState.WARN) {
				resShort = " warn: unofficial parts used\n";
			} else {
				resShort = "error: contains unresolvable references\n";
				solver.add(new LDICheckSolveHint("Refs.", "Embed parts or remove unresolvable references"));
				solver.add(new LDICheckSolveFix("Rem.Unr.Refs.", "Remove references to all "+toRemove.size()+" unresolvable parts") {
					public int fix() { return LDrawEdit.removeRefs(part, toRemove, true); }			
				});
			}
		}
		resLong = rl.toString();
	}
	

	public LDICheckState getState() {
		return resState;
	}


	public String getShortResult() {
		return resShort;
	}

	public String getLongResult() {
		return resLong;  
	}

	public List<LDICheckSolve> getSolver() {
		return solver;
	}	

	public HashMap<LDrawLine, ArrayList<LDICheckMessage>> getPartErrors() {
		return partErrors;
	}

}

package dravetro.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * Check official parts are not submitted as inlined sub-parts.
 */
public class LDICInlinedOfficial extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
	private ArrayList<LDICheckSolve> solver;

	public LDICInlinedOfficial(LDIContext ctx, LDrawPart part) {
		StringBuffer rl = new StringBuffer();
		ArrayList<LDrawPart> toRemove = new ArrayList<LDrawPart>();
		
		if (part.subParts != null) {
			// Only sub-parts are looked up; the main part itself is never checked against the
			// library.
			for (LDrawPart sp: part.subParts) {
				// look up the given filename in the library path
				LDrawPart lib = ctx.getPart(null, sp.givenFilename, null);
				if (lib != null && lib.origin == LDrawPartOrigin.OFFICIAL) {
					// part found (in library) but subpart given in submission - hint only
					resState = LDICheckState.HINT;
					rl.append("part "+sp.givenFilename+" is inlined although existing in library path\n");
					// Collected here and captured by the fix below, which removes them from part.
					toRemove.add( sp );
				}
			}
		}

		// Only HINT is ever set here, so the state is either OK or HINT.
		if (resState == LDICheckState.OK) {
			// no inlined part exists in library
			resShort = "  ok : all referenced parts are not in library\n";
		} else {
			// The solver stays null when everything is OK.
			solver = new ArrayList<LDICheckSolve>();
			if (resState == LDICheckState.HINT) {
				resShort = " hint: some inlined parts are in library path\n";
				solver.add(new LDICheckSolveFix("Rem.Inl.Lib.", 
						"Remove all "+toRemove.size()+" inlined parts which are existing in library path") {
					@Override
					public int fix() {
						// Removes all listed sub-parts in one call and returns its count.
						return LDrawEdit.remove(part, toRemove);
					}
				});
			}
		}
		resLong = rl.toString();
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
	/** not NULL if at least one LDICheckSolve exists, maybe empty */
	@Override
	public List<LDICheckSolve> getSolver() {
		return solver;
	}

	@Override
	public HashMap<LDrawLine, ArrayList<LDICheckMessage>> getPartErrors() {
		return partErrors;
	}

}

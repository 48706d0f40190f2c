package dravetro.check;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawPart;

/**
 * Check if loadedFromFilename ends with .ldr or .dat.
 * 
 * Further check if loadedFromFilename ends with .mpd if sub-parts
 * exist. The check shows missing FILE attribute in header if not
 * existing.
 */
public class LDICFiletype extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private ArrayList<LDICheckSolve> solver;

	public LDICFiletype(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		solver = new ArrayList<LDICheckSolve>();
		
		// owner is dereferenced without a null test, so every part must carry one; a part that is
		// its own owner is the main model.
		LDrawPart owner = part.owner;

		boolean hasSubParts = (part.subParts != null && part.subParts.size() > 0);
		boolean isSubPart = ( owner != part );

		// main model of file
		if (owner.loadedFromFilename != null) {
			// Only here does a missing FILE attribute rate as a warning, and it comes with an
			// automatic fix.
			if (owner.loadedFromFilename.toLowerCase().endsWith(".mpd")) {
				// check if "FILE" header entry is missing
				if (part.givenFilename==null || part.givenFilename.length()==0) {
					// file found by LDI but no "FILE" attribute in header...
					resState = LDICheckState.WARN;
					lrsb.append("owner part filename "+owner.loadedFromFilename+" ends with .mpd, but main model header has no FILE attribute\n");

					// preserve owner for closure
					solver.add(new LDICheckSolveFix("Insert FILE", "Insert FILE attribute in header") {
						@Override
						public int fix() {
							// take the leaf of the loaded filename
							String targetname = getLeafFilename(owner.loadedFromFilename);
							// remove current ending of up to three chars, e.g. for my.mplcad.ldr only .ldr is removed
							int lastDot  = targetname.lastIndexOf('.');
							// Strips an ending only if the dot is not first and at most three
							// chars follow: "house.mpd" gives "house.ldr", "a.long" gives
							// "a.long.ldr", ".mpd" gives ".mpd.ldr".
							if (lastDot >0 && lastDot >= targetname.length()-4) {
								targetname = targetname.substring(0, lastDot);
							}
							// use .ldr ending
							targetname += ".ldr";
							// The name is computed when the fix runs, from the owner's filename at
							// that time.
							return LDrawEdit.addGivenFilename(part, targetname);
						}
					});
				}
			} else if (hasSubParts || isSubPart) { 
				// if file has sub-parts, then it *should* end with .mpd
				resState = LDICheckState.ERROR;
				lrsb.append("owner part has sub parts but its filename does not ends with .mpd\n");
				solver.add(new LDICheckSolveHint("Rename file", "Please rename the file to have .mpd ending"));
			} else if (!isLdrOrDat(owner.loadedFromFilename)) {
				// if file does not have sub-parts then it *could* end with .ldr or .dat
				resState = LDICheckState.ERROR;
				lrsb.append("filename does not end with .ldr or .dat\n");
				solver.add(new LDICheckSolveHint("Rename file", "Please rename the file to have .mpd, .ldr or .dat ending"));
			}
		}
		
		// given filename of the part
		if (part.givenFilename != null && !isLdrOrDat(part.givenFilename)) {
			resState = LDICheckState.ERROR;
			lrsb.append("given filename \""+part.givenFilename+"\" does not end with .ldr or .dat\n");
			solver.add(new LDICheckSolveHint("Rename file", "Please rename the given filename to have .ldr or .dat ending"));
		}

		// main model (sub-parts of in-memory-file)
		if (hasSubParts) {
			for (LDrawPart sb: part.subParts) {
				// Sub-parts must have a FILE name, since isLdrOrDat dereferences it.
				if (!isLdrOrDat(sb.givenFilename)) {
					resState = LDICheckState.ERROR;
					lrsb.append("given filename \""+sb.givenFilename+"\" of sub-part does not end with .ldr or .dat\n");
					solver.add(new LDICheckSolveHint("Rename file", "Please rename the given sub-part filename to have .ldr or .dat ending"));
				}
			}
		}
		
		
		// This class only sets OK, WARN or ERROR; any other state falls through to default.
		switch (resState) {
		case OK:
			resShort = "  ok : filetypes valid\n";
			break;
		case WARN:
			resShort = " warn: filetypes or headers may be optimized\n";
			break;
		case ERROR:
			resShort = "error: filetypes invalid\n";
			break;
		default:
			resShort = "inter: internal error in LDICFiletype\n";
			break;
		}
		
		// no solve if empty
		if (solver.size()==0) {
			// Callers get null, not an empty list, when nothing can be solved.
			solver = null;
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

	/** separate file path (sub-directories) from filename */
	private String getLeafFilename(String filename) {
		// replace all ldraw directory separator by posix style
		int lastSlash = filename.replace('\\', '/').lastIndexOf('/');
		
		// if not found return plain filename
		if (lastSlash < 0) return filename;
		
		// return the filename after the last separator
		return filename.substring(lastSlash+1);
	}
	
	private boolean isLdrOrDat(String filename) {
		// The comparison ignores case; a null input throws.
		String lcf = filename.toLowerCase();
		if (!lcf.endsWith(".ldr") && !lcf.endsWith(".dat")) {
			return false;
		}
		return true;
	}

}

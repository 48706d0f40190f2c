/*
 * Compares the given file names of the main part and its sub-parts, ignoring case and slash
 * direction. Each part whose name an earlier part already holds is reported. Parts without a given
 * file name are left out.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawPart;

/**
 * Checks that no two parts of the file have the same FILE name, ignoring case.
 */
public class LDICSubfilesUnique extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private List<LDICheckSolve> solver;

	public LDICSubfilesUnique(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		HashMap<String, LDrawPart> names = new HashMap<>();
		ArrayList<LDrawPart> all = new ArrayList<>();
		all.add(part);
		if (part.subParts != null)
			all.addAll(part.subParts);
		for (LDrawPart sb : all) {
			if (sb.givenFilename == null)
				continue;
			// The key uses '/' and lower case, so "S\Part.dat" and "s/part.DAT" collide.
			// putIfAbsent keeps the first holder, so a third copy is also reported against the
			// first.
			LDrawPart first = names.putIfAbsent(sb.givenFilename.replace('\\', '/').toLowerCase(), sb);
			if (first != null) {
				lrsb.append("part " + sb.givenFilename + " starting in line " + sb.content.get(0).lineNr
						+ " has the name of the part starting in line " + first.content.get(0).lineNr + "\n");
				// Any collision makes the whole check an error.
				resState = LDICheckState.ERROR;
			}
		}
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all file names are unique\n";
		} else {
			resShort = "error: at least one file name is used more than once\n";
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveHint("Unique", "Rename or remove sub-files with the same name"));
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

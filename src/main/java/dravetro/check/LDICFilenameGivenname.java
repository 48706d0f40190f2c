/*
 * Checks that each file's "0 Name:" line matches its filename. A single plain file is compared
 * against the name it was loaded from. A file with a given filename, subparts or the .mpd ending
 * compares the main part and each subpart against their given filenames. Any missing, doubled or
 * mismatched name sets ERROR and offers a fix that calls LDrawEdit.syncName.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawPart;

public class LDICFilenameGivenname extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	
	private ArrayList<LDICheckSolve> solver;
	
	public LDICFilenameGivenname(LDIContext ctx, LDrawPart part) {
		String cmp = part.loadedFromFilename; //not given filename
		StringBuffer lrsb = new StringBuffer();
		
		// A part not loaded from a file has nothing to compare against, so the check is IGN.
		if (cmp == null) {
			resState = LDICheckState.IGN;
			resShort = " ign : part is not loaded from file, therefore filename is not checked\n";
			resLong = "";
			return;
		}
		
		// Example: "3001.dat" with no given filename and no subparts is compared against
		// "3001.dat"; a .mpd file always takes the other branch.
		if (part.givenFilename == null && part.subParts == null && !cmp.endsWith(".mpd")) {
			check(cmp, part, lrsb);
		} else {
			check(part.givenFilename, part, lrsb);
			if (part.subParts != null)
				for (LDrawPart sb : part.subParts)
					check(sb.givenFilename, sb, lrsb);
		}
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all files have a valid name line\n";
		} else {
			resShort = "error: at least one (sub)part name does not match the corresponding filename\n";
			solver = new ArrayList<>();
			solver.add(new LDICheckSolveFix("Names", "Sync names with filenames") { @Override public int fix() { return LDrawEdit.syncName(part, true); } });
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
	
	/**
	 * Each problem appends its own message, and ERROR, once set, is not reset to OK.
	 */
	private void check(String filename, LDrawPart part, StringBuffer lrsb) {
		String name = getName(part, lrsb);
		if (filename == null) {
			resState = LDICheckState.ERROR;
			lrsb.append("missing filename for " + part.givenFilename + "\n");
		}
		// getName has already logged why the name is null.
		if (name == null) {
			resState = LDICheckState.ERROR;
			lrsb.append("missing name line for " + part.givenFilename + "\n");
		}
		if (filename != null && name != null) {
			// Case-sensitive comparison, so "3001.DAT" does not match "3001.dat".
			if (filename != null && name != null && filename.equals(name))
				return;
			resState = LDICheckState.ERROR;
			lrsb.append("name \"" + name + "\" should match filename \"" + filename + "\" for " + part.givenFilename + "\n");
		}
	}
	
	/**
	 * Matches the prefix in any case but takes the text from the original line; cutting the 8
	 * characters of "0 name: " turns "0 Name: 3001.dat" into "3001.dat". Exactly one such line is
	 * required, and zero or several return null and set ERROR.
	 */
	private String getName(LDrawPart part, StringBuffer lrsb) {
		int count = 0;
		String res = null;
		for (LDrawLine l : part.content) {
			String lcl = l.source.toLowerCase();
			if (lcl.startsWith("0 name: ")) {
				res = l.source.substring(8).trim();
				count++;
			}
		}
		if (count == 1)
			return res;
		if (count == 0)
			lrsb.append("item has no Name field\n");
		else
			lrsb.append("item has multiple Name fields\n");
		resState = LDICheckState.ERROR;
		return null;
	}
}

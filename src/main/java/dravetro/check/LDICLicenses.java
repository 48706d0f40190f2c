/*
 * Checks that the main part and each of its subparts has exactly one accepted license line. Each
 * file goes through doCheckLicenseInHeader, which appends report lines to a shared buffer and
 * changes resState. The constructor then picks the short text from that state. For any state other
 * than OK it offers one fix that rewrites every license to the CC BY 4.0 text.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawPart;

public class LDICLicenses  extends LDICheck {
	
	/**
	 * Accepted lines are matched as whole lines, ignoring only case, so a line with extra spaces
	 * or trailing text counts as invalid.
	 */
	private static final String VALID_LICENSE_LINE_OLD = "0 !LICENSE Redistributable under CCAL version 2.0 : see CAreadme.txt";
	private static final String VALID_LICENSE_LINE_VAR1 = "0 !LICENSE Licenced under CC BY 2.0 and CC BY 4.0 : see CAreadme.txt";	
	private static final String VALID_LICENSE_LINE_VAR2 = "0 !LICENSE Licensed under CC BY 4.0 : see CAreadme.txt";
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private List<LDICheckSolve> solver;

	public LDICLicenses(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		
		doCheckLicenseInHeader(part.content, part.givenFilename, lrsb);
		if (part.subParts != null) {
			for (LDrawPart sb : part.subParts) {
				doCheckLicenseInHeader(sb.content, sb.givenFilename, lrsb);
			}	
		}
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all files contain a valid license\n";
		} else {
			if (resState == LDICheckState.HINT) {
				resShort = " hint: at least one license could be optimized\n";
			} else {
				resShort = "error: at least one license missing or wrong\n";
			}		
			// The solver list stays null when every license is fine, so getSolver returns null in
			// the OK case.
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveFix("License", "Set all licenses to be OMR compliant") {
				public int fix() {
					return LDrawEdit.setLicense(part, "Licensed under CC BY 4.0 : see CAreadme.txt", true, true, true);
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
	
	private void doCheckLicenseInHeader(List<LDrawLine> lines, String name, StringBuffer lrsb) {
		int count = 0;
		boolean valid = false;
		boolean old = false;
		boolean invalid = false; 
		for (LDrawLine l : lines) {
			String lcl = l.source.toLowerCase();
			if (lcl.startsWith("0 !license")) {
				count++;
				if (l.source.equalsIgnoreCase(VALID_LICENSE_LINE_VAR1)) {
					valid=true;
				} else if (l.source.equalsIgnoreCase(VALID_LICENSE_LINE_VAR2)) {
					valid = true;
					
				} else if (l.source.equalsIgnoreCase(VALID_LICENSE_LINE_OLD)) {
					valid = true; old = true;
				} else {
					invalid = true; 
				}
			}
		}	
		// Example: two identical CC BY 4.0 lines give count 2 with invalid false, which gives the
		// multiple-licenses hint and returns before ERROR. A single unknown license line gives
		// count 1 and invalid true, and ends in ERROR.
		if (count == 1 && valid) {
			if (old) {
				lrsb.append("part " +name+" starting in line " + lines.get(0).lineNr + " has old license\n");
				resState = resState.combine(LDICheckState.HINT);
			}
		} else { 
			// With count 0 none of the branches below match, so after this message the file falls
			// through to ERROR.
			if (count == 0) { lrsb.append("part " +name+" starting in line " + lines.get(0).lineNr + " has no license\n"); }
			if (count > 1 && !invalid) { 
				lrsb.append("part " +name+" starting in line " + lines.get(0).lineNr + 
						" has multiple licenses including at least one valid license\n"); 
				resState = resState.combine(LDICheckState.HINT);				
				return;
			}
			else if (count == 1) { lrsb.append("part " +name+" starting in line " + lines.get(0).lineNr + " has invalid license\n"); }
            else if (invalid) { lrsb.append("part " +name+" starting in line " + lines.get(0).lineNr + " has multiple licenses, at least one of them is invalid\n"); }
			resState = LDICheckState.ERROR;
		}
	}
	
}

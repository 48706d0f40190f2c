package dravetro.check;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawPart;

/**
 * Check file naming conventions for OMR submissions:
 *   filename decodable as "set-optqual - name.mpd"?
 *   sub-part filenames end with .dat or .ldr
 *   sub-part filenames start with the set prefix or the parent prefix
 */
public class LDICFilenameOMR extends LDICheck {
	/**
	 * Starts at OK; later steps either combine in a HINT or overwrite the state with ERROR.
	 */
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private ArrayList<LDICheckSolve> solver;

	/**
	 * Check given <part> and all its subparts.
	 * @param ctx
	 * @param part
	 */
	public LDICFilenameOMR(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		// Set only for a loaded non-.mpd file ending in .ldr with no FILE name and no sub-parts;
		// it suppresses all sub-filename checks below.
		boolean plainLdr = false;	// is this file only ldr?
		solver = new ArrayList<>();

		// Loaded files are judged by their leaf name, parts without a loaded file by their FILE
		// name.
		String chkFilename;
		if (part.loadedFromFilename == null) {
			// no direct file; so assume part is only a sub-part of another
			chkFilename = part.givenFilename;
		} else {
			// part is loaded from file, check its leaf filename
			chkFilename = getLeafFilename(part.loadedFromFilename);

			// file is not a mpd file
			if (!chkFilename.toLowerCase().endsWith(".mpd")) {
				// Any loaded file not ending in .mpd gets at least a hint, even a plain .ldr.
				resState = LDICheckState.HINT;
				if (part.givenFilename==null && (part.subParts==null || part.subParts.size()<=0)) {
					// for plain .ldr files, we skip further sub-file-name-OMR checks
					if (chkFilename.toLowerCase().endsWith(".ldr")) {
						lrsb.append("filename ends with .ldr, skipping sub-filename checks\n");
						plainLdr = true;
					}
				} else {
					// sub-parts or a given filename require the mpd format
					lrsb.append("file has sub-parts but filename does not end with .mpd\n");
				}
			}
		}

		// Group 1 is the set id; group 2 is the optional qualifier including its leading "-".
		Matcher fm = LDrawPart.getValidFilenameMatcher(chkFilename);

		ArrayList<RenameInfo> rename = new ArrayList<>();
		// Without a match no prefix can be derived, so no sub-part is checked and only a hint
		// solver is offered.
		if (!fm.matches()) {
			resShort = "error: filename does not comply with OMR naming\n";
			lrsb.append("filename \"" + chkFilename + "\" is not in OMR-format (set-optqual - name.mpd), skip further name tests\n");
			resState = LDICheckState.ERROR;
			solver.add(new LDICheckSolveHint("OMR name", "Filenames must be in format \"set-optqual - name.mpd\""
					+ " like \"10246 - Detectives Office.mpd\""));
			
			// no further checks possible, as filename is not OMR-conforming...
		} else {
			// now try to split filename to set-opqual - part.mpd
			String setId = fm.group(1);
			// Also fails for ids beyond int range, e.g. "3000000000", which then gets the
			// non-numeric hint.
			try {
				Integer.parseInt(setId);
			} catch (NumberFormatException e) {
				lrsb.append("hint: set id \"" + setId + "\" contains non-numeric chars, which is very unlikely\n");
				resState = resState.combine(LDICheckState.HINT);

				// ok, one more try: if we have one dot, this could be sub-set id than
				int dotPos = setId.indexOf('.');
				// True only if there is a second dot, e.g. "1.2.3"; a single dot as in "10246.1"
				// goes on to the split test.
				if (dotPos >= 0 && setId.indexOf('.', dotPos+1)>0) {
					lrsb.append("hint: set id \"" + setId + "\" contains more than one dot, " +
							"which is very very unlikely\n");
				} else {
					// ok, check if the parts around the dot are numeric
					try {
						// "10246.1" parses on both sides and adds nothing more; an id without a
						// dot fails here again and gets the second hint too.
						if (dotPos >= 0) {
							Integer.parseInt(setId.substring(0, dotPos));
							Integer.parseInt(setId.substring(dotPos+1));
						} else {
							Integer.parseInt(setId);
						}
					} catch (NumberFormatException e1) {
						lrsb.append("hint: set id \"" + setId + "\" contains non-numeric chars, " +
								"which is very very unlikely\n");
					}
				}
			}
			String optQualStr = fm.group(2);
			// A lone "-" carries no digits and is ignored.
			if (optQualStr != null && optQualStr.length()>1) {
				// split of the "-" at the beginning of the optional qualifier
				optQualStr = optQualStr.substring( 1 );
				try {
					int optQual = Integer.parseInt(optQualStr);
					if (optQual == 0) {
						// optional qualifier of 0 is not allowed
						lrsb.append("optional qualifier is 0 (use only if it is greater than 1)\n");
						resState = LDICheckState.ERROR;
					} else if (optQual == 1) {
						// optional qualifier of 1 is discouraged
						lrsb.append("hint: optional qualifier is 1 (use only if it is greater than 1)\n");
						resState = resState.combine(LDICheckState.HINT);
					}
				} catch (NumberFormatException e) {
					lrsb.append("optional qualifier \"" + optQualStr + "\" contains non-numeric chars\n");
					resState = LDICheckState.ERROR;
				}
				// assemble full set id
				setId += "-" + optQualStr;
			}
			
			// fm.group(1) is the plain set id like "10246"
			String setPrefix = fm.group(1) + " - ";
			// setId may include the optional qualifier: "10246 - " vs "10246-1 - "
			String parentPrefix = setId + " - ";

			// now set should be valid, check parts (.dat) which may be a little bit different
			// requirement than the main submission model
			if (!plainLdr) {
				// The main part is checked by its FILE name too; without one this reports "missing
				// filename" as an error.
				doCheckFilenameOMR(part, setPrefix, parentPrefix, lrsb, rename);
			}
			// Sub-parts are matched against the main part's prefixes, not their own.
			if (part.subParts != null && !plainLdr) {
				for (LDrawPart sb: part.subParts) {
					doCheckFilenameOMR(sb, setPrefix, parentPrefix, lrsb, rename);
				}
			}
			
			
			if (resState == LDICheckState.OK) {
				resShort = "  ok : all filenames comply with OMR naming\n";
			} else if (resState == LDICheckState.HINT) {
				resShort = " hint: maybe at least one filename could be optimized\n";
			} else {
				resShort = "error: at least one (sub)part filename does not comply with OMR naming\n";
			}
			
			// preserve list, as rename is local
			if (rename.size() > 0) {
				// The solver list is still empty here, because hints are only added when the name
				// does not match, so nothing is lost. With no renames it stays an empty list, not
				// null.
				solver = new ArrayList<LDICheckSolve>();
				solver.add(new LDICheckSolveFix("Rename", "Rename " + rename.size() + " filenames") {
					@Override
					public int fix() {
						int cnt = 0;
						// rename is captured by the fix; it renames in the order problems were
						// found and sums the per-part counts.
						for (RenameInfo ri: rename ) {
							cnt += LDrawEdit.renamePart(ri.part, ri.to, true);
						}
						return cnt;
					}
				});
			}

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
	 * Check filename for ending with .dat and given set's prefix.
	 * @param sb           sub-part to check
	 * @param setPrefix    set name in OMR style: "10246 - "
	 * @param parentPrefix set name plus optional qualifier "10246-1 - "
	 * @param lrsb         texts are appended
	 * @param rename       parts to be renamed are appended
	 */
	private void doCheckFilenameOMR(LDrawPart sb, String setPrefix, String parentPrefix, StringBuffer lrsb, ArrayList<RenameInfo> rename) {
		String filename = sb.givenFilename;
	
		if (filename == null) {
			lrsb.append("missing filename\n");
			resState = LDICheckState.ERROR;
			return;
		}
		String origFilename = filename;
		
		String lcf = filename.toLowerCase();
		// A wrong extension is reported but not renamed; the prefix check still runs.
		if (!lcf.endsWith(".ldr") && !lcf.endsWith(".dat")) {
			lrsb.append("filename "+filename+" does not end with .dat or .ldr\n");
			resState = LDICheckState.ERROR;
		}

		// In regex replacement syntax "\\\\" yields one backslash. E.g. "sub/wheel.dat" gives
		// leading path "sub\" and leaf "wheel.dat".
		filename = filename.replaceAll("/", "\\\\");
		// check for sub-path and remove (as sub-part should start with parent-prefix)
		int leadingPathEnd = filename.lastIndexOf('\\');
		String leadingPath;
		if (leadingPathEnd >= 0) {
			leadingPath = filename.substring(0, leadingPathEnd+1);
			filename = filename.substring(leadingPathEnd+1);
		} else {
			leadingPath = "";
		}

		boolean problem = false;
		// Either prefix passes: for set "10246-2", both "10246 - " and "10246-2 - " are accepted.
		if (!filename.startsWith(setPrefix) && !filename.startsWith(parentPrefix)) {
			problem = true;
			lrsb.append("filename "+origFilename+" does not start with parent OMR prefix \"" +parentPrefix+ "\"" +
					" (guess: \""+leadingPath+parentPrefix+filename+"\")\n");
			resState = LDICheckState.ERROR;
		}
		
		if (problem) {
			// guess the missing prefix is the parent prefix and add the file
			// with the prefixed name to the rename list
			RenameInfo ri = new RenameInfo(sb, leadingPath + parentPrefix + filename);
			rename.add(ri);
		}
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

	/**
	 * remember part and new (complete) name as to.
	 */
	private static class RenameInfo {
		private LDrawPart part;
		private String to;
		
		private RenameInfo(LDrawPart part, String to) {
			this.part = part;
			this.to = to;			
		}
	}
}

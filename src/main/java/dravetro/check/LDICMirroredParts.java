/*
 * Reports part references whose transformation has a negative determinant, that is, mirrored
 * placements, in the main part and its subparts. Files whose given or loaded name ends in .dat are
 * skipped. If the main part itself is such a file, the whole check returns IGN with no report. For
 * each checked file a worker collects the mirrored line numbers per referenced part name, and one
 * summary line per name is then written. Every mirrored reference also gets a hard-error marker in
 * partErrors.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dravetro.base.LDIWorker;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawPart;

public class LDICMirroredParts extends LDICheck {
	private static final int LINES_PER_PART = 3;
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	/**
	 * Shared by all checkPart calls and created lazily by addPartError, so it stays null when
	 * nothing is mirrored.
	 */
	private HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
	private ArrayList<LDICheckSolve> solver;

	public LDICMirroredParts(LDIContext ctx, LDrawPart part) {
		if (isDat(part)) {
			resState = LDICheckState.IGN;
			resShort = " ign : file ends with .dat and is therefore not checked for mirrored parts\n";
			resLong = "";
			return;
		}
		StringBuffer lrsb = new StringBuffer();

		checkPart(ctx, part, lrsb);
		if (part.subParts != null) {
			for (LDrawPart sb : part.subParts) {
				if (isDat(sb)) {
					continue;
				}
				checkPart(ctx, sb, lrsb);
			}
		}
		if (resState == LDICheckState.OK) {
			resShort = "  ok : no mirrored parts\n";
		} else {
			resShort = "error: contains mirrored parts\n";
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveHint("Mirrored", "Replace mirrored parts by un-mirrored ones"));

		}
		resLong = lrsb.toString();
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

	/**
	 * Either name ending in .dat is enough, compared without case; a null name just fails its own
	 * test.
	 */
	private boolean isDat(LDrawPart part) {
		if ((part.loadedFromFilename != null && part.loadedFromFilename.toLowerCase().endsWith(".dat"))
				|| (part.givenFilename != null && part.givenFilename.toLowerCase().endsWith(".dat"))) {
			return true;
		}
		return false;
	}

	private void checkPart(LDIContext ctx, LDrawPart part, StringBuffer lrsb) {
		HashMap<String, ArrayList<Integer>> mirrored = new HashMap<String, ArrayList<Integer>>();
		LDIWorker w = new LDIWorker() {
			public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
				if (ref.trans.det < 0.0) {
					ArrayList<Integer> list = mirrored.get(partName);
					if (list == null) {
						list = new ArrayList<Integer>();
						mirrored.put(partName, list);
					}
					list.add(ref.lineNr);
					partErrors = addPartError(partErrors, ref, null, "mirrored",
							LDICheckMessage.L_HARD_ERROR);
				}
				return null;
			}
		};
		w.work(part);
		// Iterates a HashMap, so the order of part names in the report does not follow the
		// reference order.
		if (mirrored.size() > 0) {
			resState = LDICheckState.ERROR;
			for (String partName : mirrored.keySet()) {
				ArrayList<Integer> list = mirrored.get(partName);
				lrsb.append("part " + partName + " reference in " + part.getBestFilename() + " is mirrored ");
				if (list.size() == 1) {
					lrsb.append("in line " + list.get(0) + "\n");
				} else {
					list.sort((o1, o2) -> o1.compareTo(o2));
					lrsb.append("in lines: ");
					lrsb.append(list.get(0));
					int i = 1;
					for (; i < list.size() && i < LINES_PER_PART; i++) {
						lrsb.append(", " + list.get(i));
					}
					if (list.size() > LINES_PER_PART) {
						lrsb.append(", and another " + (list.size() - LINES_PER_PART) + " more lines\n");
					} else {
						lrsb.append("\n");
					}
				}
			}
		}
	}

}

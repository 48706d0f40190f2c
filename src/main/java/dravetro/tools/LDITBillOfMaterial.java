package dravetro.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import dravetro.base.LDIBase;
import dravetro.base.LDILogger;
import dravetro.base.LDIWorker;
import dravetro.context.LDICColor;
import dravetro.context.LDIContext;
import dravetro.data.LDIDFile;
import dravetro.data.LDIDLooseItem;
import dravetro.data.LDIData;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawLineStep;
import dravetro.ldraw.LDrawMatrix;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;
import dravetro.util.StringNumberComparator;

/**
 * LDrawTool to create a list of all parts used in a model, per step and in
 * total, followed by lists for each subpart. With "-s" as the first parameter,
 * only the total list is printed without a heading.
 */
public class LDITBillOfMaterial extends LDIWorker implements LDILogger {
	private LDIContext ctx;

	/**
	 * Call with one or more parameters. All parameters except a leading switch
	 * are treated as filenames of primary files to parse and print out a bill
	 * of material for.
	 * <ul>
	 * <li>{@code -s} (first parameter only) Produce short output, with only
	 * lines starting with the color.</li>
	 * </ul>
	 *
	 * @param filenames
	 *            files to print the bill of material for - the size is checked,
	 *            too
	 */
	public static void main(String[] filenames) {
		boolean shortOut = false;
		// "-s" is recognised only as the first argument, ignoring case, and is removed before the
		// rest are read as filenames. A lone "-s" leads to the usage text.
		if (filenames != null && filenames.length >= 1 && filenames[0].equalsIgnoreCase("-s")) { //$NON-NLS-1$
			shortOut = true;
			filenames = Arrays.copyOfRange(filenames, 1, filenames.length);
		}
		if (filenames == null || filenames.length == 0) {
			System.out.println("LDIBillOfMaterial/LDInspector version: " + LDIBase.getVersion()); //$NON-NLS-1$
			System.out.println("LDIBillOfMaterial: please specify file(s) to list"); //$NON-NLS-1$
			return;
		}
		LDITBillOfMaterial me = new LDITBillOfMaterial();
		me.doListFiles(filenames, shortOut);
	}

	@Override
	public void log(String text) {
		System.out.println(text);
	}

	private ArrayList<LDIDLooseItem> partsAll = new ArrayList<>();
	private ArrayList<LDIDLooseItem> partsCurStep = new ArrayList<>();
	private HashMap<LDrawPart, Integer> subUseCounts = new HashMap<>();
	private boolean countSubs;
	private boolean shortOut;
	private int curStep;
	private int level;

	private void doListFiles(String[] filenames, boolean shortOut) {
		this.shortOut = shortOut;
		// Uses the default context file. If that is absent or fails to load, a new context with
		// predefined colors is used.
		LDrawPart wsp = LDIContext.loadDefaultContextFile();
		ctx = null;
		if (wsp != null) {
			ctx = LDIContext.load(wsp, null);
		}
		if (ctx == null) {
			ctx = new LDIContext();
			ctx.addReplaceAllColors(LDICColor.getPredefinedColors());
		}

		for (String f: filenames) {
			System.out.println("###---###---### " + f); //$NON-NLS-1$
			LDIDFile data = new LDIDFile(f, this);
			LDrawPart part = data.getPart(ctx);
			if (part == null) {
				continue;
			}

			// first pass, also counting subpart usages
			curStep = 0;
			level = 0;
			partsAll.clear();
			partsCurStep.clear();
			subUseCounts.clear();
			// Sub-usages are counted only in the top-level pass. The per-subpart passes below read
			// subUseCounts but never change it.
			countSubs = true;

			work(part);

			countSubs = false;
			// print the last step and the total
			if (!shortOut && partsCurStep.size() > 0) {
				// No step line follows the last step, so its parts are printed here as step
				// curStep+1.
				printParts(partsCurStep, "Step " + (curStep + 1)); //$NON-NLS-1$
			}
			printParts(partsAll, shortOut ? null : "all"); //$NON-NLS-1$

			// no need to iterate over subparts if not of interest
			if (shortOut || part.subParts == null || part.subParts.size() <= 0) {
				continue;
			}
			// process subparts
			for (LDrawPart sub: part.subParts) {
				// A subpart never referenced from the top-level pass has no count and prints
				// "(unused)".
				Integer times = subUseCounts.get(sub);
				System.out.println("###---###---### " + f + " / " + sub.givenFilename + " " //$ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (times != null ? "(used " + times.toString() + "x)" : "(unused)")); //$ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// reset vars for separate processing
				curStep = 0;
				level = 0;
				partsAll.clear();
				partsCurStep.clear();
				work(sub);
				// now print it
				if (partsCurStep.size() > 0) {
					printParts(partsCurStep, "Step " + (curStep + 1)); //$NON-NLS-1$
				}
				printParts(partsAll, "sub-all"); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void work(LDrawPart part, LDrawMatrix m, int colId) {
		// level is 1 while lines of the outermost part are handled, and each nested part raises it
		// by one.
		level++;
		super.work(part, m, colId);
		level--;
	}

	@Override
	public void handleStep(LDrawLineStep step) {
		if (level != 1) {
			// no need to do this for subparts
			return;
		}
		// The number printed is the step just closed: the first step line prints "Step 1".
		curStep++;
		if (!shortOut && partsCurStep.size() > 0) {
			printParts(partsCurStep, "Step " + curStep); //$NON-NLS-1$
		}
		partsCurStep.clear();
	}

	@Override
	public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
		// Only references ending in ".dat" (any case) are listed as parts. Other references are
		// resolved and returned.
		String lcn = partName.toLowerCase();
		if (!lcn.endsWith(".dat")) { //$NON-NLS-1$
			if (countSubs) {
				// it's a subpart reference
				LDrawPart dest = null;
				// The subfile is looked up by givenFilename, ignoring case. An unknown name
				// returns null without counting, as does any name in a file without subfiles.
				if (ref.owner.subParts == null) {
					return null;
				}
				for (LDrawPart sp: ref.owner.subParts) {
					if (sp.givenFilename.equalsIgnoreCase(partName)) {
						dest = sp;
						break;
					}
				}
				if (dest == null) {
					return null;
				}
				Integer cnt = subUseCounts.get(dest);
				if (cnt == null) {
					subUseCounts.put(dest, 1);
				} else {
					subUseCounts.put(dest, cnt + 1);
				}
			}
			return ctx.getPart(ref.owner, partName, null);
		}
		LDrawPart dest = ctx.getPart(ref.owner, partName, null);
		// Color 16 is the LDraw current color, so the parent color pcol is recorded instead.
		internAddIncPart(partsAll, partName, colId != 16 ? colId : pcol,
				1, dest == null ? LDrawPartOrigin.UNRESOLVED : dest.origin);
		internAddIncPart(partsCurStep, partName, colId != 16 ? colId : pcol,
				1, dest == null ? LDrawPartOrigin.UNRESOLVED : dest.origin);
		return null;
	}

	/** Sorts by color id, then by name */
	private static final Comparator<LDIData> LIST_COMP = new Comparator<LDIData>() {
		@Override
		public int compare(LDIData o1, LDIData o2) {
			// Sorts by color id ascending, then by name using StringNumberComparator.
			int diff = o1.getColId() - o2.getColId();
			if (diff != 0) {
				return diff;
			}
			return StringNumberComparator.compare(o1.getName(), o2.getName());
		}
	};

	private void printParts(ArrayList<LDIDLooseItem> ps, String msg) {
		// sort the list by color identifier
		ps.sort(LIST_COMP);
		// print it out
		if (msg != null) {
			System.out.println("###---### " + msg); //$NON-NLS-1$
		}
		for (LDIDLooseItem item: ps) {
			// determine stuff
			String name = item.getName();
			LDrawPart dest = ctx.getPart(null, name, null);
			String nameDesc = dest != null ? dest.description : ""; //$NON-NLS-1$
			final int colId = item.getColId();
			LDICColor col = ctx.getColorById(colId);
			String colDesc = col != null ? col.name : ""; //$NON-NLS-1$
			// ".dat" (case sensitive) is cut only for output, after the lookup. Each line reads
			// colorId;name;amount;colorName;description.
			if (name.endsWith(".dat")) { //$NON-NLS-1$
				name = name.substring(0, name.length() - 4);
			}
			System.out.println(colId + ";" + name + ";" + item.getAmount() + ";" //$ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ colDesc + ";" + nameDesc); //$NON-NLS-1$
		}
	}

	private void internAddIncPart(ArrayList<LDIDLooseItem> ps,
			String partName, int col, int amount, LDrawPartOrigin origin) {
		// check if it's already in this list
		int count = amount;
		for (LDIDLooseItem li: ps) {
			if (li.getName().equals(partName) && li.getColId() == col) {
				count += li.getAmount();
				ps.remove(li);
				break;
			}
		}
		ps.add(new LDIDLooseItem(partName, col, count, origin));
	}
}

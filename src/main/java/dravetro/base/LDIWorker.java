package dravetro.base;

import java.util.ArrayList;

import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLineBfcCmd;
import dravetro.ldraw.LDrawLineLine;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawLineQuad;
import dravetro.ldraw.LDrawLineStep;
import dravetro.ldraw.LDrawLineTri;
import dravetro.ldraw.LDrawMatrix;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPoint;

/**
 * Walks a part's lines in order, descending into referenced parts, and hands out transformed
 * points, colours, steps and the BFC face orientation.
 * <p>
 * In every handler <code>colId</code> is the line's own colour as written and <code>pcol</code>
 * the colour the walked part is drawn in.
 */
public abstract class LDIWorker {
	private final ArrayList<LDrawPart> stack = new ArrayList<>();
	private boolean invertedPath;
	private boolean mirrored;
	private boolean cw;

	public void work(LDrawPart part) {
		work(part, LDrawMatrix.ID, 16);
	}

	public void work(LDrawPart part, LDrawMatrix m, int colId) {
		if (stack.contains(part))
			return;
		stack.add(part);
		boolean oldMirrored = mirrored, oldCw = cw, oldInverted = invertedPath;
		mirrored = m.det < 0;
		cw = false;
		boolean invertNext = false;
		for (LDrawLine line: part.content) {
			if (line instanceof LDrawLinePartRef) {
				LDrawLinePartRef ref = (LDrawLinePartRef) line;
				LDrawPart sub = handlePartRef(ref, ref.refname, ref.color, colId);
				if (sub != null) {
					boolean inverted = invertedPath;
					invertedPath ^= invertNext;
					work(sub, m.multiply(ref.trans), ref.color == 16 ? colId : ref.color);
					invertedPath = inverted;
				}
				partRefHandled(ref, ref.refname, ref.color, colId);
				invertNext = false;
			} else if (line instanceof LDrawLineLine) {
				LDrawLineLine l = (LDrawLineLine) line;
				handleLine(l, m.apply(l.p1), m.apply(l.p2), l.color, colId);
			} else if (line instanceof LDrawLineTri) {
				LDrawLineTri t = (LDrawLineTri) line;
				handleTri(t, m.apply(t.p1), m.apply(t.p2), m.apply(t.p3), t.color, colId);
			} else if (line instanceof LDrawLineQuad) {
				LDrawLineQuad q = (LDrawLineQuad) line;
				handleQuad(q, m.apply(q.p1), m.apply(q.p2), m.apply(q.p3), m.apply(q.p4), q.color, colId);
			} else if (line instanceof LDrawLineStep) {
				handleStep((LDrawLineStep) line);
			} else if (line instanceof LDrawLineBfcCmd) {
				LDrawLineBfcCmd bfc = (LDrawLineBfcCmd) line;
				if (bfc.isInvertNext())
					invertNext = true;
				else if (bfc.isCw())
					cw = true;
				else if (bfc.isCcw())
					cw = false;
			}
		}
		mirrored = oldMirrored;
		cw = oldCw;
		invertedPath = oldInverted;
		stack.remove(stack.size() - 1);
	}

	/**
	 * Returns the part to descend into for a reference, or <code>null</code> to pass over it.
	 */
	public abstract LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol);

	public void partRefHandled(LDrawLinePartRef ref, String partName, int colId, int pcol) {
	}

	public void handleStep(LDrawLineStep step) {
	}

	public void handleLine(LDrawLineLine line, LDrawPoint t1, LDrawPoint t2, int colId, int pcol) {
	}

	public void handleTri(LDrawLineTri tri, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, int colId, int pcol) {
	}

	public void handleQuad(LDrawLineQuad quad, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, LDrawPoint t4,
			int colId, int pcol) {
	}

	/**
	 * Whether the faces now handed out must have their winding reversed to face outward: an odd
	 * count of a mirroring matrix, INVERTNEXT on the path and CW winding of the current part.
	 */
	public boolean getFaceInvertion() {
		return mirrored ^ invertedPath ^ cw;
	}
}

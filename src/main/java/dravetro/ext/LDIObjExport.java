package dravetro.ext;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.TreeSet;

import dravetro.base.LDILogger;
import dravetro.base.LDIWorker;
import dravetro.context.LDICColor;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawLineLine;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawLineQuad;
import dravetro.ldraw.LDrawLineTri;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPoint;
import dravetro.util.ColorHelper;

/**
 * Writes a part as Wavefront OBJ, and the LDraw colours as its material file.
 */
public class LDIObjExport {

	/**
	 * Writes the faces of the part (with <code>complete</code> its edge lines as well), each in the
	 * material <code>ldraw_&lt;colour id&gt;</code> of <code>part.mtl</code>.
	 */
	public static void writeObject(LDrawPart part, PrintWriter w, boolean complete, LDIContext ctx, LDILogger logger) {
		w.print("mtllib part.mtl\n"); //$NON-NLS-1$
		w.print("o " + part.getBestFilename() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		new LDIWorker() {
			private int vertices;
			private int material = Integer.MIN_VALUE;

			@Override
			public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
				return ctx.getPart(ref.owner, partName, logger);
			}

			@Override
			public void handleLine(LDrawLineLine line, LDrawPoint t1, LDrawPoint t2, int colId, int pcol) {
				if (complete)
					write("l", colId, pcol, false, t1, t2); //$NON-NLS-1$
			}

			@Override
			public void handleTri(LDrawLineTri tri, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, int colId, int pcol) {
				write("f", colId, pcol, getFaceInvertion(), t1, t2, t3); //$NON-NLS-1$
			}

			@Override
			public void handleQuad(LDrawLineQuad quad, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, LDrawPoint t4,
					int colId, int pcol) {
				write("f", colId, pcol, getFaceInvertion(), t1, t2, t3, t4); //$NON-NLS-1$
			}

			private void write(String kind, int colId, int pcol, boolean invert, LDrawPoint... points) {
				int col = colId == 16 ? pcol : colId;
				if (col != material) {
					material = col;
					w.print("usemtl ldraw_" + col + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The points are written in order, the face lists them backwards when inverted.
				StringBuilder sb = new StringBuilder(kind);
				for (int i = 0; i < points.length; i++) {
					LDrawPoint p = points[i];
					w.print(String.format(Locale.ROOT, "v %.4f %.4f %.4f\n", p.x, p.y, p.z)); //$NON-NLS-1$
					sb.append(' ').append(vertices + 1 + (invert ? points.length - 1 - i : i));
				}
				vertices += points.length;
				w.print(sb.append('\n'));
			}
		}.work(part);
	}

	/**
	 * Writes a material for every colour of the context (<code>part</code> null) or for each colour
	 * the part uses.
	 */
	public static void writeMaterial(LDrawPart part, PrintWriter w, LDIContext ctx, LDILogger logger) {
		TreeSet<Integer> ids = new TreeSet<>();
		if (part == null) {
			for (LDICColor c: ctx.getColors())
				ids.add(c.id);
		} else {
			new LDIWorker() {
				@Override
				public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
					return ctx.getPart(ref.owner, partName, logger);
				}

				@Override
				public void handleLine(LDrawLineLine line, LDrawPoint t1, LDrawPoint t2, int colId, int pcol) {
					ids.add(colId == 16 ? pcol : colId);
				}

				@Override
				public void handleTri(LDrawLineTri tri, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, int colId, int pcol) {
					ids.add(colId == 16 ? pcol : colId);
				}

				@Override
				public void handleQuad(LDrawLineQuad quad, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, LDrawPoint t4,
						int colId, int pcol) {
					ids.add(colId == 16 ? pcol : colId);
				}
			}.work(part);
		}
		for (int id: ids) {
			LDICColor c = ctx.getColorById(id);
			int argb = c != null ? c.argbFace : ctx.getARgbColorByIds(id, 16);
			w.print("newmtl ldraw_" + id + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			w.print(String.format(Locale.ROOT, "Kd %.4f %.4f %.4f\nd %.4f\n", //$NON-NLS-1$
					ColorHelper.getR(argb), ColorHelper.getG(argb), ColorHelper.getB(argb), ColorHelper.getA(argb)));
		}
	}
}

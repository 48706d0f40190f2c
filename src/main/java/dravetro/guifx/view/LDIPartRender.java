/*
 * Turns an LDrawPart into JavaFX geometry: work wraps the inherited LDIWorker traversal, and the
 * handle overrides add each line, triangle and quad to a TriangleMesh under dest. Geometry is
 * split per top-level step into child groups of dest and, within a step, per ARGB colour into one
 * mesh and MeshView each. With an error map, triangles and quads are coloured by the highest error
 * level found along the chain of part references leading to them, and an optional filter can hide
 * subparts or primitives or change colours. Counters record input primitives drawn and mesh points
 * and triangles produced.
 */
package dravetro.guifx.view;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;

import dravetro.base.LDILogger;
import dravetro.base.LDIWorker;
import dravetro.check.LDICheckMessage;
import dravetro.context.LDIContext;
import dravetro.data.LDIData;
import dravetro.guifx.GuiHelper;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLineLine;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawLineQuad;
import dravetro.ldraw.LDrawLineStep;
import dravetro.ldraw.LDrawLineTri;
import dravetro.ldraw.LDrawMatrix;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPoint;

/**
 * creates the 3d representation of an LDrawPart
 */
public class LDIPartRender extends LDIWorker {
	/**
	 * Lines are drawn as square boxes 2 × 0.2 = 0.4 units thick, see buildBoxVertices.
	 */
	private static final double HALF_LINE_WIDTH = 0.2;

	
	public static Image renderImage(LDrawPart part, int colId, int width, int height, LDIContext ctx, LDILogger logger) {
		final LDIPartSceneSettings previewSet = new LDIPartSceneSettings();
		final LDIPartScene previewPart = new LDIPartScene(width, height, previewSet);
		// The preview hides the axes, uses a white background, draws every line (cap -1) and is
		// rendered into an offscreen scene whose snapshot is returned; Scene.snapshot must run on
		// the JavaFX application thread.
		previewPart.axesGroup.setVisible(false);
		previewPart.objectScene.setFill(Color.WHITE);
		
		final LDIPartRender me = buildPartAtOrigin(ctx, part, colId, null, null, -1, logger);
		previewSet.resetView();
		previewPart.renderGroup.getChildren().add(me.dest);
		previewPart.autoAdjustView();
		
		Group root = new Group();
		root.getChildren().add(previewPart.objectScene);
		Scene scene = new Scene(root);
		WritableImage img = new WritableImage(width, height);
		scene.snapshot(img);
		
		return img;
	}
	
	public static LDIPartRender buildPartAtOrigin(LDIContext ictx, LDIData data, int imaxDrawLines, LDILogger logger) {
		// Uses the colour stored with the data, with no error colouring and no filter.
		return buildPartAtOrigin(ictx, data.getPart(ictx), data.getColId(), null, null, imaxDrawLines, logger);
	}
	
	public static LDIPartRender buildPartAtOrigin(LDIContext ictx, LDrawPart part, int useColorId, int imaxDrawLines, LDILogger logger) {
		return buildPartAtOrigin(ictx, part, useColorId, null, null, imaxDrawLines, logger);
	}
	
	/**
	 * Same as the full buildPartAtOrigin but logs timing and counts, and returns null when the
	 * data has no part.
	 */
	public static LDIPartRender buildPartAtOriginWithStat(LDIContext ictx, LDIData data, int useColorId, HashMap<LDrawLine, ArrayList<LDICheckMessage>> ipartErrors, LDIPartRenderFilter ipartFilter, int imaxDrawLines, LDILogger logger) {
		LDrawPart part = data.getPart(ictx);
		if (part == null) {
			if (logger != null) {logger.log("no part found for " + data.getName());}
			return null;
		}
		
		if (logger != null) {logger.log("Starting to build " + data.getName());}
		
        // Starting at minus the start time and adding the end time leaves the elapsed
        // milliseconds.
        long millis = -System.currentTimeMillis();
        LDIPartRender lbc = buildPartAtOrigin(ictx, part, useColorId, ipartErrors, ipartFilter, imaxDrawLines, logger);
        millis += System.currentTimeMillis();
		if (logger != null) {logger.log(String.format("Rendered %s in %d ms:\nCreated LDR points: %d, lines: %d (%d skipped), triangles: %d, quads: %d\nCreated FX points: %d, triangles: %d",
				data.getName(), millis,
				lbc.ldrPoints, lbc.ldrLines, lbc.ldrLinesSkipped, lbc.ldrTris, lbc.ldrQuads,
				lbc.fxPoints, lbc.fxTris));}
		return lbc;
	}
	
	public static LDIPartRender buildPartAtOrigin(LDIContext ictx, LDrawPart part, int useColorId, HashMap<LDrawLine, ArrayList<LDICheckMessage>> ipartErrors, LDIPartRenderFilter ipartFilter, int imaxDrawLines, LDILogger logger) {
		// A null part yields an empty render whose dest holds only the first, empty step group;
		// the identity matrix keeps the part at its own origin.
		LDIPartRender lbc = new LDIPartRender(ictx, ipartErrors, ipartFilter, imaxDrawLines, logger);
		if (part != null) {
			lbc.work(part, LDrawMatrix.ID, useColorId);
		}
		return lbc;
	}
	
	
	/**
	 * The ldr counters count input primitives drawn and their points; lines cut by the
	 * maxDrawLines cap go to ldrLinesSkipped, while primitives hidden by the filter are not
	 * counted anywhere.
	 */
	public int ldrPoints;
	public int ldrLines;
	public int ldrLinesSkipped;
	public int ldrTris;
	public int ldrQuads;
	/**
	 * Mesh vertices and triangles created: 8 and 12 per line box, 3 and 1 per triangle, 4 and 2
	 * per quad.
	 */
	public int fxPoints;
	public int fxTris;
	

	public final Group dest;
	/**
	 * One group per step in step order, each also a child of dest, so hiding one hides that step's
	 * geometry.
	 */
	public final ArrayList<Group> stepDests = new ArrayList<>();
	private final LDIContext ctx;
	private final LDILogger logger;
	
	/**
	 * Indexed like stepDests: per step, one mesh per colour, so all primitives of one colour in a
	 * step share a single MeshView.
	 */
	private final ArrayList<HashMap<Integer, TriangleMesh>> meshes = new ArrayList<>();	// key = argb
	
	private final HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
	private final LDIPartRenderFilter partFilter;

	/**
	 * Indexed by error level; levels outside the table use the last entry.
	 */
	private final int[] ERR_COLORS = { 0xff3f7f3f, 0xff007fcf, 0xffffff00, 0xffff0000, 0xffff00ff };
	
	/**
	 * -1 means no limit on drawn lines.
	 */
	private final int maxDrawLines;
	/**
	 * Nesting depth of work calls; the top part is level 1.
	 */
	private int level;
	private int curStep;
	private int curErrorLevel;
	private int nextErrorLevel;
	/**
	 * Part references from innermost outward for the part being walked, used to look up the
	 * messages that apply to this exact chain.
	 */
	private ArrayList<LDrawLinePartRef> path = new ArrayList<>();
	/**
	 * Last reference accepted by handlePartRef; the next work call treats it as the reference it
	 * was entered through.
	 */
	private LDrawLinePartRef nextRef;
	
	private LDIPartRender(LDIContext ictx, HashMap<LDrawLine, ArrayList<LDICheckMessage>> ipartErrors, LDIPartRenderFilter ipartFilter, int imaxDrawLines, LDILogger ilogger) {
		dest = new Group();
		
		ctx = ictx;
		partErrors = ipartErrors;
		partFilter = ipartFilter;
		
		nextErrorLevel = 0;
		curErrorLevel = 0;
		maxDrawLines = imaxDrawLines;
		logger = ilogger;
		// Step 0 gets its group and mesh map here, so geometry before any step line has somewhere
		// to go.
		createStep();
	}
	
	private void createStep() {
		Group cStep = new Group();
		stepDests.add(cStep);
		dest.getChildren().add(cStep);
		meshes.add(new HashMap<>());
	}

	/**
	 * Colour for the current error level; e.g. level 7 with five entries falls back to index 4,
	 * the last colour.
	 */
	private int getErrorColor() {
		int elevel = curErrorLevel;
		if (elevel < 0 || elevel >= ERR_COLORS.length) {
			elevel = ERR_COLORS.length - 1;
		}
		
		return ERR_COLORS[elevel];
	}
	
	private TriangleMesh getMeshForARgbTris(int argb) {
		// Meshes are created lazily on the first use of a colour in the current step.
		TriangleMesh mesh = meshes.get(curStep).get(argb);
		if (mesh != null) {return mesh;}
		
		mesh = new TriangleMesh();
		// With POINT_TEXCOORD each face vertex is a pair (point index, texcoord index); the single
		// texcoord (0,0) added here is why every face entry below uses 0 as its second value.
		mesh.setVertexFormat(VertexFormat.POINT_TEXCOORD);
		mesh.getTexCoords().addAll(0,0);
		
		meshes.get(curStep).put(argb, mesh);
		
		MeshView view = new MeshView(mesh);
		view.setMaterial(new PhongMaterial(GuiHelper.argbToColor(argb)));
		// Back faces are culled, so triangle winding decides which side is visible; the handlers
		// reverse it when getFaceInvertion is true.
		view.setCullFace(CullFace.BACK);
		view.setDrawMode(DrawMode.FILL);
		stepDests.get(curStep).getChildren().add(view);
		return mesh;
	}
	
	@Override
	public void work(LDrawPart part, LDrawMatrix m, int colId) {
		int oldErrorLevel = curErrorLevel;
		ArrayList<LDrawLinePartRef> oldPath = path;
		// Copies path before prepending so the caller's list is unchanged; the error level only
		// rises going down the chain, since a lower child level never replaces its parent's.
		if (partErrors != null && nextRef != null) {
			path = new ArrayList<>(path);
			path.add(0, nextRef);
			nextErrorLevel = LDICheckMessage.getMaxErrorLevel(partErrors.get(nextRef), path);
			if (nextErrorLevel > curErrorLevel) {curErrorLevel = nextErrorLevel;}
		}
		
		// path and curErrorLevel are restored after the subpart, so sibling references start from
		// the parent's state.
		++level;
		super.work(part, m, colId);
		--level;
		
		path = oldPath;
		curErrorLevel = oldErrorLevel;
	}

	@Override
	public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
		// Returning null keeps the filtered-out subpart from being entered.
		if (partFilter != null && !partFilter.isPartToShow(ref, partName, colId, pcol, curErrorLevel)) {
			return null;
		}
		
		// A missing part sets nextErrorLevel to the hard-error level, which has the last error colour.
		LDrawPart res = ctx.getPart(ref.owner, partName, logger);
		if (res == null) {
			nextErrorLevel = LDICheckMessage.L_HARD_ERROR;
			if (logger != null) {logger.log("could not find named part " + partName);}
		}
		nextRef = ref;
		return res;
	}
	
	@Override
	public void partRefHandled(LDrawLinePartRef ref, String partName, int colId, int pcol) {
		// Tells the filter that a subpart it accepted has been fully handled.
		if (partFilter != null) {partFilter.shownPartFinished(ref, partName, colId, pcol);}
	}
	
	@Override
	public void handleStep(LDrawLineStep step) {
		// Only step lines of the top-level part split the geometry; steps inside subparts are
		// ignored.
		if (level != 1) {return;}

		++curStep;
		createStep();
	}
	
	//draw each line as a thin box made of triangles
	@Override
	public void handleLine(LDrawLineLine line, LDrawPoint t1, LDrawPoint t2, int colId, int pcol) {
		// Once maxDrawLines lines are drawn, later lines are only counted as skipped.
		if (maxDrawLines != -1 && ldrLines >= maxDrawLines) {
			++ldrLinesSkipped;
			return;
		}

		if (partFilter != null && !partFilter.isPrimToShow(line, colId, pcol, curErrorLevel)) {
			return;
		}
		
		// Unlike triangles and quads, lines keep their own colour even with error colouring on,
		// and the filter cannot change it.
		TriangleMesh mesh = getMeshForARgbTris(ctx.getARgbColorByIds(colId, pcol));
		
		// With 24 floats already stored, baseIndex is 8, so this box uses vertex indices 8 to 15.
		int baseIndex = mesh.getPoints().size()/3;	//each point has three coordinates
		mesh.getPoints().addAll(buildBoxVertices(t1, t2));
		
		// Two triangles per side, six sides, 12 in all; corners 0 to 3 are the floor and 4 to 7
		// the ceiling as built in buildBoxVertices.
		mesh.getFaces().addAll(new int[] {
				baseIndex+0,0, baseIndex+2,0, baseIndex+1,0,
				baseIndex+2,0, baseIndex+0,0, baseIndex+3,0,
				baseIndex+1,0, baseIndex+6,0, baseIndex+5,0,
				baseIndex+6,0, baseIndex+1,0, baseIndex+2,0,
				baseIndex+5,0, baseIndex+7,0, baseIndex+4,0,
				baseIndex+7,0, baseIndex+5,0, baseIndex+6,0,
				baseIndex+4,0, baseIndex+3,0, baseIndex+0,0,
				baseIndex+3,0, baseIndex+4,0, baseIndex+7,0,
				baseIndex+3,0, baseIndex+6,0, baseIndex+2,0,
				baseIndex+6,0, baseIndex+3,0, baseIndex+7,0,
				baseIndex+4,0, baseIndex+1,0, baseIndex+5,0,
				baseIndex+1,0, baseIndex+4,0, baseIndex+0,0
		});
		
		ldrPoints += 2;
		++ldrLines;
		fxPoints += 8;
		fxTris += 12;
	}

	@Override
	public void handleTri(LDrawLineTri tri, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, int colId, int pcol) {
		if (partFilter != null) {
			if (!partFilter.isPrimToShow(tri, colId, pcol, curErrorLevel)) {
				return;
			}
			int tcol = partFilter.overwriteColor(tri, colId, pcol, curErrorLevel);
			// A negative result keeps the original colour.
			if (tcol >= 0) {colId = tcol;}
		}

		// With an error map, the error-level colour replaces the primitive's own colour.
		TriangleMesh mesh = getMeshForARgbTris(partErrors != null ? getErrorColor() : ctx.getARgbColorByIds(colId, pcol));
		
		int baseIndex = mesh.getPoints().size()/3;	//each point has three coordinates
		mesh.getPoints().addAll(new float[] {(float)t1.x, (float)t1.y, (float)t1.z, (float)t2.x, (float)t2.y, (float)t2.z, (float)t3.x, (float)t3.y, (float)t3.z});

		if (getFaceInvertion()) {
			mesh.getFaces().addAll(new int[] {baseIndex+2,0, baseIndex+1,0, baseIndex+0,0});
		} else {
			mesh.getFaces().addAll(new int[] {baseIndex+0,0, baseIndex+1,0, baseIndex+2,0});
		}

		ldrPoints += 3;
		++ldrTris;
		fxPoints += 3;
		++fxTris;
	}

	@Override
	public void handleQuad(LDrawLineQuad quad, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, LDrawPoint t4, int colId, int pcol) {
		if (partFilter != null) {
			if (!partFilter.isPrimToShow(quad, colId, pcol, curErrorLevel)) {
				return;
			}
			int tcol = partFilter.overwriteColor(quad, colId, pcol, curErrorLevel);
			if (tcol >= 0) {colId = tcol;}
		}
		
		TriangleMesh mesh = getMeshForARgbTris(partErrors != null ? getErrorColor() : ctx.getARgbColorByIds(colId, pcol));
		
		int baseIndex = mesh.getPoints().size()/3;	//each point has three coordinates
		mesh.getPoints().addAll(new float[] {(float)t1.x, (float)t1.y, (float)t1.z, (float)t2.x, (float)t2.y, (float)t2.z, (float)t3.x, (float)t3.y, (float)t3.z, (float)t4.x, (float)t4.y, (float)t4.z});
		
		//the quad is split into two triangles
		if (getFaceInvertion()) {
			// The same two triangles reversed, (0,2,1) and (2,0,3), so their visible side flips.
			mesh.getFaces().addAll(new int[] {baseIndex+0,0, baseIndex+2,0, baseIndex+1,0, baseIndex+2,0, baseIndex+0,0, baseIndex+3,0});
		} else {
			mesh.getFaces().addAll(new int[] {baseIndex+0,0, baseIndex+1,0, baseIndex+2,0, baseIndex+2,0, baseIndex+3,0, baseIndex+0,0});
		}

		ldrPoints += 4;
		++ldrQuads;
		fxPoints += 4;
		fxTris += 2;
	}
	
	
	/**
	 * Builds a 0.4-wide box along the y axis, as long as the line and centred on the origin, then
	 * rotates its y axis onto the direction t1 to t2 and moves it to the midpoint, returning the 8
	 * corners as 24 floats.
	 */
	private static float[] buildBoxVertices(LDrawPoint t1, LDrawPoint t2) {
		final LDrawPoint mid = t1.midTo(t2);
		final LDrawPoint diff = t2.subtract(t1);
		final double height = diff.length();
		final double hh =  height / 2;
		
		final LDrawPoint[] p = new LDrawPoint[8];
		
		//floor
		p[0] = new LDrawPoint(-HALF_LINE_WIDTH, -hh, -HALF_LINE_WIDTH);
		p[1] = new LDrawPoint( HALF_LINE_WIDTH, -hh, -HALF_LINE_WIDTH);
		p[2] = new LDrawPoint( HALF_LINE_WIDTH,  hh, -HALF_LINE_WIDTH);
		p[3] = new LDrawPoint(-HALF_LINE_WIDTH,  hh, -HALF_LINE_WIDTH);
		
		//ceiling
		p[4] = new LDrawPoint(-HALF_LINE_WIDTH, -hh, HALF_LINE_WIDTH);
		p[5] = new LDrawPoint( HALF_LINE_WIDTH, -hh, HALF_LINE_WIDTH);
		p[6] = new LDrawPoint( HALF_LINE_WIDTH,  hh, HALF_LINE_WIDTH);
		p[7] = new LDrawPoint(-HALF_LINE_WIDTH,  hh, HALF_LINE_WIDTH);
		
		LDrawMatrix m;
		// Vertical lines and zero-length ones need only translation, which also keeps uL below
		// from being zero; a zero-length line gives a box of height 0.
		if (diff.x == 0 && diff.z == 0) {
			m = new LDrawMatrix(1, 0, 0, mid.x, 0, 1, 0, mid.y, 0, 0, 1, mid.z);
		} else {
			// u = (uX, 0, uZ) is the horizontal unit axis perpendicular to diff, and the matrix is
			// the axis-angle rotation about it with mid as translation. Example: t1 = (0,0,0), t2
			// = (3,0,0) gives uL 3, u = (0,0,1), angle -π/2, and box end (0,1.5,0) maps to
			// (3,0,0), which is t2.
			final double uL = Math.sqrt(diff.x*diff.x+diff.z*diff.z);		//length of the vector projected onto the x-z plane
			final double uX = -diff.z/uL;
			final double uZ = diff.x/uL;
			
			final double angle = -Math.acos(diff.y/height);	//angle has to change sign because we are rotating the object, not the system
			
			final double cos = Math.cos(angle);
			final double sin = Math.sin(angle);
			m = new LDrawMatrix(
				cos+uX*uX*(1-cos),  -uZ*sin,            uX*uZ*(1-cos),              mid.x,
				uZ*sin,              cos,               -uX*sin,                    mid.y,
				uX*uZ*(1-cos),       uX*sin,             cos+uZ*uZ*(1-cos),         mid.z);
		}
		
		// Local corners are moved into place before being converted to floats for the mesh.
		for (int i = 0; i < 8; ++i) {
			p[i] = m.apply(p[i]);
		}
		
		return new float[] {
				(float)p[0].x, (float)p[0].y, (float)p[0].z,
				(float)p[1].x, (float)p[1].y, (float)p[1].z,
				(float)p[2].x, (float)p[2].y, (float)p[2].z,
				(float)p[3].x, (float)p[3].y, (float)p[3].z,
				(float)p[4].x, (float)p[4].y, (float)p[4].z,
				(float)p[5].x, (float)p[5].y, (float)p[5].z,
				(float)p[6].x, (float)p[6].y, (float)p[6].z,
				(float)p[7].x, (float)p[7].y, (float)p[7].z
		};
	}
	
}
